/*
 * One logged step of a calculation. The controller calls createStepLog and then execute on the
 * same thread. A concrete step supplies its description per locale; the associated form and the
 * final hook are optional and default to none and nothing.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPStep {
    IMRPEnvProvider getMRPContext();

    void createStepLog(int stepIdx, int percent);

    void execute();

    List<IMRPSubStep> getSubSteps();

    void setStepDescByNodeName(String nodeName);

    String getStepDesc();

    String getStepDesc(Locale locale);

    /**
     * The form that shows the step's data; null means the step has none.
     */
    default String getAssociateForm() {
        return null;
    }

    /**
     * Runs after the step log is saved, whether the step succeeded or not.
     */
    default void doFinally() {
    }
}
