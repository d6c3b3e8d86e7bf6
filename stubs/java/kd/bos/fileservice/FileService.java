// Stand-in for the host platform's file service (kd.bos.fileservice).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Stores the bytes under the item's path and returns the path. */
    String upload(FileItem item);

    /** The stored bytes of a path (null when there is no such file). */
    InputStream getInputStream(String path);
}
