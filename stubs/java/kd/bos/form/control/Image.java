// Stand-in for the host platform's image control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
