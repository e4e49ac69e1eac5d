/*
 * A thread that calls the view's onLayoutViews once and prints any exception. The running flag is
 * set and cleared under view.lock, and startLoop sets it before starting the thread.
 */
package common.ui.view;

public class ViewRefreshThread extends Thread
{
	public boolean running = false;
	
	final ViewBase view;
	
	public ViewRefreshThread(ViewBase view)
	{
		this.view = view;
	}
	
	public void startLoop()
	{
		synchronized(view.lock)
		{
			running = true;
		}
		
		this.start();
	}
	
	public void stopLoop()
	{
		synchronized(view.lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		try
		{	
			view.onLayoutViews();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
