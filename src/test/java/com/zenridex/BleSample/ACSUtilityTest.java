package com.zenridex.BleSample;

import static com.zenridex.BleSample.AppCallback.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACSUtilityTest {
	/**
	 * Appears in the expected event lines as the hex text 12345678.
	 */
	private static final byte[] CARD = hex("12345678");
	/**
	 * Encoded in frames as 1A0C10091E05: 2026 % 100 = 26 = 0x1A, then 12 = 0x0C, 16 = 0x10, 9, 30
	 * = 0x1E and 5.
	 */
	private static final LocalDateTime TIME = LocalDateTime.of(2026, 12, 16, 9, 30, 5);
	private final Application application = RuntimeEnvironment.getApplication();
	private final AppCallback app = new AppCallback(false);
	private final StandInDevice twj = new StandInDevice("TWJ", "00:11:22:33:44:01");
	private final StandInDevice tpjy = new StandInDevice("TPJY", "00:11:22:33:44:02");
	private ACSUtility utility;

	@Before
	public void start() {
		// Each test gets a new utility; the idle lets the service binding finish, so
		// utilReadyForUse is always the first event.
		utility = new ACSUtility(application, app);
		idle();
	}

	/**
	 * Two characters per byte, e.g. "D2" parses to 210 and casts to (byte) -46; an odd last
	 * character is dropped.
	 */
	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Clears the events so that later assertions see only what follows the open.
	 */
	private void open(StandInDevice device) {
		utility.openport(device.device);
		idle();
		app.events.clear();
	}

	private void measure(int type, int length) {
		twj.measure(type, length, CARD, 36.5f, 175.5f, 65.0f, TIME, hex("010203"));
		idle();
	}

	/**
	 * Advances the main looper's clock and runs delayed posts that fall due; the tests use six
	 * seconds to reach the resend timers.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void startBindsTheServiceAndReportsReady() {
		assertEquals(Arrays.asList("utilReadyForUse"), app.events);
	}

	@Test
	public void scanReportsTwjAndTpjyDevicesThenFinishes() throws InterruptedException {
		// With a duration of 0 the scan ends by itself; await polls because one idle() doesn't
		// reach the finish.
		utility.enumAllPorts(0);
		twj.advertise();
		tpjy.advertise();
		app.await("didFinishedEnumPorts");
		assertEquals(Arrays.asList("utilReadyForUse", "didFoundPort TWJ 00:11:22:33:44:01",
				"didFoundPort TPJY 00:11:22:33:44:02", "didFinishedEnumPorts"), app.events);
		// The finished scan must have unregistered its LE callback.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanSkipsKnownNamelessAndOtherDevicesAndRefusesASecondScan() {
		utility.enumAllPorts(60);
		twj.advertise();
		// This second scan request during the first is refused, and the second advertisement of
		// the same TWJ is not reported again; the nameless and Headset devices are skipped, and
		// stopEnum reports no finish.
		utility.enumAllPorts(60);
		twj.advertise();
		new StandInDevice(null, "00:11:22:33:44:03").advertise();
		new StandInDevice("Headset", "00:11:22:33:44:04").advertise();
		utility.stopEnum();
		idle();
		assertEquals(Arrays.asList("utilReadyForUse", "didFoundPort TWJ 00:11:22:33:44:01"), app.events);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void threeEmptyScansRestartTheAdapter() throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (int scan = 1; scan <= 3; scan++) {
			// The adapter is still off before each scan, so the restart happens only after the
			// third empty scan.
			assertFalse(adapter.isEnabled());
			app.events.clear();
			utility.enumAllPorts(0);
			app.await("didFinishedEnumPorts");
		}
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void openingATwjRegistersItAndReportsTheOpenPort() {
		utility.openPort(utility.new blePort(twj.device));
		idle();
		assertArrayEquals(StandInDevice.REGISTRATION, twj.written.get(0));
		assertEquals(Arrays.asList("utilReadyForUse", "didPackageSended true",
				"didPackageReceived TWJ D1D10B5F5BD2D2", "didOpenPort TWJ true"), app.events);
		assertTrue(utility.isPortOpen(utility.new blePort(twj.device)));
	}

	@Test
	public void tpjyIsRegisteredOnlyAfterItEchoesTheTimeAndBothAreSentAgain() {
		tpjy.echoes = false;
		open(tpjy);
		byte[] time = tpjy.written.get(0);
		assertEquals(11, time.length);
		byte[] wrongEcho = time.clone();
		// Byte 8 is changed by one, wrapping at 60, so the echo no longer matches the frame that
		// was sent.
		wrongEcho[8] = (byte) ((wrongEcho[8] + 1) % 60);
		tpjy.send(wrongEcho);
		idle();
		// A wrong echo writes nothing new.
		assertEquals(1, tpjy.written.size());
		idleFor(6);
		// After six seconds the time frame is sent again; echoing that exact frame leads on to
		// registration, which is resent in the same way until it is echoed.
		assertEquals(2, tpjy.written.size());
		tpjy.send(tpjy.written.get(1));
		idle();
		assertArrayEquals(StandInDevice.REGISTRATION, tpjy.written.get(2));
		idleFor(6);
		assertArrayEquals(StandInDevice.REGISTRATION, tpjy.written.get(3));
		tpjy.send(StandInDevice.REGISTRATION);
		idle();
		assertTrue(app.events.contains("didOpenPort TPJY true"));
	}

	@Test
	public void measurementIsDecoded() {
		open(twj);
		// The 25-byte frame arrives as notifications of 20 and 5 bytes, giving two raw events and
		// one decoded event. For example, 36.5 becomes 0x36 0x05, 175.5 becomes 1755 tenths,
		// giving 0x17 0x55, and 65.0 becomes 0x06 0x50.
		measure(0x0b, 25);
		assertEquals(Arrays.asList("didPackageReceived TWJ D1D10B12345678003605175506501A0C10091E05",
				"didPackageReceived TWJ 010203D2D2",
				"didPackageAnalysis 12345678 36.5 175.5 65.0 2026-12-16 09:30:05 010203"), app.events);
	}

	@Test
	public void framesOfEachLengthAndTypeAreParsedAndOtherDataPassedOn() {
		open(twj);
		// A 12-byte frame gives only card and temperature, with an empty time. A 22-byte frame has
		// zeroed status bytes, and a full 25-byte frame of type 0x0a in one notification decodes
		// fully. AA0103 is passed on as the first field, with zeros and nulls in the rest.
		measure(0x0a, 12);
		measure(0x0b, 22);
		twj.send(hex("D1D10A12345678003605175506501A0C10091E05010203D2D2"));
		twj.send(hex("AA0103"));
		idle();
		app.events.removeIf(event -> event.startsWith("didPackageReceived"));
		assertEquals(Arrays.asList("didPackageAnalysis 12345678 36.5 0.0 0.0  000000",
				"didPackageAnalysis 12345678 36.5 175.5 65.0 2026-12-16 09:30:05 000000",
				"didPackageAnalysis 12345678 36.5 175.5 65.0 2026-12-16 09:30:05 010203",
				"didPackageAnalysis AA0103 0.0 0.0 0.0 null null"), app.events);
	}

	@Test
	public void acknowledgeAndVersionQueryAreWritten() {
		open(twj);
		utility.responeDevice();
		utility.deviceversion();
		idle();
		// Index 0 holds the registration written by open, so the acknowledge and the version query
		// follow at 1 and 2.
		assertArrayEquals(hex("D1D10B4F4BD2D2"), twj.written.get(1));
		assertArrayEquals(hex("AA010305004D"), twj.written.get(2));
		assertEquals(Arrays.asList("didPackageSended true", "didPackageSended true"), app.events);
	}

	@Test
	public void failuresReachTheApp() {
		// With no port open, nothing is written and no event at all reaches the app.
		utility.responeDevice();
		idle();
		assertEquals(Arrays.asList("utilReadyForUse"), app.events);
		open(twj);
		// The shadow now fails the next write, which must reach the app as didPackageSended false.
		shadowOf(twj.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		utility.deviceversion();
		idle();
		assertEquals(Arrays.asList("didPackageSended false"), app.events);
		// This device offers another service, so opening it fails; its event follows the send
		// failure at index 0.
		utility.openport(new StandInDevice("TWJ", "00:11:22:33:44:05", false).device);
		idle();
		assertEquals("didOpenPort TWJ false", app.events.get(1));
	}

	@Test
	public void closingThePortReportsItAndStopsTheResend() {
		tpjy.echoes = false;
		open(tpjy);
		utility.closePort();
		idle();
		assertEquals(Arrays.asList("didClosePort TPJY"), app.events);
		assertFalse(utility.isPortOpen(utility.new blePort(tpjy.device)));
		open(twj);
		// The TWJ echoes, so only its registration is written and no resend from the closed TPJY
		// port comes through.
		idleFor(6);
		assertEquals(1, twj.written.size());
	}

	@Test
	public void shutDownStopsTheServiceAndItsEvents() {
		open(twj);
		utility.closeACSUtility();
		// After shut down, this notification must produce no event.
		twj.send(StandInDevice.REGISTRATION);
		idle();
		assertEquals(Arrays.asList("didClosePort TWJ"), app.events);
		assertEquals(ACSUtilityService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
	}
}
