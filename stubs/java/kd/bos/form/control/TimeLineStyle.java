// Stand-in for the host platform's timeline style bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class TimeLineStyle {
    private String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
