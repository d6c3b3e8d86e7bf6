/*
 * Bundles how a delimited dataset is read, its separator and whether the first line holds column
 * names, together with its field metadata.
 */
package kd.ai.ids.core.query.gpe;

public class DatasetMetadataQuery {
    private String splitchar;
    /**
     * Primitive, so it reads false unless set.
     */
    private boolean firstLineColName;
    private DatasetMetadata metadata;

    public String getSplitchar() {
        return splitchar;
    }

    public void setSplitchar(String splitchar) {
        this.splitchar = splitchar;
    }

    public boolean isFirstLineColName() {
        return firstLineColName;
    }

    public void setFirstLineColName(boolean firstLineColName) {
        this.firstLineColName = firstLineColName;
    }

    public DatasetMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(DatasetMetadata metadata) {
        this.metadata = metadata;
    }
}
