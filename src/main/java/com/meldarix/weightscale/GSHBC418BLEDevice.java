/*
 * Reads a body-composition measurement from a BLE scale and reports it through BleManagerCallback.
 * After service discovery, two delayed tasks run on mHandler: one enables notifications and one
 * sends a read command. Each notification that starts with 0xBB is a numbered packet whose
 * ASCII-digit fields are parsed into instance fields shared across packets. Packet 0x0c derives
 * bone mass and visceral fat, then checks the packet counter. If the round is complete, the scale
 * is sent a clear command, the result is reported and the link is dropped; otherwise the read is
 * sent again. setUserInfo supplies the gender and age used in the visceral-fat formula.
 */
package com.meldarix.weightscale;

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
import com.meldarix.api.WeightScaleData;

import java.util.List;
import java.util.UUID;

/**
 * All measurement fields are instance state that persists between notifications, so one instance
 * follows one measurement round at a time.
 */
public class GSHBC418BLEDevice {
    private static String TAG = "";
    private static String strName = "";
    public static final UUID UUID_WEIGHT_SCALE_SERVICE = UUID.fromString("");
    private static final UUID UUID_BC418_NOTIFY_CHARACTERISTIC =  UUID.fromString("");
    private static final UUID UUID_BC418_WRITE_CHARACTERISTIC =  UUID.fromString("");
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG =  UUID.fromString("");

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, and every
     * delayed command runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Defaults that stay in use until setUserInfo replaces them; dblHeight only appears in the log
     * message.
     */
    private int intAge = 35;
    private int intGender = 1;
    private double dblHeight = 170.0;
    /**
     * Sum of the packet numbers received in the current round; it is reset on connect and before
     * each retried read.
     */
    private int intPacket_counter = 0;

