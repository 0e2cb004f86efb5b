package com.dramebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dramebex.ORM.DatabaseHelper;
import com.dramebex.http.MyRequestManager;
import com.dramebex.http.dialogs.ConnectionErrorDialogFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Does the host's part under Robolectric: the backend stand-in, fresh singletons for each test, and
 * running what the app starts (its services, the main looper) until a condition holds.
 */
public abstract class AppHost {

	/** Each service's running instance, kept until it has stopped itself, with the last startId it was given. */
	private static final Map<Class<?>, ServiceController<? extends Service>> runningServices = new HashMap<>();
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

	@Before
	public void resetApp() throws Exception {
		// The port is made of all the digits in url_base, so that string must hold no other
		// digits.
		BackendServer.start(Integer.parseInt(app().getString(R.string.url_base).replaceAll("\\D", "")));
		// A new manager for each test, built through its private constructor, so no state carries
		// over between tests.
		Constructor<MyRequestManager> manager = MyRequestManager.class.getDeclaredConstructor(Context.class);
		manager.setAccessible(true);
		setStatic(MyRequestManager.class, "instance", manager.newInstance(app()));
		// Null makes getInstance build a new helper on this test's application.
		setStatic(DatabaseHelper.class, "instance", null);
		runningServices.clear();
		lastStartIds.clear();
		// Cleared so that a dialog shown in an earlier test doesn't hold back the next one.
		setStatic(ConnectionErrorDialogFragment.class, "lastShowCallTimestamp", 0L);
		// These static caches outlive a test and are cleared so that lookups don't return an
		// earlier test's rows.
		for (String cache : new String[] { "packageCache", "urlCache" }) {
			Field field = com.dramebex.ORM.Application.class.getDeclaredField(cache);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs started services and the main looper, moving its clock, until done holds (20 s at most). */
	public static void pump(BooleanSupplier done) {
		if (!runUntil(done, true, 50, 20000)) {
			throw new AssertionError("timed out");
		}
		// A final idle runs tasks that became due when done started to hold.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, moving its clock by step ms a turn, and with services the started
	 * services, until done holds or ms of real time pass; tells whether it held.
	 */
	public static boolean runUntil(BooleanSupplier done, boolean services, long step, long ms) {
		// The deadline is in real time, not on the looper's clock, which moves step ms each turn.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (services) {
				runStartedServices();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			try {
				// A short real sleep lets background threads make progress between turns.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return true;
	}

	/**
	 * Hands each started intent to its service's running instance with a rising startId, as Android
	 * does; a new instance is created only once the last one has stopped itself with its last startId.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class service = Class.forName(intent.getComponent().getClassName());
				ServiceController controller = runningServices.get(service);
				int startId = lastStartIds.getOrDefault(service, 0);
				// An instance that stopped itself with its latest startId is destroyed, so the
				// next intent gets a new one. A stopSelf with an older id leaves it running.
				if (controller != null && shadowOf((Service) controller.get()).isStoppedBySelf()
						&& shadowOf((Service) controller.get()).getStopSelfId() == startId) {
					controller.destroy();
					controller = null;
				}
				if (controller == null) {
					controller = Robolectric.buildService(service, intent).create();
					runningServices.put(service, controller);
				}
				// startIds rise per service class and aren't reset when a new instance is created.
				lastStartIds.put(service, ++startId);
				controller.withIntent(intent).startCommand(0, startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}
}
