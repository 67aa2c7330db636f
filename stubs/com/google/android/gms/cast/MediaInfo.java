// Stand-in for Google Cast's MediaInfo (Play services, not served by a registry): the loaded media,
// of which its callers read only the text form.
package com.google.android.gms.cast;

public class MediaInfo {
    private final String contentId;
    private final String contentType;

    public MediaInfo(String contentId, String contentType) {
        this.contentId = contentId;
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return "MediaInfo{contentId=" + contentId + ", contentType=" + contentType + "}";
    }
}
