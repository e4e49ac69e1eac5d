/*
 * Closes the current chat form. A ChatHelper record task for the given record ID is started first,
 * then a Form.Close action is posted to the main activity.
 */
package cc.sync;

class CloseChatAction implements
		common.apkinfo.HandlerFactory
{
	@Override
	public common.apkinfo.Status create(
		String arg,
		String recordID,
		String values,
		int itemsCount,
		char separator,
		common.apkinfo.DelayedHandler handler,
		common.apkinfo.RequestSender sender,
		Object param)
	{
		common.apkinfo.Status jss = new common.apkinfo.Status(common.apkinfo.ErrorCode.UNKNOWN);
		
		try
		{
			// If creating or starting this throws, the close below is skipped, yet OK is still
			// returned.
			new ChatHelper().createRecord(recordID).start();
			common.apkinfo.ActionItem aci = new common.apkinfo.ActionItem("", "Form.Close", "", "");
			
			// Without a main activity the form stays open.
			if (AppClient.mainActivity != null)
				AppClient.mainActivity.postAction(30, aci, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		jss.type = common.apkinfo.ErrorCode.OK;
		return jss;
	}
}
