// Stand-in for the host platform's form show parameter (kd.bos), written from this repo's callers.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String parentPageId;
    private String rootPageId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(customParams);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle == null ? new OpenStyle() : openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * The page id is discarded in this stub, whereas the platform's show parameter stores it and
     * returns it from getPageId.
     */
    public void setPageId(String pageId) {
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }
}
