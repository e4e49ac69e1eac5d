/*
 * Background loop that asks the map view's converter for names every 200 ms and reports each
 * outcome to the map view as a message. It runs until it is told to stop or a final state arrives.
 */
package map.view;

public class PollThread extends Thread{
	final MapView mapView;
	protected boolean stopped = false;
	protected Object lock = new Object();
	
	protected PollThread(MapView mapView){
		super();
		
		this.mapView = mapView;
	}
	
	void setStopped(boolean stopped){
		synchronized(this.lock){
			this.stopped = stopped;
		}
	}
	
	public void run(){
		final String[] info = new String[2];
		boolean keep = true;
		
		try{
		    while(keep){
		    	boolean running = false;
		    	
		    	// The stop flag is read under the lock at the start of each pass, so setStopped
		    	// takes effect before the next query, not during a sleep.
		    	synchronized(this.lock){
		    		running = !this.stopped;
		    	}
		    	
		    	if (!running){
		    		break;
		    	}
		    	
		    	// The state decides what happens next. On -1 it posts 102 with arg -1 and info[1],
		    	// then ends. On 0 it posts 102 with info[0] and keeps polling. On 1 it posts 103
		    	// and ends. Any other value only waits and polls again.
		    	int state = mapView.converter.queryNames(info);
		    	
			    switch(state){
			    case -1:
			    	mapView.postMessage(102, -1, 0, info[1], 0);
			        keep = false;
			        break;
			    case 0:
			    	mapView.postMessage(102, 0, 0, info[0], 0);
				    break;
			    case 1:
			    	mapView.postSimpleMessage(103, null, 0);
			        keep = false;
			        break;
			    }
			    
	        	if (keep){
			    	Thread.sleep(200);
	        	}
		    }
		}
		catch(Exception e){
			e.printStackTrace();		
		}
	}
}
