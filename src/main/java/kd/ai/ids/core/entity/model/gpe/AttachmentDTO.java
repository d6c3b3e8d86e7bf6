/*
 * Maps the response of saving an attachment: the new record's numeric id, number, name and file
 * size.
 */
package kd.ai.ids.core.entity.model.gpe;

/** Response of the open API /gpe/attachment/save. */
public class AttachmentDTO {
    /**
     * The primitive long and int fields read 0 when the response omits them, so 0 cannot be told
     * apart from a missing value.
     */
    private long id;
    private String number;
    private String name;
    private int fileSize;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
