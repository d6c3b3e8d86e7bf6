// Stand-in for the host platform's timeline option bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class TimelineOption {
    private TimelineContentOption content;
    private TimelineLabelOption label;

    public TimelineContentOption getContent() {
        return content;
    }

    public void setContent(TimelineContentOption content) {
        this.content = content;
    }

    public TimelineLabelOption getLabel() {
        return label;
    }

    public void setLabel(TimelineLabelOption label) {
        this.label = label;
    }
}
