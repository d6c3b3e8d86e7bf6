// Stand-in for the host platform's timeline option bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class TimelineOption {
    public void setContent(TimelineContentOption content) {
    }

    public void setLabel(TimelineLabelOption label) {
    }
}
