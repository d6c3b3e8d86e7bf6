/*
 * Carries three untyped fastjson arrays for table columns, tags and tag configs, passed through
 * without mapping to beans, so callers read each element as JSON.
 */
package kd.ai.ids.core.entity.model.sf.std;

import com.alibaba.fastjson.JSONArray;

public class LineageGraphDTO {
    /**
     * Each array is null until set.
     */
    private JSONArray tblColumns;
    private JSONArray tags;
    private JSONArray tagsConfig;

    public JSONArray getTblColumns() {
        return tblColumns;
    }

    public void setTblColumns(JSONArray tblColumns) {
        this.tblColumns = tblColumns;
    }

    public JSONArray getTags() {
        return tags;
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    public JSONArray getTagsConfig() {
        return tagsConfig;
    }

    public void setTagsConfig(JSONArray tagsConfig) {
        this.tagsConfig = tagsConfig;
    }
}
