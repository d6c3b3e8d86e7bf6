// Stand-in for the host platform's timeline content bean (kd.bos), written from this repo's callers.
package kd.bos.form.control;

public class TimelineContentOption {
    private TimelineText timelineContentTitle;

    public TimelineText getTimelineContentTitle() {
        return timelineContentTitle;
    }

    public void setTimelineContentTitle(TimelineText timelineContentTitle) {
        this.timelineContentTitle = timelineContentTitle;
    }
}
