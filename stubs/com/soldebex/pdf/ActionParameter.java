// Stand-in for the PDF engine's action parameter (com.soldebex.pdf.ActionParameter): the action to run.
package com.soldebex.pdf;

public class ActionParameter {

    long handle;
    private final Action action;

    public ActionParameter(Action action) {
        this.action = action;
        this.handle = action.getSDFObj() == null ? 0 : action.getSDFObj().__GetHandle();
    }

    public Action getAction() {
        return action;
    }
}
