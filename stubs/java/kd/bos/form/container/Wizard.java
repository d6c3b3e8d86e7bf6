// Stand-in for the host platform's wizard container (kd.bos), written from this repo's callers.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {
    private final List<WizardStepsListener> wizardStepsListeners = new ArrayList<>();

    public void addWizardStepsListener(WizardStepsListener listener) {
        wizardStepsListeners.add(listener);
    }

    public List<WizardStepsListener> getWizardStepsListeners() {
        return wizardStepsListeners;
    }
}
