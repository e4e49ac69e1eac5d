/*
 * Forwards the action name and id to the main activity's handleAction, ignoring param and the
 * other arguments. When no main activity is set it does nothing, and OK is always returned.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class ToastAction implements HandlerFactory
{
	final ActionRouter host;

	ToastAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.UNKNOWN);

		if (AppClient.mainActivity != null)
			AppClient.mainActivity.handleAction(name, id);

		rs.type = ErrorCode.OK;
		return rs;
	}
}
