// Stand-in for the host platform's chart vertical alignment enum (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

public enum YAlign {
    top
}
