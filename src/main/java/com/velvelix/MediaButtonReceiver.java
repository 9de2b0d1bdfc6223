package com.velvelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the headset and media keys (registered with the AudioManager by
 * CompatibleAudioManager) and passes them to the player service as commands.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;

		KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the first press counts; releases and key repeats are ignored.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
			return;

		String action = null;
		// Keys not listed leave action null, so the broadcast passes on untouched. MEDIA_STOP
		// pauses rather than stops.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				action = AGActions.ACTION_TOGGLE_SONG;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				action = AGActions.ACTION_NEXT_SONG;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				action = AGActions.ACTION_PREV_SONG;
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				action = AGActions.ACTION_PAUSE_SONG;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				action = AGActions.ACTION_PLAY_SONG;
				break;
		}

		if (action != null) {
			context.startService(new Intent(context, BackgroundPlayer.class).setAction(action));
			// Only an ordered broadcast can be aborted. Aborting keeps lower-priority receivers
			// from also acting on a key this player handled.
			if (isOrderedBroadcast())
				abortBroadcast();
		}
	}
}
