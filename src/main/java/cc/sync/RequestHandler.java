/*
 * One named request handler: dispatch gets a flow handle, a number, the data object, a sequence
 * and an extra object, and returns a Result.
 */
package cc.sync;

import common.apkinfo.Result;

/**
 * Handler of one named request; ActionDispatcher looks it up by name and passes the rest of
 * RequestSender.send on.
 */
public interface RequestHandler {
	Result dispatch(int flow, long content, Object data, long seq, Object extra);
}
