/*
 * Wraps a data source's field metadata as a list of FieldInfo, each naming an entity and its
 * columns.
 */
package kd.ai.ids.core.entity.model.gpe;

import java.util.List;

/** Field metadata of a data source (metadata_tag). */
public class DataSourceMetadata {
    private List<FieldInfo> fieldInfoList;

    public List<FieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }
}
