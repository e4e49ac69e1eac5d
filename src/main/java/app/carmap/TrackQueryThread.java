/*
 * Runs a background loop that loads track points for cars in CarMapUpdater's shared list, one car
 * at a time. It first sends RequestS0 and keeps the returned integer as a handle for every later
 * request, then sends RequestS1 with that handle on exit. Each round copies the stop, pause, idle
 * and interval settings under monitor.stateLock. Only when idle does it query unrequested cars,
 * 500 ms apart, holding CarMapUpdater.lock whenever it touches the list. The loop ends on stop,
 * pause or a null connection.
 */
package app.carmap;

import android.util.Log;

import common.apkinfo.DataResult;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;

import java.util.ArrayList;

public class TrackQueryThread extends Thread {

	final CarMapUpdater monitor;
	protected TrackQueryThread(CarMapUpdater updater){
		super();
		
		monitor = updater;
	}
	
	@Override
	public void run() {
		//verify net connection
		int i0 = 0;
		// A zero first element ends the thread at once. A null result or response leaves i0 at 0
		// and the loop still runs, but RequestS1 is then skipped.
		Result r0 = monitor.connection.send("RequestS0", 0, 0, null, 0, null);
		if(r0 != null && r0.response != null){
			i0 = (Integer)r0.response.getAt(0);
			if(i0 == 0){
				Log.e(getClass().getSimpleName(), String.format("net creation error"));
		    	return;
			}
		}
		
		boolean stopped = false;
		while(monitor.connection != null && !stopped){
	        try{
	        	boolean idled;
	        	long interval;
	        	// The values are copied under the lock so that network calls and sleeps happen
	        	// without holding it.
	        	synchronized (monitor.stateLock) {
		        	stopped = monitor.stopRequested || CarMapUpdater.isPaused();
		        	
		        	idled = monitor.idle;
		        	interval = monitor.intervalMs;
	        	}
	        	if(stopped){
	        		break;
	        	}
	        	// When the monitor is not idle, no query runs and the round only sleeps for
	        	// interval ms.
	        	if(idled){
		        	long carId;
	        		Object field;
	        		do{	//query one by one, sleep before next query
	        			carId = 0;
		        		synchronized (CarMapUpdater.lock) {
		        			Object obj;
		        			TrackPoint p;
		        			int i = 0;
		        			// The scan picks the first car not yet requested and removes entries
		        			// with carId 0 on the way; i-- cancels the i++ so the shifted element
		        			// is not skipped. For ids [0, 5, 7] with 5 requested, 0 is removed, 5
		        			// is passed over and 7 is chosen.
		        			while(i < CarMapUpdater.cars.size()){
		        				obj = CarMapUpdater.cars.get(i);
		        				p = (TrackPoint)obj;
		        				if(p.carId == 0){
		        					CarMapUpdater.cars.remove(i);
		        					i--;
		        				}
		        				else{
		        					if(!p.requested){
		        						carId = p.carId;
		        						break;
		        					}
		        				}
		        				i++;
		        			}
		        		}
		        		if(carId != 0){	//query points for carId
		        			String p1 = String.format("Target=\"Form.Postback::Logistics::CarTrack.QueryCarActivePoints\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"CarId\";Version=\"%d\";%c%d%c",monitor.sessionId, monitor.flags,(char)1,carId,(char)1);
							DataResult r1 = CarMapUpdater.sendRequest(monitor.connection, i0, p1, (char)1);
							if(r1 != null && r1.isStringTable()){
								// Field names and values are paired by index, and only the field
								// named points (any case) is used.
								for(int i = 0; i< r1.response.fieldNames.length; i++){
									field = r1.response.fieldNames[i];
									String name = (String)field;
									field = r1.response.strings.get(i);
									String value = (String)field;
									
									if(name.equalsIgnoreCase("points")){
										// The list is searched again under the lock. If the car
										// was removed during the request, nothing is stored.
										synchronized (CarMapUpdater.lock) {
				        					for(TrackPoint p : (ArrayList<TrackPoint>)CarMapUpdater.cars){
				        						if(p.carId == carId){
				        							p.points.clear();
				        							String[] ps = TextUtils.splitByString(value, ";");
				        			            	if(ps != null){
				        			            		for(String p2 : ps){
				        			            			String[] pps = TextUtils.splitByString(p2, ",");
				        			            			if(pps != null){
				        			            				// Entries are split on ';' and fields on ','. An
				        			            				// entry needs at least four fields: the first three
				        			            				// build the HistoryPoint, and the fourth is shown as
				        			            				// km/h under the formatted time. An entry like
				        			            				// "a,b,c" is dropped.
				        			            				if(pps.length >= 4){
																	HistoryPoint p2o = new HistoryPoint(pps[0], pps[1], pps[2]);
																	p2o.name = String.format("%s\n速度: %s km/h", p2o.key != null? p2o.key.formatDateTime(): "", pps[3]);
																	p.points.add(p2o);
				        			            				}
				        			            			}
				        			            		}
				        			            	}
				        			            	
				        							// The flags are set only when a points field
				        							// arrives. If the request fails, the same car is
				        							// picked again after the 500 ms pause.
				        							p.requested = true;
				        							p.loaded = true;
				        							break;
				        						}
				        					}
										}
				        			}
								}
							}

			                // The do-while repeats until a scan finds no unrequested car, or until
			                // a stop or pause is seen.
			                Thread.sleep(500);	//sleep interval for next query point
		        		}
	        		}
	        		while(carId != 0 && !isStopRequested());
	        	}
	        	
	        	//sleep before next query round
                Thread.sleep(interval);				        	
	        } 
	        catch (Exception e){
	        	// Any exception, including an interrupt during sleep, is printed and the outer
	        	// loop goes on to its next round.
	        	e.printStackTrace();
	        }
		}
		
		// RequestS1 is sent only when RequestS0 gave a nonzero handle and the connection is still
		// set.
		if(i0 != 0 && monitor.connection != null){
			monitor.connection.send("RequestS1", i0, 0, null, 0, null);
		}
	}

	/**
	 * This applies the same stop-or-pause test as the loop head, under stateLock, so that the
	 * per-car loop ends early.
	 */
	private boolean isStopRequested(){
		synchronized (monitor.stateLock) {
			return monitor.stopRequested || CarMapUpdater.isPaused();
		}
	}
}
