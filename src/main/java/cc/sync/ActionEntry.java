/*
 * Pairs an action name with the RequestHandler that serves it. Entries with a null or empty name
 * or a null handler are invalid and are skipped by ActionDispatcher.
 */
package cc.sync;

public class ActionEntry {
	public String name = null;
	public RequestHandler handler = null;
	public ActionEntry(String name, RequestHandler handler) {
		this.name = name;
		this.handler = handler;
	}
	public boolean isValid() {
		boolean valid = (name != null) && (name.length() > 0) && (handler != null);
		return valid;
	}
}
