// Stand-in for the host platform's timeline content bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class TimelineContentOption {
    public void setTimelineContentTitle(TimelineText timelineContentTitle) {
    }
}
