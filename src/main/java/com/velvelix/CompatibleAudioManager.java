/*
 * Hooks the app into media buttons and audio focus. registerRemoteControl registers
 * MediaButtonReceiver and can request music focus, and unregisterRemoteControl reverses both. One
 * static focus listener fetches the player asynchronously through playerConn. It pauses on a focus
 * loss while playing and restarts playback when focus returns after a transient loss.
 */
package com.velvelix;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;

public class CompatibleAudioManager {
	public static void registerRemoteControl(Context context, AudioManager manager, boolean requestAudioFocus) {		
		if (requestAudioFocus) {
			manager.requestAudioFocus(audioChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		
		// The receiver name is built from the package and MediaButtonReceiver's class, and
		// unregister builds the same name to match it.
		manager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
	}
	
	public static void unregisterRemoteControl(Context context, AudioManager manager) {
		manager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
		// Focus is abandoned even if registerRemoteControl never requested it.
		manager.abandonAudioFocus(audioChangeListener);
	}
	
	/**
	 * Set only when a transient loss interrupts playback. A gain or a permanent loss clears it.
	 */
	static boolean transientAudioLoss = false;
	
	/**
	 * AudioFocus support
	 */
    private static AudioManager.OnAudioFocusChangeListener audioChangeListener = 
		new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
            	AG app = AG.getInstance();
            	boolean requestPlayer = false, doPlay = false;
            	
            	switch (focusChange)
	            {
	                case AudioManager.AUDIOFOCUS_GAIN:
	                	// Playback resumes only if nothing is playing and an earlier transient
	                	// loss paused it.
	                	if (!app.playerConn.isPlaying() && transientAudioLoss) {
	                		transientAudioLoss = false;
	                		requestPlayer = true;
	                		doPlay = true;
	                	}
	                    break;
	
	                case AudioManager.AUDIOFOCUS_LOSS:
	                	// A permanent loss clears the transient flag, even while paused, so a later gain
	                	// will not restart playback.
	                	transientAudioLoss = false;
	                	if (app.playerConn.isPlaying()) {	                		
							requestPlayer = true;
	                	}
	                    break;
	
	                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                // A duckable loss is treated like a transient one, so playback pauses rather
	                // than lowering the volume.
	                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:	                	
	                    if (app.playerConn.isPlaying()) {	                		
	                		transientAudioLoss = true;
	                		requestPlayer = true;
	                    }
	                    break;
	            }
            
            	// A final copy is needed so the anonymous callback can read the choice.
            	final boolean shouldPlay = doPlay;
            	if (requestPlayer) {
            		// The player arrives in a callback. A RemoteException from the pause or start
            		// call is printed and dropped.
            		app.playerConn.requestPlayer(new PlayerCallback() {
    					@Override
    					public void OnGetPlayer(IPlayer player) {
    						try { 							
    							if (shouldPlay) {
									player.startNextOrShuffle();
								} else {
									player.pause();
								}
    						} catch (RemoteException e) {
    							e.printStackTrace();
    						}
    					}
                	});
            	}
            }
    };
}
