package com.velvelix;

import android.os.Bundle;
import android.view.WindowManager;

import com.velvelix.fragments.InlinePlayerFragment;

/**
 * Player shown over the lock screen while music plays (started by BackgroundPlayer when the
 * screen turns on). It hosts the inline player, expanded and locked open; the player's unlock
 * button finishes this activity.
 */
public class LockScreenWidget extends AGFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flags are added before super.onCreate and setContentView, so the window shows over
		// the keyguard and turns the screen on from its first frame.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		super.onCreate(savedInstanceState);
		// The base class may already have finished the activity; then no layout is set up.
		if (isFinishing())
			return;

		setContentView(R.layout.lockscreen);
		setTitle(R.string.title_lockscreen);
		setFragment(R.id.inlinePlayerHolder, InlinePlayerFragment.class, INLINEPLAYER_TAG, null, false);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The player's views exist only once its transaction has run.
		fragmentManager.executePendingTransactions();
		showPlayer(true, true, true);
	}

	/**
	 * Nothing else is shown on the lock screen; other screens open in a normal container.
	 */
	@Override
	public void updateContentFragment(Class<?> fragmentClass, int title, String tag, Bundle arguments) {
		Utilities.launchFragment(this, fragmentClass, title, tag, arguments, true, true);
	}
}
