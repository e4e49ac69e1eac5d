/*
 * Runs on its own thread, calling owner.buildPageIcons for each given view angle in order and
 * checking a lock-guarded cancel flag before each one. After the loop, whether it finished or was
 * cancelled, it sends "Form.Invalidate" with the caller's token through the callback if one was
 * given; a null angle array sends nothing.
 */
package app.car;

import common.apkinfo.RequestSender;

public class PartInvalidateThread extends Thread
{
	final CarPlayModule owner ;

	protected ViewAngle[] parts = null ;
	protected boolean cancelled = false ;
	protected Object lock = new Object() ;
	protected RequestSender callback = null ;
	protected Object token = null ;

	public PartInvalidateThread(CarPlayModule owner, ViewAngle[] angles, RequestSender callback, Object userData)
	{
		super() ;
		this.owner = owner ;
		this.parts = angles ;
		this.callback = callback ;
		this.token = userData ;
	}

	/**
	 * Takes effect only between angles; an angle already being built runs to completion.
	 */
	public void cancel()
	{
		synchronized(lock)
		{
			cancelled = true ;
		}
	}

	@Override
	public void run()
	{
		if(parts != null)
		{
			for(ViewAngle plane : parts)
			{
				boolean stop ;
				synchronized(lock)
				{
					stop = cancelled ;
				}
				if(stop) break ;
				else owner.buildPageIcons(plane) ;
			}
			if(callback != null) callback.send("Form.Invalidate", 0, 0, null, 0, token) ;
		}
		return ;
	}
};
