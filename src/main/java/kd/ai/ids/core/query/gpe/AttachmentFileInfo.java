/*
 * Pairs an attachment's content stream with its file name; both are fixed at construction.
 */
package kd.ai.ids.core.query.gpe;

import java.io.InputStream;

/** The content and name of an attachment file. */
public class AttachmentFileInfo {
    /**
     * The stream is kept as given; this class neither reads nor closes it, so the caller owns its
     * lifetime.
     */
    private final InputStream inputStream;
    private final String fileName;

    public AttachmentFileInfo(InputStream inputStream, String fileName) {
        this.inputStream = inputStream;
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getFileName() {
        return fileName;
    }
}
