/*
 * Carries an attachment's file name, file id, owning source and source record id.
 */
package kd.ai.ids.core.query.gpe;

/** Request of the open API /gpe/attachment/save. */
public class AttachmentInfo {
    private String fileName;
    private String fileId;
    private String source;
    /**
     * Boxed Long, so it stays null until the owning record's id is set.
     */
    private Long sourceId;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }
}
