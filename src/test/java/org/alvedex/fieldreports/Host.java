package org.alvedex.fieldreports;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a run, shared by the tests and the start: the reports server stand-in in
 * stubs/, the device's ANDROID_ID, owner profile and GPS, and waiting for the app's own threads.
 */
public final class Host {

	/** Every line the stub printed after its address, one per request it received. */
	static final List<String> stubLines = Collections.synchronizedList(new ArrayList<String>());
	static boolean echoStub = false;
	private static Process stub;

	/**
	 * Starts stubs/ReportsServer.java once on a free loopback port and points the app's
	 * fieldreports.server setting at it.
	 */
	static synchronized void startStub() throws IOException {
		if (stub != null) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		stub = new ProcessBuilder(java, "stubs/ReportsServer.java", "0").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.contains("http://")) {
			throw new IOException("the reports server stub did not start: " + first);
		}
		System.setProperty("fieldreports.server", first.substring(first.indexOf("http://")));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					stubLines.add(line);
					if (echoStub) {
						System.out.println("[reports server] " + line);
					}
				}
			} catch (IOException e) {
				// The stub ended.
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The stub, and a device whose ANDROID_ID is "a1-b2" and whose owner is Ann Owner. */
	static void ready() throws IOException {
		startStub();
		device("a1-b2", "Ann Owner");
	}

	/** The device's part: its ANDROID_ID, the owner's profile row and GPS switched on. */
	static void device(String androidId, String ownerName) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		Profile.ownerName = ownerName;
		Robolectric.buildContentProvider(Profile.class).create("com.android.contacts");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** A GPS fix from the device, delivered to the listeners the app registered. */
	static void gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		idleUntil(10, condition);
	}

	static void idleUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			idle();
			Thread.sleep(20);
		}
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Runs an action that starts the app's server thread (MainActivity.serverConnection) and waits
	 * for that thread to end, running the main looper meanwhile.
	 */
	static void serverWork(Runnable action) throws InterruptedException {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				while (thread.isAlive()) {
					idle();
					thread.join(20);
				}
			}
		}
		idle();
	}

	/**
	 * Opens the main screen as the launcher does, waits for the first-launch download when no
	 * ministries are stored, and for the first status refresh.
	 */
	static ActivityController<MainActivity> launch() throws InterruptedException {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		serverWork(() -> controller.setup());
		idleUntil(() -> text(controller.get(), R.id.network_status).length() > 0);
		return controller;
	}

	/** The owner's profile row that MainActivity reads through ContactsContract.Profile. */
	public static class Profile extends ContentProvider {
		static String ownerName;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"DISPLAY_NAME"});
			cursor.addRow(new Object[] {ownerName});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
