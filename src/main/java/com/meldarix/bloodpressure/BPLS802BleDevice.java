/*
 * Reads a monitor that exposes the standard Bluetooth Blood Pressure service. Discovery first
 * enables notifications on the intermediate cuff pressure characteristic, then one second later
 * enables indications on the blood pressure measurement characteristic. Only measurement values
 * are parsed: a flags byte decides which optional fields follow, the readings are truncated to
 * int, and the result goes to the BleManagerCallback. No GATT state is kept between callbacks,
 * because the delayed step takes what it needs from the discovery call.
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

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BPLS802BleDevice {
	private static String TAG = "BPLS802BleDevice";

	private static String strName = "0802A0";
	/**
	 * 0x1810 is the service. 0x2A35 is the measurement characteristic parsed below. 0x2A36 is the
	 * cuff pressure characteristic, which only has notifications enabled.
	 */
	public static final UUID UUID_BLOOD_PRESSURE_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BLOOD_PRESSURE_NOTIFY_CHARACTERISTIC = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BLOOD_PRESSURE_CUFFPRESSURE_CHARACTERISTIC = UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Bound to the Looper of the constructing thread, and the delayed indication setup runs on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	
	public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {

		@Override
		public void onDiscoverDevice(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
	        Log.d(TAG, "onDiscoverDevice " + device.getName() + " RSSI=" + rssi);
		}

		@Override
		public void onReceiveDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptorname, BluetoothDevice device) {

		}

		@Override
		public void onReceiveCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristicname,
				BluetoothDevice device) {
            gatt.readCharacteristic(characteristicname);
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
		public void onDiscoverCharacteristicsForService(final BluetoothGatt bleGatt, BluetoothDevice device,
				final List<BluetoothGattService> gattServices) {
            Log.d(TAG, "onDiscoverCharacteristicsForService ");
            for (BluetoothGattService service : gattServices) {
            	if (UUID_BLOOD_PRESSURE_SERVICE.equals(service.getUuid())) {
					// Cuff pressure notifications are enabled first, and the loop stops at the
					// first matching service.
					BluetoothGattCharacteristic notify_char = service.getCharacteristic(UUID_BLOOD_PRESSURE_CUFFPRESSURE_CHARACTERISTIC);
					if (bleGatt.setCharacteristicNotification(notify_char, true)) {
						Log.d(TAG, "set Notification UUID_BLOOD_PRESSURE_CUFFPRESSURE_CHARACTERISTIC ");
						BluetoothGattDescriptor descriptor = notify_char
								.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
		            	descriptor
		            			.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		            	bleGatt.writeDescriptor(descriptor);
					}
					break; //break for loop;
            	}
		    }
			
			// The second descriptor write is posted 1000 ms later so it is not issued while the
			// first may still be pending, because Android's GATT client handles one request at a
			// time. bleGatt and gattServices are final so the Runnable can capture them.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					for (BluetoothGattService service : gattServices) {
						if (UUID_BLOOD_PRESSURE_SERVICE.equals(service.getUuid())) {
							BluetoothGattCharacteristic notify_char = service
									.getCharacteristic(UUID_BLOOD_PRESSURE_NOTIFY_CHARACTERISTIC);
							if (bleGatt.setCharacteristicNotification(
									notify_char, true)) {
								Log.d(TAG,
										"set Notification UUID_BLOOD_PRESSURE_NOTIFY_CHARACTERISTIC");
								BluetoothGattDescriptor descriptor = notify_char
										.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
								// This descriptor gets ENABLE_INDICATION_VALUE, while the cuff
								// pressure descriptor above gets notifications.
								descriptor
										.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
								bleGatt.writeDescriptor(descriptor);
							}
							break; // break for loop;
						}
					}
				}
			}, 1000);
		}

		@Override
		public void onUpdateValueForCharacteristic(BluetoothGatt gatt,
				BluetoothDevice device,
				BluetoothGattCharacteristic characteristic,
				BleManagerCallback callback) {
            Log.d(TAG, "onUpdateValueForCharacteristic ");
            // Updates from the cuff pressure characteristic fall outside this branch and are only
            // logged.
            if (UUID_BLOOD_PRESSURE_NOTIFY_CHARACTERISTIC
                    .equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                Log.d(TAG, "data.length =" + data.length
                        + " raw data=");
                for (int i = 0; i < data.length; i++) {
                    Log.d(TAG,
                            "," + (data[i]));
                }
                // Offsets after the mean arterial pressure follow the Flags bits for the time
                // stamp, pulse rate, user ID and status fields.
                if (data != null) {
					int Flags = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					// Each SFLOAT takes 2 bytes, so systolic, diastolic and mean arterial pressure
					// sit at offsets 1, 3 and 5. Optional fields therefore start at offset 7.
					float Systolic = characteristic.getFloatValue(
							BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
					float Diastolic = characteristic.getFloatValue(
							BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
					float MeanArterialPressure = characteristic.getFloatValue(
							BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
					Calendar calendar = Calendar.getInstance();
					int offset = 7;
					// Worked offsets for flags 0x16: the time stamp fills bytes 7–13 and offset
					// becomes 14. Pulse is read at 14 and offset becomes 16. Bit 0x08 is clear,
					// and the user byte is read at 17.
					if ((Flags & 0x02) != 0) {
						int timeRecorded_Year = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT16, offset);
						int timeRecorded_Month = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
						int timeRecorded_Day = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, offset + 3);
						int timeRecorded_Hours = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4);
						int timeRecorded_Minutes = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5);
						int timeRecorded_Seconds = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, offset + 6);
						calendar.set(Calendar.YEAR, timeRecorded_Year);
						calendar.set(Calendar.MONTH, timeRecorded_Month);
						calendar.set(Calendar.DAY_OF_MONTH, timeRecorded_Day);
						calendar.set(Calendar.HOUR_OF_DAY, timeRecorded_Hours);
						calendar.set(Calendar.MINUTE, timeRecorded_Minutes);
						calendar.set(Calendar.SECOND, timeRecorded_Seconds);
						offset += 7;
					}
					// Pulse stays 0 when bit 0x04 is clear, so a zero pulse can mean the field was
					// absent.
					float Pulse = 0;
					if ((Flags & 0x04) != 0) {
						Pulse = characteristic.getFloatValue(
								BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
						offset += 2;
					}
					if ((Flags & 0x08) != 0) {
						// Bit 0x08 moves past one byte without reading it.
						offset += 1;
					}

					int userId = 0;
					if ((Flags & 0x10) != 0) {
						userId = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, offset + 1);
					}

					int isHighness = 0;

					// Only bit 2 (value 4) of the second status byte matters. Any other bits there leave
					// isHighness at 0.
					if ((userId & 0xff & 4) > 0) {
						isHighness = 1;
					}
					Log.d(TAG,
							"value = " + String.valueOf(Systolic) + ", "
									+ String.valueOf(Diastolic) + ", "
									+ String.valueOf(Pulse));
					callback.doReceiveLogMessage("value = " + String.valueOf(Systolic) + ", "
							+ String.valueOf(Diastolic) + ", "
							+ String.valueOf(Pulse));
					// The casts truncate toward zero, so 120.7 becomes 120, and an SFLOAT NaN
					// becomes 0.
					BloodPressureData mBloodPressureData = new BloodPressureData(
							(int)Systolic, (int)Diastolic, (int)Pulse, isHighness);
					callback.doReceiveBloodPressureMeasurementData(device, mBloodPressureData);
                }
            }
		}

	};

    public BleDevice bleDevice = new BleDevice(strName,
            UUID_BLOOD_PRESSURE_SERVICE.toString(), mBleDeviceCallback);

}
