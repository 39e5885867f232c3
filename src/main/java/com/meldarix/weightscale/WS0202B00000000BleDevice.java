/*
 * Drives a BLE body-composition scale through the BleDevice wrapper and turns its packets into
 * WeightScaleData. After service discovery, timed posts enable indications on the scale's notify
 * characteristic at 500 ms and write a one-byte command at 1000 ms. Every confirmed write is
 * followed by a read of the written characteristic 500 ms later. Each notify packet is decoded
 * into weight and impedance and, when GoldenBFA is available, into body-composition values using
 * the stored gender, age and height; the results go out as a log line and a data object. A
 * manufacturer name not starting with GSH ends the connection.
 */
package com.meldarix.weightscale;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.elrevik.api.BFA_Data;
import com.elrevik.api.GoldenBFA;
import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.WeightScaleData;

import java.util.List;
import java.util.UUID;

public class WS0202B00000000BleDevice {
    private static String TAG = "WS0202B00000000BleDevice";

    private static String deviceName = "0202B 00000000";
    public static final UUID UUID_WEIGHT_SCALE_SERVICE = UUID.fromString("000078a2-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_WEIGHT_SCALE_NOTIFY_CHARACTERISTIC = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_WEIGHT_SCALE_WRITE_CHARACTERISTIC = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MANUFACTURER_NAME_CHARACTERISTIC = UUID
            .fromString("00002a29-0000-1000-8000-00805f9b34fb");

    /**
     * Created with the constructing thread's Looper, which must exist; all delayed GATT steps run
     * on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Defaults used until setUserInfo is called.
     */
    private int intAge = 35;
    /**
     * 0 selects one set of visceral-fat coefficients, and any other value selects the other.
     */
    private int intGender = 1;
    private double dblHeight = 170.0;

    private void writePassword(BluetoothGatt bleGatt) {
        // Sent to the write characteristic as a single byte.
        byte[] command = new byte[] { 0x2 };

        writeCommand(bleGatt, command);
    }

    private void readManufacturerName(BluetoothGatt bleGatt) {
        // Reads from the first Device Information service found; the result arrives in
        // onUpdateValueForCharacteristic, which checks the name.
        List<BluetoothGattService> lstGaltService = bleGatt.getServices();

        for (BluetoothGattService localGattService : lstGaltService) {
            if (UUID_DEVICE_INFORMATION_SERVICE.equals(localGattService.getUuid())) {

                BluetoothGattCharacteristic localBluetoothGattCharacteristic = localGattService
                        .getCharacteristic(UUID_MANUFACTURER_NAME_CHARACTERISTIC);
                bleGatt.readCharacteristic(localBluetoothGattCharacteristic);
                break;
            }
        }
    }

    private void writeCommand(BluetoothGatt bleGatt, byte[] command) {
        // Writes only to the first scale service found; if there is none, nothing is written.
        List<BluetoothGattService> lstGaltService = bleGatt.getServices();

        for (BluetoothGattService localGattService : lstGaltService) {
            if (UUID_WEIGHT_SCALE_SERVICE.equals(localGattService.getUuid())) {
                BluetoothGattCharacteristic localBluetoothGattCharacteristic = localGattService
                        .getCharacteristic(UUID_WEIGHT_SCALE_WRITE_CHARACTERISTIC);

                localBluetoothGattCharacteristic.setValue(command);
                // Uses the characteristic's current write type; confirmation comes back through
                // onReceiveCharacteristicWrite.
                bleGatt.writeCharacteristic(localBluetoothGattCharacteristic);

                Log.d(TAG, "writeCommand " + command);
                break;
            }
        }
    }

    private void setNotify(BluetoothGatt bleGatt) {
        List<BluetoothGattService> lstGaltService = bleGatt.getServices();

        for (BluetoothGattService localGattService : lstGaltService) {
            if (UUID_WEIGHT_SCALE_SERVICE.equals(localGattService.getUuid())) {
                BluetoothGattCharacteristic localBluetoothGattCharacteristic = localGattService
                        .getCharacteristic(UUID_WEIGHT_SCALE_NOTIFY_CHARACTERISTIC);

                // Android needs both steps: the local enable routes incoming values to the
                // callback, and the CCCD descriptor write tells the scale to send updates. The
                // descriptor is written only when the local enable succeeds.
                boolean bCharNotification = bleGatt.setCharacteristicNotification(localBluetoothGattCharacteristic,
                        true);

                if (bCharNotification) {
                    Log.d(TAG, "setCharacteristicNotification ");

                    BluetoothGattDescriptor descriptor = localBluetoothGattCharacteristic
                            .getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                    // Requests indications, not notifications.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    bleGatt.writeDescriptor(descriptor);
                }
                break;
            }
        }
    }

    /**
     * Affects only packets decoded after the call; values are used as given, without range checks.
     */
    public void setUserInfo(int gender, int age, double height) {
        intGender = gender;
        intAge = age;
        dblHeight = height;

    }

    public BleDevice bleDevice = null;

    /**
     * Callbacks BleDevice invokes for this scale; only discovery, write confirmation and value
     * updates do work here.
     */
    public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
        public void onConnectDevice(BluetoothDevice localBluetoothDevice) {
            Log.d(TAG, "onConnectDevice ");
        }

        public void onDisconnectDevice(BluetoothDevice localBluetoothDevice) {
            Log.d(TAG, "onDisconnectDevice ");
        }

        public void onDiscoverCharacteristicsForService(final BluetoothGatt bleGatt,
                BluetoothDevice localBluetoothDevice, List<BluetoothGattService> paramList) {
            Log.d(TAG, "onDiscoverCharacteristicsForService 2");

            // The 500 ms gap keeps the descriptor write and the command write from overlapping,
            // since Android's GATT client runs one operation at a time.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNotify(bleGatt);
                }
            }, 500);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writePassword(bleGatt);
                }
            }, 1000);

        }

        public void onDiscoverDevice(BluetoothDevice localBluetoothDevice, int paramInt, byte[] paramArrayOfByte) {
        }

        public void onReceiveCharacteristicWrite(BluetoothGatt bleGatt,
                BluetoothGattCharacteristic localBluetoothGattCharacteristic, BluetoothDevice localBluetoothDevice) {
            Log.i(TAG, "onReceiveCharacteristicWrite");

            // Final copies so the delayed Runnable can use them.
            final BluetoothGatt gatt = bleGatt;
            final BluetoothGattCharacteristic characteristic = localBluetoothGattCharacteristic;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatt.readCharacteristic(characteristic);
                }
            }, 500);

        }

        public void onReceiveDescriptorWrite(BluetoothGatt bleGatt, BluetoothGattDescriptor localBluetoothGattDescriptor,
                BluetoothDevice localBluetoothDevice) {
        }

        public void onUpdateValueForCharacteristic(BluetoothGatt bleGatt, BluetoothDevice localBluetoothDevice,
                BluetoothGattCharacteristic dd, com.meldarix.api.BleManagerCallback cccc) {
            Log.d(TAG, "onUpdateValueForCharacteristic ");

            // Notify packets need at least 17 bytes, because indexes 1 to 16 are read; a shorter
            // or empty packet throws from this callback.
            if (UUID_WEIGHT_SCALE_NOTIFY_CHARACTERISTIC.equals(dd.getUuid())) {

                byte[] data = dd.getValue();

                if (data != null) {
                    Log.d(TAG, "data.length =" + data.length + " raw data=");
                    for (int i = 0; i < data.length; i++) {
                        Log.d(TAG, "," + data[i]);
                    }

                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    // %02X formats a negative byte as its unsigned value, so every token parses
                    // back into 0 to 255; for example, byte -1 becomes "FF" and then 255.
                    for (byte byteChar : data) {
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }

                    String[] strByteData = stringBuilder.toString().split(" ");

                    // 24-bit little-endian raw value, scaled by 10^-(256 - exponent byte)
                    int intRawWeightLL = Integer.valueOf(strByteData[1], 16);
                    int intRawWeightHL = Integer.valueOf(strByteData[2], 16);
                    int intRawReducent = Integer.valueOf(strByteData[3], 16);
                    int intRawReducentPOW = Integer.valueOf(strByteData[4], 16);

                    // Example: bytes 1 to 4 of 0x10, 0x27, 0x00, 0xFE give 16 + 39 * 256 = 10000,
                    // divided by 10^(256 - 254) = 100, so 100.0.
                    double dblWeight = (intRawWeightLL + (intRawWeightHL * 256)
                            + (intRawReducent * (Math.pow((double) 2, (double) 16))))
                            / (Math.pow((double) 10, (double) (256 - intRawReducentPOW)));

                    int intRawResistanceLL = Integer.valueOf(strByteData[13], 16);
                    int intRawResistanceHL = Integer.valueOf(strByteData[14], 16);
                    int intRawResistanceHLL = Integer.valueOf(strByteData[15], 16);
                    int intRawResistancePOW = Integer.valueOf(strByteData[16], 16);
                    // Bytes 13 to 16 use the same encoding as the weight.
                    double dblResistance = (intRawResistanceLL + (intRawResistanceHL * 256)
                            + (intRawResistanceHLL * (Math.pow((double) 2, (double) 16))))
                            / (Math.pow((double) 10, (double) (256 - intRawResistancePOW)));

                    // Truncated to an int; zero or less skips every body-composition value except
                    // BMI.
                    int intRawResistance = (int) dblResistance;

                    double dblBodyFat = 0;
                    double dblBMI = 0f;
                    double dblMuscleWeight = 0f;
                    double dblBasalMetabolism = 0f;
                    double dblBone = 0;
                    double dblBodyWaterRatio = 0;

                    double dblVisceralFat = 0f;

                    // If no GoldenBFA instance is available, everything except weight and
                    // resistance stays 0.
                    GoldenBFA goldenBFA = GoldenBFA.getInstance();

                    if (goldenBFA != null) {

                        // The whole packet is passed as unsigned values, together with the stored
                        // height, age and gender.
                        int[] intRawData = new int[strByteData.length];
                        for (int i = 0; i < strByteData.length; i++) {
                            intRawData[i] = Integer.valueOf(strByteData[i], 16);
                        }

                        BFA_Data bfa_Data = goldenBFA.GetBFA(intRawData, dblHeight, intAge, intGender);

                        // BMI is taken from the result even when resistance is 0.
                        dblBMI = bfa_Data.getBMI();

                        if (intRawResistance > 0) {
                            dblBodyFat = bfa_Data.getPBF();
                            // Negative fat percentages are clamped to 0.
                            if (dblBodyFat < 0)
                                dblBodyFat = 0f;

                            dblMuscleWeight = bfa_Data.getMuscleWeight();

                            dblBasalMetabolism = bfa_Data.getBasalMetabolism();

                            dblBone = bfa_Data.getBone();

                            dblBodyWaterRatio = bfa_Data.getBodyWaterRatio();

                            // Visceral fat estimate, coefficients depend on gender
                            if (intGender == 0) {
                                // Example for gender 1, BMI 22, resistance 500, age 35: 11.726 -
                                // 2.239 + 1.75 - 6.819 = 4.418.
                                dblVisceralFat = (0.758 * dblBMI) - (105.877 * dblBMI / intRawResistance)
                                        + (0.15 * intAge) - 9.486;
                            } else {
                                dblVisceralFat = (0.533 * dblBMI) - (50.883 * dblBMI / intRawResistance)
                                        + (0.05 * intAge) - 6.819;
                            }

                            // Results of 2 or more are rounded down to a whole or half step, so
                            // 4.418 becomes 4.0 and 4.7 becomes 4.5; anything lower is reported as
                            // 1.0.
                            if (dblVisceralFat >= 2) {
                                // Round to 0 or 0.5
                                if (dblVisceralFat - Math.floor(dblVisceralFat) >= 0.5)
                                    dblVisceralFat = Math.floor(dblVisceralFat) + 0.5;
                                else
                                    dblVisceralFat = Math.floor(dblVisceralFat);
                            } else {
                                dblVisceralFat = 1.0;
                            }
                        }

                    }

                    WeightScaleData weightData = new WeightScaleData(dblBodyFat, dblWeight, dblBMI, dblMuscleWeight,
                            dblBone, dblBodyWaterRatio, dblBasalMetabolism, intRawResistance, dblVisceralFat);

                    String sMsg = "Gender=" + intGender + " Age=" + intAge + " Height=" + dblHeight + " Weight="
                            + dblWeight + " R=" + intRawResistance + " PBF=" + dblBodyFat + " Muscle="
                            + dblMuscleWeight + " BMI=" + dblBMI + " BasalMetabolism=" + dblBasalMetabolism + " Bone="
                            + dblBone + " BodyWater=" + dblBodyWaterRatio + " VF=" + dblVisceralFat;
                    // The log line goes out before the measurement, both through cccc, the
                    // callback passed in with the value update.
                    cccc.doReceiveLogMessage(sMsg);

                    cccc.doReceiveWeightScaleMeasurementData(localBluetoothDevice, weightData);
                }
            } else if (UUID_MANUFACTURER_NAME_CHARACTERISTIC.equals(dd.getUuid())) {
                byte[] rawdata = dd.getValue();

                if (rawdata != null && rawdata.length > 0) {
                    // Decoded with the platform default charset.
                    Log.i(TAG, "MANUFACTURER_NAME_CHARACTERISTIC:" + new String(rawdata));
                    // Any name not starting with GSH disconnects; a null or empty value is
                    // ignored.
                    if (!(new String(rawdata).startsWith("GSH"))) {
                        bleGatt.disconnect();
                    }
                }
            }

        }

    };

    public WS0202B00000000BleDevice() {
        // Registers the device name, the scale service UUID and the callback with a new BleDevice.
        bleDevice = new BleDevice(deviceName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);
    }
}
