// Stand-in for the host platform's wizard container (kd.bos), written from this repo's callers.
package kd.bos.form.container;

import kd.bos.form.control.events.WizardStepsListener;

/** The stand-in host fires no wizard step events, so the listeners are not kept. */
public class Wizard extends Container {
    public void addWizardStepsListener(WizardStepsListener listener) {
    }
}
