package cc.view;

/**
 * Loads the picture in the background and asks the view to refresh whether or not the load
 * succeeded.
 */
public class PictureLoadThread extends Thread
{
	final PictureView view;
	
	protected PictureLoadThread(PictureView backingView)
	{
		view = backingView;
	}
	
	@Override
	public void run()
	{
		synchronized (view.lock)
		{
			try
			{
				if (!view.loadPicture())
				{
					synchronized (view.lock)
					{
						// This nested lock is re-entrant because the thread already holds
						// view.lock.
						view.loadingText = "未能加载!";
					}
				}
				view.postSimpleMessage(10001, null, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
