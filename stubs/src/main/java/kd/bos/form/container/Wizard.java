// Stand-in for the host platform's wizard (steps) control: its step options and the current step.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.StepsOption;

public class Wizard extends Container {
    private final List<StepsOption> stepsOptions = new ArrayList<>();
    private Map<String, Object> currentStep;

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
        show("currentStep", currentStep);
    }

}
