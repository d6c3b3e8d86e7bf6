/*
 * Fetches a remote file by plain HTTP GET and returns its body as UTF-8 text. A non-2xx status or
 * any I/O error becomes an UncheckedIOException, and the connection is released in every case.
 */
package kd.ai.ids.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** Reads files kept in the file store by their URL. */
public final class AwsS3Utils {
    private AwsS3Utils() {
    }

    /** The whole file at the URL as UTF-8 text (plain HTTP GET). */
    public static String readS3File(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Connecting may wait up to 10 seconds and each read up to 60 seconds; a timeout
            // surfaces as an UncheckedIOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            int code = conn.getResponseCode();
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 404 / 100
            // = 4 throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " reading " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // The finally block frees the connection on success, on a bad status and on a read
            // failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
