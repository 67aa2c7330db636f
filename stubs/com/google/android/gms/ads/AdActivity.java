// Stand-in for the Google Mobile Ads SDK's AdActivity, the SDK's fullscreen ad activity (ad services
// are not rebuilt): an Activity that shows nothing. KcApplication times its lifecycle.
package com.google.android.gms.ads;

import android.app.Activity;

public final class AdActivity extends Activity {
}