    private int mBody_type = 0;
    private int mGender = 0;
    private float mHeight = 0;
    private float mWeight = 0;
    private float mBody_fat_percentage = 0;
    private float mFat_mass = 0;
    private float mFat_free_mass = 0;
    private float mBody_water_mass = 0;
    private float mBody_impedance = 0;
    private float mBone = 0;
    private float mVF = 0;
    private float mAge = 0;
    private float mBMI = 0;
    private float mBMR = 0;
    public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onDiscoverDevice " + device.getName() + " RSSI=" + rssi);
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onConnectDevice ");
            // Clears any partial sum left from an earlier session so the completeness check starts
            // from zero.
            intPacket_counter = 0;
        }

        @Override
        public void onDisconnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onDisconnectDevice ");
        }

        @Override
        public void onDiscoverCharacteristicsForService(final BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, List<BluetoothGattService> gattServices) {
            Log.d(TAG, "onDiscoverCharacteristicsForService 2");

            // Both delays count from the same moment, so the read command goes out 1300 ms after
            // notifications are enabled, and its reply arrives through the notify characteristic.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run setNotify ");
                    setNotify(bluetoothGatt);
                }
            },300);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cmd_read(bluetoothGatt);
                }
            },1600);
        }

        @Override
        public void onUpdateValueForCharacteristic(final BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, BleManagerCallback bleManagerCallback) {
            Log.d(TAG, "onUpdateValueForCharacteristic ");
            byte[] data = bluetoothGattCharacteristic.getValue();
            UUID uuid = bluetoothGattCharacteristic.getUuid();

            // Both data[0] and data[1] are read below, so values shorter than two bytes are
            // dropped.
            if (null==data || data.length < 2) {
                return;
            }

            // Only the notify characteristic is parsed; updates from any other characteristic are
            // ignored.
            if(UUID_BC418_NOTIFY_CHARACTERISTIC.equals(uuid)) {
                // Only the first byte is hex-formatted for the log.
                String rawData = byte2hex(new byte[]{data[0]});
                Log.d(TAG, "data.length =" + data.length + " raw data=" + rawData);
                if (data[0] == (byte) 0xBB) {
                    // data[1] is the packet number; each handled case adds that number to
                    // intPacket_counter.
                    switch (data[1]) {
                        case 0x01:
                            intPacket_counter += data[1];
                            break;

                        case 0x02:
                            // Index 19 is the highest byte read, so the packet needs 20 bytes; a
                            // short packet is skipped without being counted, which leaves the
                            // round's sum short.
                            if (data.length < 20) {
                                break;
                            }
                            // values are sent as ASCII digits
                            intPacket_counter += data[1];
                            mBody_type = data[3] - 0x30;
                            mGender = data[5] - 0x30;
                            // Five digits, e.g. bytes 0x30 0x30 0x31 0x37 0x30 give 0+0+100+70+0 =
                            // 170.
                            mHeight = (data[7] - 0x30) * 10000 + (data[8] - 0x30) * 1000 + (data[9]-0x30) * 100 + (data[10] - 0x30) * 10 + (data[11] - 0x30);
                            // Byte 16 is skipped; e.g. 0x30 0x37 0x32 in bytes 13-15 and 0x35 in
                            // byte 17 give 0+70+2+0.5 = 72.5.
                            mWeight = (float) ((data[13] - 0x30) * 100.0 + (data[14] - 0x30) * 10.0 + (data[15] - 0x30) + (data[17] - 0x30) * 0.1);
                            // Only the tens digit arrives here; packet 0x03 adds the units and
                            // tenths, e.g. byte 19 '2' gives 20, then '3' and '5' in packet 0x03
                            // make 23.5.
                            mBody_fat_percentage = (data[19] - 0x30) * 10;
                            break;
                            
                        case 0x03:
                            if (data.length < 20) {
                                break;
                            }
                            intPacket_counter += data[1];
                            mBody_fat_percentage += (data[2] - 0x30) + (data[4] - 0x30) * 0.1;
                            mFat_mass = (float) ((data[6] - 0x30) * 100 + (data[7] - 0x30) * 10 + (data[8] - 0x30) + (data[10] - 0x30) * 0.1);
                            mFat_free_mass = (float) ((data[12] - 0x30) * 100 + (data[13] - 0x30) * 10 + (data[14] - 0x30) + (data[16] - 0x30) * 0.1);
                            // The hundreds and tens digits arrive here, and packet 0x04 adds the
                            // units and tenths.
                            mBody_water_mass = (data[18] - 0x30) * 100 + (data[19] - 0x30) * 10;
                            break;

                        case 0x04:
                            if (data.length < 20) {
                                break;
                            }
                            intPacket_counter += data[1];
                            mBody_water_mass += (data[2] - 0x30) + (data[4] - 0x30) * 0.1;
                            mAge = (data[6] - 0x30) * 10 + (data[7] - 0x30);
                            mBMI = (float) ((data[9] - 0x30) * 100 + (data[10] - 0x30) * 10 + (data[11] - 0x30) + (data[13] - 0x30)  * 0.1);
                            // Five-digit value scaled by 0.239 and rounded, e.g. 07000 gives 7000
                            // × 0.239 = 1673.
                            mBMR = (data[15] - 0x30) * 10000 + (data[16] - 0x30) * 1000 + (data[17] - 0x30) * 100 + (data[18] - 0x30) * 10 + (data[19] - 0x30);
                            
                            // BMR
                            long rounded = Math.round(mBMR * 0.239);
                            mBMR = rounded;
                            break;

                        case 0x05:
                            if (data.length < 6) {
                                break;
                            }
                            intPacket_counter += data[1];
                            // Three digits in bytes 3-5, which is why six bytes are enough; packet
                            // 0x0c uses this value as the divisor of the BMI term.
                            mBody_impedance = (data[3] - 0x30) * 100 + (data[4] - 0x30) * 10 + (data[5] - 0x30);
                            break;

                        case 0x06:
                            intPacket_counter += data[1];
                            break;

                        case 0x07:
                            intPacket_counter += data[1];
                            break;

                        case 0x08:
                            intPacket_counter += data[1];
                            break;

                        case 0x09:
                            intPacket_counter += data[1];
                            break;

                        case 0x0a:
                            intPacket_counter += data[1];
                            break;

                        case 0x0b:
                            intPacket_counter += data[1];
                            break;

                        case 0x0c:
                            // The derived values below are computed whether or not the round turns
                            // out to be complete.
                            intPacket_counter += data[1];

                            double leanMass;
                            double mVisfeat;

                            // Lean mass uses mGender from the scale, e.g. gender 1, weight 70 and
                            // fat 20: 66.5 − 13.3 − 0.13 = 53.07, so bone = 0.116 + 0.0525 × 53.07
                            // ≈ 2.90.
                            if (mGender == 1){
                                leanMass = (0.95 * mWeight) - (mWeight * (0.0095 * mBody_fat_percentage)) - 0.13;
                            }else {
                                leanMass = (0.914 * mWeight) + 1.13 - (mWeight * (0.00914 * mBody_fat_percentage));
                            }

                            if (mGender == 1){
                                mBone = (float) (0.116 + (0.0525 * leanMass));
                            }else {
                                mBone = (float) (-1.22 + (0.0944 * leanMass));
                            }

                            // Visceral fat uses intGender and intAge from setUserInfo (or the
                            // defaults 1 and 35), not the gender and age parsed from the scale.
                            if(intGender == 1){
                                mVisfeat = 0.758 * mBMI - 105.877 * mBMI / mBody_impedance + intAge * 0.15 - 9.486;
                            }else{
                                mVisfeat = 0.533 * mBMI - 50.883 * mBMI / mBody_impedance + intAge * 0.05 - 6.819;
                            }

                            // round down to a half step; values below 2 become 1
                            if(mVisfeat >= 2){
                                //视内脏脂肪
                                double dvisfeat = mVisfeat - Math.floor(mVisfeat);
                                // E.g. 7.8 has fraction 0.8 and becomes 7.5, while 7.3 becomes
                                // 7.0.
                                if(dvisfeat >= 0.5)
                                    dvisfeat = Math.floor(mVisfeat) + 0.5;
                                else
                                    dvisfeat = Math.floor(mVisfeat);

                                mVisfeat = dvisfeat;
                            }else{
                                mVisfeat = 1;
                            }

                            mVF = (float) mVisfeat;

                            Log.d(TAG,"mBody_impedance: "+ mBody_impedance + ", mBone: " + mBone);
                            Log.d(TAG,"mBody_fat_percentage: "+ mBody_fat_percentage + "" + mFat_mass);
                            Log.d(TAG,"mFat_free_mass: "+ mFat_free_mass + "" + mVF);
                            Log.d(TAG,"mBody_water_mass: "+ mBody_water_mass + ", mAge: " + mAge);
                            Log.d(TAG,mBMI + "" + mBMR);
                            Log.d(TAG,mWeight + "" + mHeight);
                            Log.d(TAG,"gender: "+ mGender + ", mBody_type: " + mBody_type);

                            // 78 = 1+2+…+12, the sum when each packet type 0x01 to 0x0c is counted
                            // once; the check looks only at the total, not at which packets
                            // arrived.
                            if (intPacket_counter == 78) {
                                cmd_clear(bluetoothGatt);
                                // mFat_mass, mAge and mHeight are parsed but not passed; the
                                // argument order must match the WeightScaleData constructor.
                                WeightScaleData newData = new WeightScaleData(
                                        mBody_fat_percentage,
                                        mWeight,
                                        mBMI,
                                        mFat_free_mass,
                                        mBone,
                                        mBody_water_mass,
                                        mBMR,
                                        mBody_impedance,
                                        mVF);
                                // Gender, age and height in this message come from setUserInfo,
                                // not from the scale.
                                bleManagerCallback.doReceiveLogMessage( "Gender=" + intGender + " Age=" + intAge + " Height=" + dblHeight + " Weight=" + mWeight + "" + mBody_fat_percentage + " Muscle=" + mFat_mass + "" + mBMI + " BasalMetabolism=" + mBMR + " Bone=" + mBone + " BodyWater=" + mBody_water_mass + "" + mVF);

                                bleManagerCallback.doReceiveWeightScaleMeasurementData(bluetoothDevice, newData);

                                // The next connection resets the counter through onConnectDevice.
                                bluetoothGatt.disconnect();
                                Log.d(TAG, "");
                            } else {
                                Log.d(TAG, "");
                                // not all packets arrived, request the data again
                                intPacket_counter = 0;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cmd_read(bluetoothGatt);
                                    }
                                }, 1000);
                            }

                            break;
                    }
                } else if (data[0] == (byte)0x43 && data.length > 2) {
                    if (data[1] == (byte)0x4e) {
                        if (data[2] == (byte)0x34) {
                            bluetoothGatt.disconnect();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceiveCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothDevice bluetoothDevice) {
            Log.d(TAG, "onReceiveCharacteristicWrite ");
        }

        @Override
        public void onReceiveDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, BluetoothDevice bluetoothDevice) {

        }
    };

    /**
     * Field initializers run in textual order, so mBleDeviceCallback is already assigned when it
     * is passed here; moving this line above it would pass null.
     */
    public BleDevice bleDevice = new BleDevice(GSHBC418BLEDevice.strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);

    //读取数据
    private void cmd_read(BluetoothGatt gatt) {
        // cmd_read and cmd_clear differ only in the bytes they hand to writeCommand.
        byte[] datas = { };
        writeCommand(gatt,datas);
    }

    //清除数据
    private void cmd_clear(BluetoothGatt gatt) {
        byte[] datas = { };
        writeCommand(gatt,datas);
    }

    //发送数据
    private void writeCommand(BluetoothGatt gatt, byte[] CMD_Read) {
        // Get the weight scale service from the device
        List<BluetoothGattService> Services = gatt.getServices();
        // The command is written to the first service whose UUID matches; if services are not yet
        // discovered or none match, nothing is written.
        for (BluetoothGattService s : Services) {
            if (UUID_WEIGHT_SCALE_SERVICE.equals(s.getUuid())) {
                BluetoothGattCharacteristic characteristic = s.getCharacteristic(UUID_BC418_WRITE_CHARACTERISTIC);
                characteristic.setValue(CMD_Read);
                gatt.writeCharacteristic(characteristic);
                Log.d(TAG, "writeCommand " + CMD_Read[0]);
                break;
            }
        }
    }

    //开启通知
    private void setNotify(BluetoothGatt gatt) {
        // Two steps are needed: the descriptor write tells the scale to send notifications, and
        // setCharacteristicNotification lets the local stack deliver them to the callback.
        List<BluetoothGattService> Services = gatt.getServices();
        Log.d(TAG, "setNotify: 1");
        for (BluetoothGattService s : Services) {
            Log.d(TAG, "setNotify: 2" + s.getUuid());
            if (UUID_WEIGHT_SCALE_SERVICE.equals(s.getUuid())) {
                Log.d(TAG, "setNotify: 2");
                BluetoothGattCharacteristic characteristic = s.getCharacteristic(UUID_BC418_NOTIFY_CHARACTERISTIC);

                Log.d(TAG, "setCharacteristicNotification ");
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);

                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                gatt.writeDescriptor(clientConfig);

                gatt.setCharacteristicNotification(characteristic, true);

                break;
            }
        }
    }

    /**
     * No range checks; it must be called before packet 0x0c arrives to affect that round's
     * visceral-fat value.
     */
    public void setUserInfo( int intGender, int intAge, double dblHeight ) {

        this.intGender = intGender;
        this.intAge = intAge;
        this.dblHeight = dblHeight;
    }

    /**
     * Takes character pairs, so a trailing odd character is ignored; e.g. "1A" gives 1 << 4 | 10 =
     * 0x1A, and input must use uppercase hex digits.
     */
    public byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (to_Byte(achar[pos]) << 4 | to_Byte(achar[pos + 1]));
        }
        return result;
    }

    public byte to_Byte(char c) {
        // Returns the digit's position in the table, or -1 for any other character.
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }


    public static String byte2hex(byte[] data) {
        String hs = "";
        String stmp = "";
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF stops sign extension, so (byte)0xBB gives "bb" rather than
            // "ffffffbb"; single digits are padded, e.g. 0x0B gives "0b".
            stmp = Integer.toHexString(data[i] & 0xFF);
            if (stmp.length() == 1)
                hs += ("0" + stmp);
            else
                hs += stmp;
        }
        return hs;
    }
}
