// Stand-in for the host platform's F7 select listener (kd.bos), written from this repo's callers.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
