package com.velvelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velvelix.server.MusicServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests. It starts the music service stand-in, plays the part of the Android
 * system where Robolectric does not (binding the player service, creating the activities the app
 * starts), and waits on the paused main looper while the app's network threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	public static final String EMAIL = "demo@velvelix.example";
	public static final String PASSWORD = "velvet";

	protected Application app;
	protected BackgroundPlayer playerService;
	/** The player interface the app is connected to. */
	protected IPlayer player;

	@Before
	public void startServerAndConnectPlayer() throws Exception {
		// One server serves the whole run and keeps its state, so tests that change accounts use
		// new ones.
		MusicServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// Robolectric binds the manifest's player service for real (robolectric.bindRealServices in
		// the pom), as the system does for the connection AG makes at start.
		final IPlayer[] connected = new IPlayer[1];
		AG.getInstance().requestPlayer(p -> connected[0] = p);
		waitFor("the player service to be bound", () -> connected[0] != null);
		player = connected[0];
		// this$0 is an inner class's reference to its outer object, so the binder leads to the
		// BackgroundPlayer that made it.
		Field service = player.asBinder().getClass().getDeclaredField("this$0");
		service.setAccessible(true);
		playerService = (BackgroundPlayer) service.get(player.asBinder());
	}

	/** Runs the main looper, moving its clock on, until the condition holds (15 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Wall-clock deadline, separate from the looper clock moved on below.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Each turn moves looper time on 100 ms so delayed posts fire. The short real sleep
			// gives network threads time to reply.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait goes on.
				Thread.currentThread().interrupt();
			}
		}
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the app to start an activity of the class, and creates it as the system would. */
	public <T extends Activity> T waitForStarted(final Class<T> cls) {
		final Intent[] started = new Intent[1];
		waitFor(cls.getSimpleName() + " to be started", () -> {
			Intent next;
			// Every queued start is drained; a later match for the class overrides an earlier one.
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
					started[0] = next;
			}
			return started[0] != null;
		});
		return start(cls, started[0]);
	}

	/** Signs in with the seeded account on the Login screen and returns the MainContent it opens. */
	public MainContent signIn() {
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.email)).setText(EMAIL);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login).performClick();
		return waitForStarted(MainContent.class);
	}
}
