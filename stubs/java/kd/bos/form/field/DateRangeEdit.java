// Stand-in for the host platform's date range edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** A date-range edit bound to two date fields: KEY_startdate and KEY_enddate. */
public class DateRangeEdit extends Control {
    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }
}
