/*
 * Drives one blood pressure monitor model over GATT. When service discovery finds its service, it
 * reads the device clock, writes back a time three minutes earlier, and one second later turns on
 * indications on the data characteristic. Each indication is parsed into readings and passed to
 * the BleManagerCallback. The GATT handle and service found at discovery are kept in fields, and
 * writeFilterTime and enableIndicate depend on them, so both work only after discovery has matched
 * the service. The public bleDevice bundles the name, service UUID and callback for the caller.
 */
package com.meldarix.bloodpressure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodPressureData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AVE2000 {
	private static String TAG = "AVE2000";

	private static String strName = "AVE-2000";
	private static final UUID UUID_GSH_AVE2000_SERVICE = UUID
			.fromString("2E514660-30F4-11E5-9320-0002A5D5C51B");
	private static final UUID UUID_GSH_AVE2000_DATA_INDICATE_CHARACTERISTIC = UUID
			.fromString("49A66D80-30F6-11E5-8BA8-0002A5D5C51B");
	private static final UUID UUID_GSH_AVE2000_CURRENT_TIME_CHARACTERISTIC = UUID
			.fromString("6E817700-30F4-11E5-9EEC-0002A5D5C51B");
	private static final UUID UUID_GSH_AVE2000_FILTER_TIME_CHARACTERISTIC = UUID
			.fromString("CCC9B940-E6A6-11E5-9EFD-0002A5D5C51B");

	private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Both fields stay null until onDiscoverCharacteristicsForService finds the service. The
	 * filter-time write and the indication setup use them without checking for null.
	 */
	private BluetoothGattService gattService;
	private BluetoothGatt bleGatt;

	private void setBleGatt(BluetoothGatt gatt) {
		this.bleGatt = gatt;
	}

	private void setGattService(BluetoothGattService gattService) {
		this.gattService = gattService;
	}

	/**
	 * The no-argument constructor binds this Handler to the Looper of the thread that builds the
	 * object. That thread must have a Looper, and the delayed indication setup runs on it.
	 */
	private Handler mHandler = new Handler();

	private BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {

		@Override
		public void onDiscoverDevice(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			Log.d(TAG, "onDiscoverDevice " + device.getName() + " RSSI=" + rssi);
		}

		@Override
		public void onReceiveDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, BluetoothDevice device) {

		}

		@Override
		public void onReceiveCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				BluetoothDevice device) {
			// After each characteristic-write callback, the same characteristic is read back, and
			// that includes the filter-time write.
			gatt.readCharacteristic(characteristic);
		}

		@Override
		public void onConnectDevice(BluetoothDevice device) {
			Log.d(TAG, "onConnectDevice ");
		}

		@Override
		public void onDisconnectDevice(BluetoothDevice device) {
			Log.d(TAG, "onDisconnectDevice ");
		}

		@Override
		public void onDiscoverCharacteristicsForService(BluetoothGatt bleGatt,
				BluetoothDevice device, List<BluetoothGattService> gattServices) {
			Log.d(TAG, "onDiscoverCharacteristicsForService ");
			for (BluetoothGattService service : gattServices) {
				if (UUID_GSH_AVE2000_SERVICE.equals(service.getUuid())) {
					// Reading the device clock starts the setup chain. A value for this
					// characteristic is handled in the current-time branch of
					// onUpdateValueForCharacteristic.
					bleGatt.readCharacteristic(service
							.getCharacteristic(UUID_GSH_AVE2000_CURRENT_TIME_CHARACTERISTIC));
					
					setBleGatt(bleGatt);
					setGattService(service);

					// Only the first matching service is used. If no service matches, both fields
					// stay null and no further setup follows.
					break; // break loop
				}
			}
		}

		@Override
		public void onUpdateValueForCharacteristic(BluetoothGatt gatt,
				BluetoothDevice device,
				BluetoothGattCharacteristic characteristic,
				BleManagerCallback callback) {
			Log.d(TAG, "onUpdateValueForCharacteristic ");
			if (UUID_GSH_AVE2000_CURRENT_TIME_CHARACTERISTIC
					.equals(characteristic.getUuid())) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				byte[] data = characteristic.getValue();
				Log.d(TAG, "data.length =" + data.length
						+ " raw data=");
				for (int i = 0; i < data.length; i++) {
					Log.d(TAG,
							"," + (data[i]));
				}
				// Bytes 0–1 hold the year, low byte first. Bytes 2–6 hold month, day, hour, minute
				// and second. For example, byte 0 = 0x10 and byte 1 = 0x08 give 8*256 + 16 = 2064.
				// The month is read as 1-based, which matches the MM pattern below. The value
				// needs at least 7 bytes.
				String date = String.valueOf((data[1] << 8)
						+ (data[0] & 0xff))
						+ "-"
						+ String.valueOf(data[2])
						+ "-"
						+ String.valueOf(data[3])
						+ " "
						+ String.valueOf(data[4])
						+ ":"
						+ String.valueOf(data[5])
						+ ":"
						+ String.valueOf(data[6]);
				Log.i(TAG, "currentTime = " + date);
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				try {
					// If the string does not fit the pattern, a ParseException is thrown, and both
					// the filter-time write and the indication setup are skipped.
					Date old = formatter.parse(date);
					// filter time is three minutes before the device's current time
					old.setTime(old.getTime() - 1000 * (60 * 3));

					// Subtracting 180000 ms lets the fields roll over: 10:02:30 becomes 09:59:30.
					// Just after midnight, the day (and the month or year) also goes back.
					Calendar cal = Calendar.getInstance();
					cal.setTime(old);
					int year = cal.get(Calendar.YEAR);

					// The layout mirrors the one that was read: year low byte first, then MONTH +
					// 1, because Calendar months start at 0 while the device month came from a
					// 1-based field.
					byte[] data_time = { (byte) (year & 0xff),
							(byte) ((year >> 8) & 0xff),
							(byte) (cal.get(Calendar.MONTH) + 1),
							(byte) (cal.get(Calendar.DAY_OF_MONTH)),
							(byte) (cal.get(Calendar.HOUR_OF_DAY)),
							(byte) (cal.get(Calendar.MINUTE)),
							(byte) (cal.get(Calendar.SECOND)), };
					Log.i(TAG, "data.length =" + data_time.length
							+ " raw data=");
					for (int i = 0; i < data_time.length; i++) {
						Log.i(TAG,
								"," + (data_time[i]));
					}

					// The filter time is written before indications are enabled. enableIndicate
					// delays its descriptor write by 1000 ms, so the two GATT requests are not
					// issued back to back.
					writeFilterTime(data_time);

					enableIndicate();
				} catch (ParseException e) {
					e.printStackTrace();
				}

			} else if (UUID_GSH_AVE2000_DATA_INDICATE_CHARACTERISTIC
					.equals(characteristic.getUuid())) {
				byte[] data = characteristic.getValue();
				Log.d(TAG, "data.length =" + data.length
						+ " raw data=");
				for (int i = 0; i < data.length; i++) {
					Log.d(TAG,
							"," + (data[i]));
				}

				// These are little-endian fields whose high byte stays signed: bytes 2–3 hold
				// systolic, bytes 4–5 diastolic, and byte 6 pulse (unsigned). For example, bytes
				// 2,3 = 0x78,0x00 give 120. The payload needs at least 15 bytes, or indexing
				// throws ArrayIndexOutOfBoundsException.
				int SYS = ((data[3] << 8) + (data[2] & 0xff));
				int DIA = ((data[5] << 8) + (data[4] & 0xff));
				int PUL = (data[6] & 0xff);

				// Integer division drops the last digit, so a raw 1234 becomes 123.
				int SYS_STD = ((data[8] << 8) + (data[7] & 0xff))
						/ 10;
				int DIA_STD = ((data[10] << 8) + (data[9] & 0xff))
						/ 10;

				// Bytes 11–14 are joined low byte first into a 32-bit int. If byte 14 is 0x80 or
				// more, the result is negative.
				int time = ((data[14] & 0xff) << 24)
						+ ((data[13] & 0xff) << 16) + ((data[12] & 0xff) << 8)
						+ (data[11] & 0xff);
				BloodPressureData mBloodPressureData = new BloodPressureData(
						SYS, DIA, PUL, SYS_STD, DIA_STD, time, true);
				callback.doReceiveLogMessage("value = " + SYS + ", " + DIA + ", "
						+ PUL + ", " + SYS_STD + ", " + DIA_STD + ", " + time);
				callback.doReceiveBloodPressureMeasurementData(device,
						mBloodPressureData);
			}
		}

	};

	public BleDevice bleDevice = new BleDevice(strName,
			UUID_GSH_AVE2000_SERVICE.toString(), mBleDeviceCallback);

	private void enableIndicate() {
		// The Runnable runs 1000 ms later on mHandler's thread and reads gattService and bleGatt
		// as they are at that moment.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				BluetoothGattCharacteristic modeCharacteristic = gattService.getCharacteristic(UUID_GSH_AVE2000_DATA_INDICATE_CHARACTERISTIC);
				// The descriptor is written only if the local notification flag was set. Otherwise
				// nothing is sent to the device.
				if (bleGatt.setCharacteristicNotification(modeCharacteristic, true)) {
					Log.d(TAG, "set Indication UUID_GSH_AVE2000_DATA_INDICATE_CHARACTERISTIC");
					BluetoothGattDescriptor descriptor = modeCharacteristic
							.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
					descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					bleGatt.writeDescriptor(descriptor);
				}
			}
		}, 1000);		
	}

	/**
	 * This needs gattService and bleGatt from discovery. If the service lacks this characteristic,
	 * getCharacteristic returns null and setValue throws.
	 */
	private void writeFilterTime(byte[] data) {
		Log.d(TAG, "writeFilterTime");
		BluetoothGattCharacteristic BPFilterTime_Char = gattService
				.getCharacteristic(UUID_GSH_AVE2000_FILTER_TIME_CHARACTERISTIC);
		BPFilterTime_Char.setValue(data);
		bleGatt.writeCharacteristic(BPFilterTime_Char);
		Log.d(TAG, "write BP Filter Time");
	}
}
