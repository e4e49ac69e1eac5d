/*
 * Starts playback as soon as SoundPlayer's load finishes. It records the sample and stream ids
 * under the player's lock, so a later play call can stop and unload them.
 */
package cc.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
	
	final SoundPlayer owner;
	
	SoundLoadListener(SoundPlayer owner) {
		this.owner = owner;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Status 0 means the sample loaded; any other status plays nothing.
		if(status == 0) {
			try {
    			synchronized(owner.lock) {
    				owner.soundId = sampleId;
    			}
    			AudioManager am = (AudioManager) owner.context.getSystemService(Context.AUDIO_SERVICE);
    			int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    			int streamId = owner.soundPool.play(owner.soundId, vol, vol, 1, 0, 1f);
    			Log.i("Voice.play", String.format("play(id=%d, vol=%d)", streamId, vol));
    			
    			synchronized(owner.lock) {
    				// play returns 0 on failure; leaving streamId at 0 tells SoundPlayer that
    				// nothing is playing.
    				if(streamId != 0) {
    					owner.streamId = streamId;
    				}
    			}
    		} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}
