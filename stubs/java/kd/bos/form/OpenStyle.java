// Stand-in for the host platform's open style bean (kd.bos), written from this repo's callers.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
