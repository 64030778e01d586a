/*
 * Checks what the main screen shows once launched through Host: the device id, the count of
 * reports to upload, and the GPS, network and SD card status lines. It also checks that going
 * offline greys out upload and refresh, and that destroying the screen stops both the periodic
 * status refresh and its GPS listener.
 */
package org.alvedex.fieldreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageButton;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		Host.ready();
	}

	@Test
	public void mainScreenShowsDeviceCountAndStatus() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		Host.gpsFix(12.345678, -1.234567);
		// The fix shows at the next status refresh; a new instance (the screen turned) refreshes at once.
		controller.recreate();
		final MainActivity main = controller.get();
		// Waits because the location set before recreate only shows after the new instance's
		// refresh has run on the main looper.
		Host.idleUntil(() -> Host.text(main, R.id.gps_status).startsWith("GPS: 12"));

		// The ANDROID_ID "a1-b2" is shown uppercased and without its hyphen.
		assertEquals("A1B2", Host.text(main, R.id.device_id));
		assertEquals("0", Host.text(main, R.id.upload_count));
		// Each coordinate is shown to four decimals: 12.345678 gives 12.3457 and -1.234567 gives
		// -1.2346.
		assertEquals("GPS: 12.3457,-1.2346", Host.text(main, R.id.gps_status));
		assertEquals("Internet: connected", Host.text(main, R.id.network_status));
		assertEquals("SD card: not present", Host.text(main, R.id.sdcard_status));
		assertEquals(View.GONE, main.findViewById(R.id.export_forms_button).getVisibility());
		ImageButton refresh = (ImageButton) main.findViewById(R.id.refresh_data_button);
		assertTrue(refresh.isEnabled());
		assertEquals(R.drawable.refresh_data_button, shadowOf(refresh.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void offlineGreysOutUploadAndRefresh() throws Exception {
		// Must be set before launch, because the first status refresh reads the network state.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		MainActivity main = Host.launch().get();

		assertEquals("Internet: not connected", Host.text(main, R.id.network_status));
		assertFalse(main.findViewById(R.id.upload_forms_button).isEnabled());
		assertFalse(main.findViewById(R.id.refresh_data_button).isEnabled());
	}

	@Test
	public void closingTheMainScreenStopsItsStatusRefreshAndGps() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		ShadowLocationManager gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
		// Exactly one GPS listener, the main screen's own, is registered after launch.
		assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		controller.pause().stop().destroy();

		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		// Reads the private field named scheduler by reflection, so renaming that field breaks
		// this test.
		ScheduledExecutorService refresh = ReflectionHelpers.getField(controller.get(), "scheduler");
		assertTrue(refresh.isShutdown());
	}
}
