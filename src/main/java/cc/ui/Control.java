/*
 * Links a named control to the FormLayout it sits in, and looks up its events, actions and form
 * name through that form. Each form-based lookup returns null or false when there is no form.
 */
package cc.ui;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;

public class Control {
    final FormManager screen;
    protected FormLayout form = null;
    protected String name = null;
    protected boolean enabled = false;
    protected DisplayMode displayMode = DisplayMode.FULL_SCREEN;
    protected Object tag = null;

    public Control(FormManager screen, FormLayout form) {
        this.screen = screen;
        this.form = form;
    }

    public FormLayout	getForm() {
        return form;
    }

    public ActionItem getEventHandler(EventType type) {
        ActionItem act;
        if (form != null) {
            act = form.findStyle(type);
        }
        else {
            act = null;
        }
        return act;
    }

    public boolean isInForm(String name) {
        return form != null && form.isName(name);
    }

    /**
     * Two controls match when the other one is in a form with this form's name and carries this
     * control's name.
     */
    public boolean	matches(Control	control) {
        return control != null && form != null && control.isInForm(form.name) &&
                control.matchesName(name);
    }

    /**
     * Empty and null names count as equal. Otherwise names compare case-insensitively, so OK
     * matches ok.
     */
    public boolean matchesName(String name) {
        if ((this.name == null || this.name.length() == 0) &&
                (name == null || name.length() == 0)) {
            return true;
        }
        if (this.name != null && name != null &&
                this.name.equalsIgnoreCase(name)) {
            return true;
        }
        return false;
    }

    public NamedValue[]	getActions() {
        return form != null ? form.getValues() : null;
    }

    /**
     * Returns the form's name, not the name field.
     */
    public String getName() {
        return form != null ? form.name : null;
    }
}
