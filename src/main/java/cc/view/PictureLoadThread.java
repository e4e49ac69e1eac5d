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
		// The load (compress, decode, waits) runs without view.lock, so onDraw and touches on
		// the UI thread are not held up by it.
		try
		{
			if (!view.loadPicture())
			{
				synchronized (view.lock)
				{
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
