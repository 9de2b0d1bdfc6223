package com.velvelix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start (README): Robolectric plays the host, Splash starts the app, which logs in on
 * the music service stand-in and opens MainContent; this prints what the screen shows. Not a test
 * (no assertions): run it with `mvn -q test -Dtest=Launch`.
 */
public class Launch extends AppTestCase {
	@Test
	public void launch() {
		start(Splash.class);
		waitForStarted(MainContent.class);
		MainContent main = signIn();
		// The pages give no signal when they have loaded, so this waits a fixed three seconds
		// before printing.
		long shown = System.currentTimeMillis() + 3000;
		waitFor("the pages to load", () -> System.currentTimeMillis() > shown);
		print(main.getWindow().getDecorView());
	}

	/**
	 * Prints every non-empty text in the view tree, depth first, in layout order. A view that
	 * isn't VISIBLE hides its whole subtree, children included.
	 */
	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
