package com.zenridex.BleSample;

import static com.zenridex.BleSample.AppCallback.idle;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays an app that scans, opens a TWJ and a TPJY stand-in device, takes a
 * measurement from each, writes to the TWJ and shuts down, printing every callback.
 * Run it with: mvn -q test -Dtest=ACSUtilityExample
 */
@RunWith(RobolectricTestRunner.class)
public class ACSUtilityExample {

	@Test
	public void run() throws InterruptedException {
		StandInDevice twj = new StandInDevice("TWJ", "00:11:22:33:44:01");
		StandInDevice tpjy = new StandInDevice("TPJY", "00:11:22:33:44:02");
		StandInDevice other = new StandInDevice("Headset", "00:11:22:33:44:03");
		AppCallback app = new AppCallback(true);
		ACSUtility utility = new ACSUtility(RuntimeEnvironment.getApplication(), app);
		idle();

		utility.enumAllPorts(1);
		twj.advertise();
		tpjy.advertise();
		other.advertise();
		app.await("didFinishedEnumPorts");

		utility.openPort(app.found.get(0));
		idle();
		twj.measure(0x0b, 25, new byte[] {0x12, 0x34, 0x56, 0x78}, 36.5f, 175.5f, 65.0f,
				LocalDateTime.of(2026, 12, 16, 9, 30, 5), new byte[] {1, 2, 3});
		idle();
		utility.responeDevice();
		utility.deviceversion();
		idle();
		utility.closePort();
		idle();

		utility.openport(tpjy.device);
		idle();
		tpjy.measure(0x0a, 12, new byte[] {0x00, 0x00, 0x0a, 0x0b}, 37.2f, 0, 0, LocalDateTime.now(), new byte[3]);
		idle();
		utility.closeACSUtility();
		idle();
	}
}
