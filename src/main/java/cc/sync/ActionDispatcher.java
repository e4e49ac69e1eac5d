/*
 * Looks up a named action in the actions table and runs its handler. Subclasses fill the table,
 * since it starts null and dispatch then matches nothing.
 */
package cc.sync;

import android.content.Context;

import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

public class ActionDispatcher {
	protected String name = null;
	protected Context context = null;
	protected DelayedHandler callback = null;
	protected ActionEntry[] actions = null;

	public ActionDispatcher(String name, Context context, DelayedHandler handler) {
		this.name = name;
		this.context = context;
		this.callback = handler;
	}

	/**
	 * Matching ignores case, the first valid entry wins, and entries with no name or handler are
	 * skipped. A null action, no match or a thrown exception yields a fresh empty Result.
	 */
	public Result dispatch(String action, int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		try {
			if (action != null && actions != null) {
				for (ActionEntry ae : actions) {
					if (!ae.isValid()) {
						continue;
					}
					if (ae.name.equalsIgnoreCase(action)) {
						result = ae.handler.dispatch(flow, content, data, seq, extra);
						break;
					}
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
