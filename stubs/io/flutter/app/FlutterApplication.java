// Stand-in for the Flutter embedding's FlutterApplication (the Flutter engine is the host): a plain
// Application that the app's own Application extends.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
