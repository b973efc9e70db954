/*
 * Connects to one device at a time through GATT and turns each stage of that connection into a
 * numbered message for the current event handler. Control runs from connect() to connection state,
 * then service discovery, then the notification descriptor write, and each GATT step starts the
 * next from inside the callback. The public calls and the GATT callbacks share mBluetoothGatt,
 * mCharacteristic and mEventHandler. initialize() or init() must run before connect(), because
 * connect() reads mBluetoothAdapter.
 */
package com.zenridex.BleSample;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

/*
 * Holds the GATT connection to a TWJ/TPJY device for ACSUtility: connects,
 * switches on the serial characteristic's notifications, writes to it, and
 * reports each step to the event handler as the message codes ACSUtility reads.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class ACSUtilityService extends Service {

	public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// These numbers go out as Message.what, so a receiving handler must switch on these exact
	// values.
	static final int EVENT_DISCONNECTED = 2;
	static final int EVENT_CONNECTED = 4;
	static final int EVENT_DATA = 5;
	static final int EVENT_WRITE_OK = 8;
	static final int EVENT_WRITE_FAILED = 9;
	static final int EVENT_NO_SERIAL = 10;

	private final String tag = "ACSUtilityService";
	private final IBinder mBinder = new ACSBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	// Set only once discovery finds the serial characteristic and close() clears it, so writePort
	// fails until a device has been discovered.
	private BluetoothGattCharacteristic mCharacteristic;
	// While null, sendEvent drops every event, including write failures and disconnects.
	private Handler mEventHandler;

	public class ACSBinder extends Binder {
		public ACSUtilityService getService() {
			return ACSUtilityService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void initialize() {
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	// Unlike initialize(), this first releases any open connection.
	public void init() {
		close();
		initialize();
	}

	public void addEventHandler(Handler handler) {
		mEventHandler = handler;
	}

	public void removeEventHandler() {
		mEventHandler = null;
	}

	public void connect(String address) {
		// Closing first releases a previous GATT object and clears its characteristic, so stale
		// state can't reach the new connection; autoConnect is false.
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	public void disconnect() {
		// Keeps the GATT object; the STATE_DISCONNECTED callback then sends EVENT_DISCONNECTED,
		// and only close() releases it.
		if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt != null) mBluetoothGatt.close();
		mBluetoothGatt = null;
		mCharacteristic = null;
	}

	public boolean writePort(byte[] value) {
		// The && chain stops at the first false step, and then EVENT_WRITE_FAILED is sent at once.
		// A true result only means the write was queued; its outcome comes later from
		// onCharacteristicWrite as EVENT_WRITE_OK or EVENT_WRITE_FAILED.
		boolean sent = mBluetoothGatt != null && mCharacteristic != null
				&& mCharacteristic.setValue(value) && mBluetoothGatt.writeCharacteristic(mCharacteristic);
		if (!sent) sendEvent(EVENT_WRITE_FAILED, null);
		return sent;
	}

	private void sendEvent(int what, byte[] data) {
		// The field is read once into a local because GATT callbacks may run on another thread,
		// and removeEventHandler could null the field between the check and the send.
		Handler handler = mEventHandler;
		if (handler == null) return;
		Message msg = handler.obtainMessage(what);
		if (data != null)
		{
			Bundle bundle = new Bundle();
			// The reader of the message must use this same key to get the bytes back.
			bundle.putByteArray("EXTRA_DATA", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(tag, "connection state " + newState + ", status " + status);
			// No event is sent on connect; EVENT_CONNECTED waits until notifications have been
			// switched on.
			if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) sendEvent(EVENT_DISCONNECTED, null);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
			BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
			BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			// A bad status, a missing service, characteristic or descriptor, or a refused local
			// notification each give one EVENT_NO_SERIAL. In that case mCharacteristic stays null.
			if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null || !gatt.setCharacteristicNotification(characteristic, true))
			{
				sendEvent(EVENT_NO_SERIAL, null);
				return;
			}
			// Stored before the descriptor write finishes, so writePort already works before
			// EVENT_CONNECTED arrives.
			mCharacteristic = characteristic;
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// setCharacteristicNotification only enables local delivery; the device sends
			// notifications only once this client configuration descriptor has been written.
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Other descriptor writes are ignored, so only this one decides between connected and
			// no serial.
			if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid()))
				sendEvent(status == BluetoothGatt.GATT_SUCCESS ? EVENT_CONNECTED : EVENT_NO_SERIAL, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The bytes are cloned because the characteristic's value can change with the next
			// notification while the message still waits in the handler's queue.
			sendEvent(EVENT_DATA, characteristic.getValue().clone());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			sendEvent(status == BluetoothGatt.GATT_SUCCESS ? EVENT_WRITE_OK : EVENT_WRITE_FAILED, null);
		}
	};
}
