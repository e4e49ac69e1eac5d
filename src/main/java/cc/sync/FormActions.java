/*
 * Static table entries for the form actions, each pairing an action name with one handler object.
 * They are created once when the class initializes, so every dispatcher that lists them shares the
 * same handlers, and those handlers keep no per-dispatcher state.
 */
package cc.sync;

public class FormActions {
	public static ActionEntry translateString = new ActionEntry("Form.TranslateString", new FormTranslateStringAction());
	public static ActionEntry postbackValues = new ActionEntry("Form.GetPostbackValues", new FormPostbackValuesAction());
	public static ActionEntry topFormId = new ActionEntry("Form.GetTopFormId", new FormTopFormIdAction());
	public static ActionEntry relayout = new ActionEntry("Form.Relayout", new FormRelayoutAction());
	public static ActionEntry getFormValue = new ActionEntry("Form.GetFormValue", new FormGetFormValueAction());
	public static ActionEntry setFormValue = new ActionEntry("Form.SetFormValue", new FormSetFormValueAction());
	public static ActionEntry getViewValue = new ActionEntry("Form.GetViewValue", new FormGetViewValueAction());
	public static ActionEntry setViewValue = new ActionEntry("Form.SetViewValue", new FormSetViewValueAction());
	/**
	 * Form.SetViewValues is served by a handler that removes the form named by data.
	 */
	public static ActionEntry setViewValues = new ActionEntry("Form.SetViewValues", new FormSetViewValuesAction());
	public static ActionEntry invalidate = new ActionEntry("Form.Invalidate", new FormInvalidateAction());
}
