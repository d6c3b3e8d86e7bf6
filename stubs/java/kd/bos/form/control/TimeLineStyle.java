// Stand-in for the host platform's timeline style bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class TimeLineStyle {
    public void setColor(String color) {
    }
}
