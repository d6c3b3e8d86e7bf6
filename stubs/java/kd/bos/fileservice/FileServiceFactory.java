// Stand-in for the host platform's file service factory (kd.bos.fileservice): files kept under host.data.dir/files.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

import kd.bos.servicehelper.RecordStore;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService() {
        public String upload(FileItem item) {
            File f = file(item.getPath());
            try {
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), IOUtils.toByteArray(item.getInputStream()));
            } catch (IOException e) {
                throw new IllegalStateException("cannot store " + item.getPath(), e);
            }
            return item.getPath();
        }

        public InputStream getInputStream(String path) {
            File f = file(path);
            try {
                return f.isFile() ? new ByteArrayInputStream(Files.readAllBytes(f.toPath())) : null;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        }
    };

    private static File file(String path) {
        File root = new File(RecordStore.dataDir(), "files");
        File f = new File(root, path.startsWith("/") ? path.substring(1) : path);
        if (!f.toPath().normalize().startsWith(root.toPath().normalize())) {
            throw new IllegalArgumentException("bad path " + path);
        }
        return f;
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
