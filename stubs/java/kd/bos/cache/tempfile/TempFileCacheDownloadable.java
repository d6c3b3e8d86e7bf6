// Stand-in for the host platform's temp file cache (kd.bos.cache.tempfile): uploaded temp files by (configKey, id).
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    /** Stores the bytes and returns the id. */
    String put(String configKey, String name, byte[] data);

    class Content {
        private final InputStream inputStream;

        public Content(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
