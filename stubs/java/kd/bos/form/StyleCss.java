// Stand-in for the host platform's style css bean (kd.bos), written from this repo's callers.
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
