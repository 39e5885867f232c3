/*
 * Handles a second monitor model whose notify and write constants hold the same UUID, so one
 * characteristic serves both roles. Service discovery stores the GATT handle and service list in
 * fields and enables notifications. Each notification carries a command byte at index 2. For
 * commands 41, 200 and 120 the code writes a five-byte reply, and for 41 and 200 it also reports a
 * reading to the BleManagerCallback. startMeasure and stopMeasure send fixed eight-byte commands
 * and need discovery to have run first.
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

import java.util.List;
import java.util.UUID;

public class BP822BleDevice {

	private static String TAG = "BP822BleDevice";

	private static String strName = "GSH-BP822";
	private static final UUID UUID_BLOOD_PRESSURE_BP822_SERVICE = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BLOOD_PRESSURE_BP822_NOTIFY_CHARACTERISTIC = UUID
			.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BLOOD_PRESSURE_BP822_WRITE_CHARACTERISTIC = UUID
			.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    /**
     * This field is set only in onDiscoverCharacteristicsForService. startMeasure and stopMeasure
     * iterate it directly, so calling them before discovery throws NullPointerException.
     */
    private List<BluetoothGattService> bleGattService;

    /**
     * The measure commands use this field. Inside onUpdateValueForCharacteristic, a parameter with
     * the same name hides it.
     */
    private BluetoothGatt gatt;
    
	/**
	 * Bound to the Looper of the thread that creates the object, so that thread must have one.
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
		public void onDiscoverCharacteristicsForService(BluetoothGatt bleGatt,
				BluetoothDevice device, List<BluetoothGattService> gattServices) {
			Log.d(TAG, "onDiscoverCharacteristicsForService ");
			// Both fields are stored before the search, so they are set even when the service is
			// absent. In that case the measure commands find no match and write nothing.
			bleGattService = gattServices;
			gatt = bleGatt;
			for (BluetoothGattService service : gattServices) {
				if (UUID_BLOOD_PRESSURE_BP822_SERVICE.equals(service
						.getUuid())) {
					BluetoothGattCharacteristic notify_char = service.getCharacteristic(UUID_BLOOD_PRESSURE_BP822_NOTIFY_CHARACTERISTIC);
					// The CCCD descriptor is written only when setting the local notification flag
					// succeeded.
					if (bleGatt.setCharacteristicNotification(notify_char, true)) {
						Log.d(TAG, "setCharacteristicNotification ");
						BluetoothGattDescriptor descriptor = notify_char
								.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
		            	descriptor
		            			.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		            	bleGatt.writeDescriptor(descriptor);
					}
					break; //break for loop;
				}
			}
		}

		@Override
		public void onUpdateValueForCharacteristic(BluetoothGatt gatt,
				BluetoothDevice device,
				BluetoothGattCharacteristic characteristic,
				BleManagerCallback callback) {
			Log.d(TAG, "onUpdateValueForCharacteristic ");
			if (UUID_BLOOD_PRESSURE_BP822_NOTIFY_CHARACTERISTIC
					.equals(characteristic.getUuid())) {
				byte[] data = characteristic.getValue();
				// A null or empty value is ignored. Any other length is read by index below
				// without further checks.
				if (data != null && data.length > 0) {
					Log.d(TAG, "data.length =" + data.length
							+ " raw data=");
					for (int i = 0; i < data.length; i++) {
						Log.d(TAG,
								"," + (data[i]));
					}

					// getIntValue returns null when the offset is past the end, and unboxing that
					// null throws. So a notification shorter than 3 bytes fails here, and the
					// 41/200 branch needs at least 9 bytes.
					int cmd = characteristic
							.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
					
					byte[] ack = new byte[5];
					
					if (cmd == 41 || cmd == 200) {
						// bit flags marking values above 255
						int flags = characteristic
								.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
						
						int SYS = characteristic
								.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
						int DIA = characteristic
								.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
						int PUL = characteristic
								.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
						// Bit 0 adds 256 to systolic, bit 1 to diastolic and bit 3 to pulse; bit 2
						// is not read. For example, flags 0x01 with byte 5 = 20 give systolic 276.
						if ((flags & 1) != 0) {
							SYS = SYS + 256;
						}
						if ((flags & 2) != 0) {
							DIA = DIA + 256;
						}
						if ((flags & 8) != 0) {
							PUL = PUL + 256;
						}
						
						// Each reply repeats the command in byte 3 (0x29 = 41, 0xC8 = 200). Its
						// last byte equals bytes 1 to 3 added together, for example 0x03 + 0x03 +
						// 0x29 = 0x2F.
						if (cmd == 41) {
							ack[0] = (byte)0xAA;
							ack[1] = (byte)0x03;
							ack[2] = (byte)0x03;
							ack[3] = (byte)0x29;
							ack[4] = (byte)0x2f;
						} else if (cmd == 200) {
							ack[0] = (byte)0xAA;
							ack[1] = (byte)0x03;
							ack[2] = (byte)0x03;
							ack[3] = (byte)0xC8;
							ack[4] = (byte)0xCE;
						}
						
						// The reply is written before the reading is reported. Here gatt is the
						// callback parameter, not the stored field.
						writeCommand(gatt, ack);

						callback.doReceiveLogMessage(SYS + "," + DIA + "," + PUL);
						BloodPressureData mBloodPressureData = new BloodPressureData(SYS, DIA, PUL, 0);
						callback.doReceiveBloodPressureMeasurementData(device, mBloodPressureData);
					}
					
					// Command 120 gets only a reply, following the same pattern: 0x03 + 0x03 +
					// 0x78 = 0x7E. The value 120 also appears at index 2 of the start and stop
					// commands.
					if (cmd == 120) {
						ack = new byte[5];
						ack[0] = (byte)0xAA;
						ack[1] = (byte)0x03;
						ack[2] = (byte)0x03;
						ack[3] = (byte)0x78;
						ack[4] = (byte)0x7E;
						writeCommand(gatt, ack);
					}
				}

			}
		}

	};

    public BleDevice bleDevice = new BleDevice(strName,
            UUID_BLOOD_PRESSURE_BP822_SERVICE.toString(), mBleDeviceCallback);
    
    public void stopMeasure() {
        // There is no break after a match, so every service carrying this UUID receives the
        // command.
        for (BluetoothGattService service : bleGattService) {
        	if (UUID_BLOOD_PRESSURE_BP822_SERVICE.equals(service.getUuid())) {
				// This command differs from the start command only in byte 3 (0x08) and the last
				// byte. The last byte again equals the sum of bytes 1 to 6: 6 + 120 + 8 = 134 =
				// 0x86.
				byte[] data = {(byte)0xaa, 0x06, 120, 0x08, 0, 0, 0, (byte)0x86};
				
		        BluetoothGattCharacteristic char_str = service
		                .getCharacteristic(UUID_BLOOD_PRESSURE_BP822_WRITE_CHARACTERISTIC);
				char_str.setValue(data);
			    gatt.writeCharacteristic(char_str);
		        Log.d(TAG, "writeCommand startMeasure" + data);
        	}
        }

    }
    
    public void startMeasure() {
        for (BluetoothGattService service : bleGattService) {
        	if (UUID_BLOOD_PRESSURE_BP822_SERVICE.equals(service.getUuid())) {
				// Bytes 1 to 6 add up to 6 + 120 = 126 = 0x7E, which matches the last byte.
				byte[] data = {(byte)0xaa, 0x06, 120, 0, 0, 0, 0, 0x7e};
				
		        BluetoothGattCharacteristic char_str = service
		                .getCharacteristic(UUID_BLOOD_PRESSURE_BP822_WRITE_CHARACTERISTIC);
				char_str.setValue(data);
			    gatt.writeCharacteristic(char_str);
		        Log.d(TAG, "writeCommand startMeasure" + data);
        	}
        }

    }
    
    private void writeCommand(BluetoothGatt bleGatt, byte[] data) {
        // The service is looked up from the live handle instead of the stored list, and the loop
        // stops at the first match.
        for (BluetoothGattService service : bleGatt.getServices()) {
        	if (UUID_BLOOD_PRESSURE_BP822_SERVICE.equals(service.getUuid())) {
		        BluetoothGattCharacteristic char_str = service
		                .getCharacteristic(UUID_BLOOD_PRESSURE_BP822_WRITE_CHARACTERISTIC);
				char_str.setValue(data);
			    bleGatt.writeCharacteristic(char_str);
		        Log.d(TAG, "writeCommand " + data);
				break;
        	}
        }

    }

}
