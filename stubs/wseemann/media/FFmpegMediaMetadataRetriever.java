/*
 * Stand-in for FFmpegMediaMetadataRetriever, an Android native library that does not run on this
 * machine: it reads the duration with Debian's ffprobe.
 */
package wseemann.media;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FFmpegMediaMetadataRetriever {

    /** The duration in milliseconds. */
    public static final String METADATA_KEY_DURATION = "duration";

    private String path;

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setDataSource(Context context, Uri uri) {
        this.path = uri.getPath();
    }

    /** The value for the key as a string, or null when the source has none. */
    public String extractMetadata(String key) {
        if (!METADATA_KEY_DURATION.equals(key) || path == null) {
            return null;
        }
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).start();
            String seconds;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                seconds = reader.readLine();
            }
            if (process.waitFor() != 0 || seconds == null || seconds.equals("N/A")) {
                return null;
            }
            return String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void release() {
        path = null;
    }
}
