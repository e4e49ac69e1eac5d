/*
 * Starts loading a chat by creating a ChatHelper handle for the record ID and starting it. The
 * call returns OK even when creation throws; the exception is only printed.
 */
package cc.sync;

class StartChatLoadAction implements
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
			new ChatHelper().createHandle(recordID).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		jss.type = common.apkinfo.ErrorCode.OK;
		return jss;
	}
}
