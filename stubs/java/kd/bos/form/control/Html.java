// Stand-in for the host platform's html control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
    }

    public String getConent() {
        return conent;
    }
}
