// Stand-in for the host platform's date range edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** A date-range edit bound to two date fields (unless set: the fields KEY_startdate and KEY_enddate). */
public class DateRangeEdit extends Control {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey != null ? startDateFieldKey : getKey() + "_startdate";
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey != null ? endDateFieldKey : getKey() + "_enddate";
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
