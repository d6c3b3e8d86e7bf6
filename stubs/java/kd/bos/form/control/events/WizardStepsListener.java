// Stand-in for the host platform's wizard steps listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent e);
}
