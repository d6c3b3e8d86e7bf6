// Stand-in for the host platform's chart position enum (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

public enum Position {
    right
}
