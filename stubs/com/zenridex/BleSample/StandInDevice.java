package com.zenridex.BleSample;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/*
 * Stand-in for a TWJ or TPJY measuring device, played through Robolectric's Bluetooth shadows:
 * it answers running LE scans, offers the serial service when GATT connects to it, keeps what is
 * written to it, echoes the registration and time-sync frames, and sends measurement frames in
 * 20-byte notifications.
 */
public class StandInDevice {
	public static final byte[] REGISTRATION = {(byte) 0xd1, (byte) 0xd1, 0x0b, 0x5f, 0x5b, (byte) 0xd2, (byte) 0xd2};

	public final BluetoothDevice device;
	/** Every frame written to the device, in order. */
	public final List<byte[]> written = new ArrayList<>();
	/** Whether the device echoes the registration and time-sync frames. */
	public boolean echoes = true;
	public BluetoothGatt gatt;
	private final boolean offersSerial;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic serial;

	public StandInDevice(String name, String address) {
		this(name, address, true);
	}

	/** offersSerial false: the device offers another service and lacks the serial characteristic. */
	public StandInDevice(String name, String address, boolean offersSerial) {
		this.offersSerial = offersSerial;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Answers each LE scan that is running now. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
			scan.onLeScan(device, -60, new byte[0]);
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		app = shadow.getGattCallback();
		serial = new BluetoothGattCharacteristic(ACSUtilityService.SERIAL_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		serial.addDescriptor(new BluetoothGattDescriptor(ACSUtilityService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService service = new BluetoothGattService(offersSerial ? ACSUtilityService.SERIAL_SERVICE
				: UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(serial);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(serial);
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				byte[] frame = characteristic.getValue().clone();
				written.add(frame);
				app.onCharacteristicWrite(g, characteristic, status);
				boolean timeSync = frame.length == 11 && frame[0] == (byte) 0xd1 && frame[1] == (byte) 0xd1 && frame[2] == 0x0b;
				if (echoes && (timeSync || Arrays.equals(frame, REGISTRATION))) later(() -> send(frame));
			}
		});
		later(() -> shadow.notifyConnection(device.getAddress()));
	}

	private static void later(Runnable action) {
		new Handler(Looper.getMainLooper()).post(action);
	}

	/** Sends these bytes as one notification of the serial characteristic. */
	public void send(byte[] data) {
		serial.setValue(data);
		app.onCharacteristicChanged(gatt, serial, data);
	}

	/**
	 * Sends a measurement frame of 12, 22 or 25 bytes, type 0x0a or 0x0b, in 20-byte notifications:
	 * card, one byte, temperature (BCD whole, tenths), height and weight (BCD tenths), time, status.
	 */
	public void measure(int type, int length, byte[] card, float temperature, float height, float weight,
			LocalDateTime time, byte[] status) {
		int tenthsHeight = Math.round(height * 10), tenthsWeight = Math.round(weight * 10);
		byte[] frame = {(byte) 0xd1, (byte) 0xd1, (byte) type, card[0], card[1], card[2], card[3], 0,
				bcd((int) temperature), bcd(Math.round(temperature * 10) % 10),
				bcd(tenthsHeight / 100), bcd(tenthsHeight), bcd(tenthsWeight / 100), bcd(tenthsWeight),
				(byte) (time.getYear() % 100), (byte) time.getMonthValue(), (byte) time.getDayOfMonth(),
				(byte) time.getHour(), (byte) time.getMinute(), (byte) time.getSecond(),
				status[0], status[1], status[2], (byte) 0xd2, (byte) 0xd2};
		frame = Arrays.copyOf(frame, length);
		frame[length - 2] = frame[length - 1] = (byte) 0xd2;
		for (int i = 0; i < length; i += 20) send(Arrays.copyOfRange(frame, i, Math.min(length, i + 20)));
	}

	private static byte bcd(int value) {
		return (byte) ((value / 10 % 10) << 4 | value % 10);
	}
}
