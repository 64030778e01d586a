package org.alvedex.fieldreports;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): opens the main screen under Robolectric, the host, with the reports
 * server stand-in from stubs/, doing only the host's part (the device's ANDROID_ID "a1-b2", its
 * owner's profile row and a GPS fix), and prints what the screen shows. Its name keeps it out of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldReportsStart {

	@Test
	public void start() throws Exception {
		Host.echoStub = true;
		Host.ready();
		final MainActivity main = Host.launch().get();
		print(main, "Field Reports: the main screen as it opens");

		Host.gpsFix(12.345678, -1.234567);
		System.out.println("The device's GPS reports 12.345678,-1.234567; the screen refreshes its status every 60 s...");
		Host.idleUntil(70, () -> Host.text(main, R.id.gps_status).startsWith("GPS: 1"));
		print(main, "Field Reports: the main screen after its next status refresh");
	}

	private static void print(MainActivity main, String heading) {
		System.out.println();
		System.out.println("== " + heading);
		System.out.println("Ministry (title):  " + Host.text(main, R.id.form_title));
		System.out.println("Device id:         " + Host.text(main, R.id.device_id));
		System.out.println("Reports to upload: " + Host.text(main, R.id.upload_count));
		System.out.println(Host.text(main, R.id.gps_status));
		System.out.println(Host.text(main, R.id.network_status)
				+ (main.findViewById(R.id.upload_forms_button).isEnabled() ? " (upload and refresh enabled)" : " (upload and refresh greyed out)"));
		System.out.println(Host.text(main, R.id.sdcard_status)
				+ (main.findViewById(R.id.export_forms_button).getVisibility() == View.VISIBLE ? " (export shown)" : " (export hidden)"));
		System.out.println();
	}
}
