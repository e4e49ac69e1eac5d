/*
 * Plays one sound file at a time: play stops and unloads the current sound, then starts a load
 * that SoundLoadListener plays once it is ready.
 */
package cc.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
	
	/**
	 * Guards streamId, soundId and currentPath, which are shared with SoundLoadListener.
	 */
	Object lock = new Object();
	
	private String currentPath = "";
	Context context;
	SoundPool soundPool;
    int streamId = 0;
    int soundId = 0;
    
    public SoundPlayer(Context context) {
    	this.context = context;
    }
    
    public boolean play(String filePath) {
    	if(soundPool == null) {
    		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
    	}
    	
    	boolean needLoad = false;
    	
    	synchronized(lock) {
	    	boolean stopped = false;
			// Example: play("a") while a plays stops it and loads nothing; play("b") stops a and
			// loads b; play(null) only stops.
			boolean same = (filePath != null && currentPath.equalsIgnoreCase(filePath));
			try {
				if(streamId != 0) {
					soundPool.stop(streamId);
					soundPool.unload(soundId);
					streamId = 0;
					soundId = 0;
					currentPath = "";
					stopped = true;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Playing the same file again only stops it
			if(filePath != null && (!same || !stopped)) {
	    		currentPath = filePath;
	    		needLoad = true;
	    	}
    	}
    	
    	if(needLoad) {
    		synchronized(lock) {
    			// Load completion is reported to SoundLoadListener, which plays the sample.
    			soundId = soundPool.load(currentPath,1);
    		}
    	}
    	
		return true;
	}
    
}
