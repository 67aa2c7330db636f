/*
 * Checks an audio URL carried in request headers against a video URL. validate finds the audio
 * header case-insensitively and runs both URLs through parseVideoUrl. parseVideoUrl accepts only
 * HTTPS /videoplayback URLs on a googlevideo.com subdomain with unique query keys, and returns the
 * decoded parameters. validate then requires five parameters to be equal and non-empty, and a
 * matching cpn when either URL has one. Each failure throws IllegalArgumentException with a
 * message naming the reason.
 */
package app.media.proxy;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Verifies that a YouTube audio companion URL belongs to the given video URL. */
public final class YoutubeAudioUrlValidator {
    /**
     * Returns the audio URL from the single audio header, or null when there
     * is none; throws when it does not match the video URL.
     */
    public static String validate(String videoUrl, Map<String, String> headers) {
        String audioUrl = null;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Names are compared ignoring case, so two entries differing only in case count as
                // duplicates.
                if (!"X-KC-YouTube-Audio-Url".equalsIgnoreCase(header.getKey())) continue;
                if (audioUrl != null) {
                    throw new IllegalArgumentException("duplicate_youtube_audio");
                }
                audioUrl = header.getValue();
            }
        }
        // No header means no companion audio, and the video URL is not checked at all.
        if (audioUrl == null) return null;
        HashMap<String, String> video = parseVideoUrl(videoUrl, false);
        HashMap<String, String> audio = parseVideoUrl(audioUrl, true);
        // Either URL failing to parse, or the same string given for both, is rejected.
        if (
            video == null
                || audio == null
                || videoUrl.equals(audioUrl)
        ) {
            throw new IllegalArgumentException("invalid_youtube_audio");
        }
        // These query parameters must match between both streams.
        for (String key : new String[] { "id", "ip", "expire", "source", "c" }) {
            // A missing or empty video value fails even when the audio value is also missing.
            String expected = video.get(key);
            if (
                expected == null
                    || expected.isEmpty()
                    || !expected.equals(audio.get(key))
            ) {
                throw new IllegalArgumentException("mismatched_youtube_audio");
            }
        }
        // If either stream carries a cpn, both must carry the same well-formed one.
        String videoCpn = video.get("cpn");
        // Example: a video URL without cpn and an audio URL with one enter this block and fail on
        // the null videoCpn; when neither has cpn, the block is skipped.
        if (
            videoCpn != null
                || audio.containsKey("cpn")
        ) {
            // The cpn must be exactly 16 characters from letters, digits, underscore and hyphen.
            if (
                videoCpn == null
                    || !videoCpn.matches("[A-Za-z0-9_-]{16}")
                    || !videoCpn.equals(audio.get("cpn"))
            ) {
                throw new IllegalArgumentException("mismatched_youtube_session");
            }
        }
        return audioUrl;
    }

    /**
     * Parses the query of a googlevideo.com playback URL, or returns null when
     * the URL or its mime type is not accepted.
     */
    public static HashMap<String, String> parseVideoUrl(
        String value,
        boolean audio
    ) {
        // Rejects null, more than 16,384 characters, or any control character, space or DEL
        // anywhere; (?s) lets the pattern reach past newlines.
        if (
            value == null
                || value.length() > 16 * 1024
                || value.matches("(?s).*[\\x00-\\x20\\x7f].*")
        ) {
            return null;
        }
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // The host must end in .googlevideo.com, ignoring case, so the bare domain fails; the
            // port must be absent or 443, userinfo and fragment are refused, and the path is
            // compared after decoding.
            if (
                !"https".equals(uri.getScheme())
                    || host == null
                    || !host.toLowerCase(Locale.ROOT).endsWith(".googlevideo.com")
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getRawFragment() != null
                    || !"/videoplayback".equals(uri.getPath())
                    || uri.getRawQuery() == null
            ) {
                return null;
            }
            HashMap<String, String> params =
                    new HashMap<>();
            // Each pair splits at the first '='; a key without '=' gets an empty value, so "a=1&b"
            // gives a→1 and b→"". URLDecoder also turns '+' into a space.
            for (String pair : uri.getRawQuery().split("&")) {
                String[] part = pair.split("=", 2);
                // put returns the previous value, so a key that repeats after decoding rejects the
                // URL.
                if (
                    params.put(
                        URLDecoder.decode(part[0], StandardCharsets.UTF_8.name()),
                        URLDecoder.decode(
                            part.length == 2 ? part[1] : "",
                            StandardCharsets.UTF_8.name()
                        )
                    ) != null
                ) {
                    return null;
                }
            }
            // Both URLs need source=youtube; audio requires audio/mp4, and video accepts video/mp4
            // or video/webm.
            String mime = params.get("mime");
            if (
                !"youtube".equals(params.get("source"))
                    || audio && !"audio/mp4".equals(mime)
                    || !audio && !"video/mp4".equals(mime) && !"video/webm".equals(mime)
            ) {
                return null;
            }
            return params;
        } catch (Exception ignored) {
            // A malformed URI or a bad percent escape lands here and also yields null.
            return null;
        }
    }
}
