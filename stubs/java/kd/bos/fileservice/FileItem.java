// Stand-in for the host platform's file item bean (kd.bos.fileservice).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream in) {
        this.path = path;
        this.inputStream = in;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
