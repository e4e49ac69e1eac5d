/*
 * Watches one held touch on its own thread and reports a long press. begin records the down point
 * and starts polling; moveTo updates the current point, and cancel stops the loop. Every field
 * access goes through view.lock. If the press lasts TouchDetector.longPressTimeout milliseconds
 * without moving touchSlop or more on either axis, triggered is set and LONGPRESSED is sent to the
 * target's listener.
 */
package common.ui.view;

class LongPressDetector extends Thread
{
  protected int downX = 0;
  protected int downY = 0;
  protected int currentX = 0;
  protected int currentY = 0;
  protected long startTime = 0;
  protected boolean running = true;
  protected TouchDetector target = null;
  protected boolean triggered = false;
  
  final TouchDetector view;

  public LongPressDetector(TouchDetector view, TouchDetector target)
  {
    this.view = view;
    this.target = target;
  }

  /**
   * Starts the thread, so each detector can be begun only once; Thread.start throws on a second
   * call.
   */
  public void begin(int x, int y)
  {
    synchronized (this.view.lock)
    {
      this.downX = x;
      this.currentX = x;
      this.downY = y;
      this.currentY = y;
      this.startTime = System.currentTimeMillis();
      this.triggered = false;
      this.running = true;
    }
    start();
  }

  public boolean isTriggered()
  {
    synchronized (this.view.lock)
    {
      return this.triggered;
    }
  }

  public void cancel()
  {
    synchronized (this.view.lock)
    {
      this.running = false;
    }
  }

  public void moveTo(int x, int y)
  {
    synchronized (this.view.lock)
    {
      this.currentX = x;
      this.currentY = y;
    }
  }

  // Polls until the press has been held long enough without moving out of the slop area.
  @Override
  public void run()
  {
    while (true)
    {
      boolean run;
      int i;
      int j;
      long currentTime;
      synchronized (this.view.lock)
      {
        run = this.running;
        // Distance is measured from the down point, not summed along the path.
        i = Math.abs(this.downX - this.currentX);
        j = Math.abs(this.downY - this.currentY);
        currentTime = System.currentTimeMillis() - this.startTime;
      }
      if (!run)
        return;
      if (currentTime >= TouchDetector.longPressTimeout)
      {
        // The listener runs while view.lock is held, so moveTo, cancel and isTriggered on other
        // threads wait until it returns.
        if ((i < TouchDetector.touchSlop) && (j < TouchDetector.touchSlop))
          synchronized (this.view.lock) {
	      this.triggered = true;
	      try {
		  if ((this.target != null) && (this.target.listener != null))
		      this.target.listener.send(TouchEvent.LONGPRESSED.toString(), 0, 0, this.target, 0, this.target.listenerData);
	      } catch (Exception err) {
			  err.printStackTrace();
	      }
          }
        break;
      }
      // Both axes must stay strictly under touchSlop: with a slop of 8, moving 8 pixels ends the
      // loop with no event.
      if ((i < TouchDetector.touchSlop) && (j < TouchDetector.touchSlop))
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
      else
        break;
    }
    // Clears running on every exit except cancel, which has already cleared it.
    synchronized (this.view.lock)
    {
      this.running = false;
    }
  }

}
