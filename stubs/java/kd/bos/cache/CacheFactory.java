// Stand-in for the host platform's cache factory (kd.bos.cache): the temp file cache keeps files under host.data.dir/tempfiles.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.id.ID;
import kd.bos.servicehelper.RecordStore;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };

    private final TempFileCacheDownloadable tempFiles = new TempFileCacheDownloadable() {
        private File dir(String configKey, String id) {
            if (!configKey.matches("[\\w.-]+") || !id.matches("[\\w.-]+")) {
                throw new IllegalArgumentException("bad temp file key");
            }
            return new File(new File(new File(RecordStore.dataDir(), "tempfiles"), configKey), id);
        }

        public Content get(String configKey, String id) {
            File dir = dir(configKey, id);
            try {
                return new Content(new ByteArrayInputStream(Files.readAllBytes(new File(dir, "data").toPath())));
            } catch (IOException e) {
                return null;
            }
        }

        public String put(String configKey, String name, byte[] data) {
            String id = ID.genStringId();
            File dir = dir(configKey, id);
            try {
                dir.mkdirs();
                Files.write(new File(dir, "data").toPath(), data);
            } catch (IOException e) {
                throw new IllegalStateException("cannot store temp file " + name, e);
            }
            return id;
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCacheDownloadable getTempFileCache() {
        return tempFiles;
    }
}
