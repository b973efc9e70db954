package com.zenridex.BleSample;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** An app's callback for the example and the tests: each callback as a line, printed when asked. */
public class AppCallback implements ACSUtility.IACSUtilityCallback {
	public final List<String> events = new ArrayList<>();
	public final List<ACSUtility.blePort> found = new ArrayList<>();
	private final boolean print;

	public AppCallback(boolean print) {
		this.print = print;
	}

	private void event(String line) {
		events.add(line);
		if (print) System.out.println(line);
	}

	private static String name(ACSUtility.blePort port) {
		return port == null ? "null" : port._device.getName();
	}

	private static String hex(byte[] bytes) {
		return bytes == null ? "null" : ACSUtility.bytesToHexString(bytes);
	}

	public void utilReadyForUse() { event("utilReadyForUse"); }
	public void didFoundPort(ACSUtility.blePort port) { found.add(port); event("didFoundPort " + name(port) + " " + port._device.getAddress()); }
	public void didFinishedEnumPorts() { event("didFinishedEnumPorts"); }
	public void didOpenPort(ACSUtility.blePort port, Boolean isOpen) { event("didOpenPort " + name(port) + " " + isOpen); }
	public void didClosePort(ACSUtility.blePort port) { event("didClosePort " + name(port)); }
	public void didPackageSended(boolean success) { event("didPackageSended " + success); }
	public void didPackageReceived(ACSUtility.blePort port, byte[] data) { event("didPackageReceived " + name(port) + " " + hex(data)); }
	public void didPackageAnalysis(byte[] uid, float temperature, float height, float weight, String currentTime, byte[] status) {
		event("didPackageAnalysis " + hex(uid) + " " + temperature + " " + height + " " + weight + " " + currentTime + " " + hex(status));
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the callback has had this event, for ten seconds at the most. */
	public void await(String event) throws InterruptedException {
		for (int i = 0; i < 1000 && !events.contains(event); i++) {
			Thread.sleep(10);
			idle();
		}
	}
}
