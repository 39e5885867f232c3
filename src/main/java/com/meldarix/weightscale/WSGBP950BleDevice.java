/*
 * Drives a Bluetooth LE body-composition scale through a BleDevice built from the callback object
 * below. After service discovery it enables indications on three characteristics, spaced on a
 * Handler, and then writes the current time. A user-info packet is compared with the locally held
 * gender, age and height, and the code answers with either that profile or a one-byte command.
 * Measurement packets decode weight and BMI, and append packets decode body composition and report
 * it to the manager callback. Decoded values are kept in instance fields, so an append packet
 * reuses the weight, BMI and impedance left by the measurement packet before it.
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
 * Each instance holds one user's profile and the most recent decoded readings, and exposes them
 * through the public bleDevice field.
 */
public class WSGBP950BleDevice {

    private static String TAG = "WSGBP950BleDevice";


    /**
     * Device name passed to the BleDevice constructor together with the service UUID string.
     */
    private static String strName = "G-950";

    /**
     * The service matched in writeCommand and setNotify; its string form is also given to
     * BleDevice.
     */
    private static final UUID UUID_WEIGHT_SCALE_SERVICE = UUID.fromString("000078f2-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_WEIGHT_SCALE_DOWNLOAD_INF_CHARACTERISTIC = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WEIGHT_SCALE_UPLOAD_INF_NOTIFY_CHARACTERISTIC = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WEIGHT_SCALE_MEASURE_CHARACTERISTIC = UUID.fromString("00008a24-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WEIGHT_SCALE_APPEND_MEASURE_CHARACTERISTIC = UUID.fromString("00008a22-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WEIGHT_SCALE_FEATURE_CHARACTERISTIC = UUID.fromString("00008a20-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it is what makes the remote
     * side start sending indications.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object and
     * throws if that thread has none; all delayed GATT steps run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Overwritten by every packet that carries a user id byte, and echoed back to the scale as the
     * third byte of the profile command.
     */
    private int intUserId;

    /**
     * These defaults apply until the public setUserInfo replaces them; gender 0 goes on the wire
     * as 1 and any other value as 2, and height is in centimetres (BMI divides it by 100).
     */
    private int intUserAge = 35;
    private int intUserGender = 1;
    private double dblUserHeight = 170;

    /**
     * Shared between packets: the measurement branch sets weight, BMI and impedance, and the
     * append branch reads them for its derived values, so append data is only meaningful after a
     * measurement packet.
     */
    private double dblWeight;
    private double dblBMI;
    private double dblImpedance;
    private double dblVF; //=dblVisceralFatLevel
    private double dblMuscleMassRatio;
    private double dblBodyFatRatio;
    private double dblBodyWaterRatio;
    private int intBasalMetabolism;
    private double dblBone;
    /**
     * Set by the user-info branch; when it is true the measurement branch reports a weight-only
     * record.
     */
    boolean blnWeightOnly;


    public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {

        @Override
        public void onDiscoverDevice(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onDiscoverDevice " + bleDevice.getName() + " RSSI=" + rssi);
        }

        @Override
        public void onConnectDevice(BluetoothDevice bleDevice) {
            Log.d(TAG, "onConnectDevice ");
        }

        @Override
        public void onDisconnectDevice(BluetoothDevice bleDevice) {
            Log.d(TAG, "onDisconnectDevice ");
        }

        // Operations are spaced by time rather than chained on completion
        // (onReceiveDescriptorWrite is empty), because BluetoothGatt accepts one outstanding
        // operation and returns false for a second writeDescriptor issued too soon.
        @Override
        public void onDiscoverCharacteristicsForService(final BluetoothGatt bleGatt, BluetoothDevice bleDevice, List<BluetoothGattService> gattServices) {
            Log.d(TAG, "onDiscoverCharacteristicsForService ");

            setNotify(bleGatt, UUID_WEIGHT_SCALE_UPLOAD_INF_NOTIFY_CHARACTERISTIC);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 300 ms after the first descriptor write and 300 ms before the next one.
                    setNotify(bleGatt, UUID_WEIGHT_SCALE_MEASURE_CHARACTERISTIC);
                }
            }, 300);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNotify(bleGatt, UUID_WEIGHT_SCALE_APPEND_MEASURE_CHARACTERISTIC);
                }
            }, 300*2);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The time write is issued at 1000 ms, after all three descriptor writes have
                    // had time to finish.
                    setUTC(bleGatt);
                }
            }, 1000);


        }
        @Override
        public void onUpdateValueForCharacteristic(BluetoothGatt bleGatt, BluetoothDevice bleDevice, BluetoothGattCharacteristic Characteristic, BleManagerCallback mCallback) {
            Log.d(TAG, "onUpdateValueForCharacteristic " + Characteristic.getUuid());

            if (UUID_WEIGHT_SCALE_UPLOAD_INF_NOTIFY_CHARACTERISTIC.equals(Characteristic.getUuid())) {
                byte[] data = Characteristic.getValue();

                if (data != null) {
                    Log.d(TAG, "UUID_WEIGHT_SCALE_UPLOAD_INF_NOTIFY_CHARACTERISTIC data.length =" + data.length + " raw data=");
                    for(int i=0;i<data.length;i++) {
                        Log.d(TAG, "," + data[i]);
                    }

                    // Only packets whose first byte is 0xC0 are parsed; any other flag value
                    // leaves state untouched.
                    int flag = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    if(flag == 0xC0) {
                        intUserId = 0;
                        // Each Mask bit marks an optional field, and intOffset moves past each
                        // field that is present, so these checks must stay in the same order as
                        // the fields in the packet.
                        int Mask = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        intUserId = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                        int intOffset = 3;
                        int intGender = 0;
                        if ((Mask & 0x01) != 0){
                            intGender = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                            intOffset = intOffset + 1;
                        }

                        int intAge = 0;
                        if ((Mask & 0x02) != 0){
                            intAge = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                            intOffset = intOffset + 1;
                        }

                        double dblHeight = 0;
                        if ((Mask & 0x04) != 0){
                            int H1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                            int H2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1);
                            // Height is a 12-bit value in tenths: the low byte plus the low nibble
                            // of the next byte. For example, H1=0xA4 and H2=0x06 give
                            // 164+1536=1700, which becomes 170. Both operands are int, so 1705
                            // would also give 170.0.
                            dblHeight = (H1 + ((H2 & 0x0F) << 8)) / 10;
                            intOffset = intOffset + 2;
                        }

                        int intAthleteActivityLevel = 0;
                        if ((Mask & 0x08) != 0){
                            intAthleteActivityLevel = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                            intOffset = intOffset + 1;
                        }

                        int intUnit = 0;
                        if ((Mask & 0x10) != 0){
                            intUnit = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                            intOffset = intOffset + 1;
                        }

                        double dblGoalWeight = 0;
                        if ((Mask & 0x20) != 0){
                            int POE = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                            int M1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1);
                            int M2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+2);
                            // The exponent byte is stored as a negative power of ten: 0xFF gives
                            // E=1. With M1=200 and M2=0 that is 200/10=20.0. The offset then
                            // advances five bytes even though four are read.
                            int E = 256 - Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+3);
                            dblGoalWeight = (M1 + M2 * Math.pow(2, 16)) / Math.pow(10, E);
                            intOffset = intOffset + 5;
                        }


                        Log.d(TAG, " UserId=" + intUserId + " Gender=" + intGender + " Age=" + intAge +" Height=" + dblHeight + " AthleteActivityLevel=" + intAthleteActivityLevel +" Unit=" + intUnit + " GoalWeight=" + dblGoalWeight );

                        // Maps the local gender onto the wire value 1 or 2 so it can be compared
                        // with the scale's gender byte.
                        int intUserGenderTemp = intUserGender ==0 ? 1:2;
                        blnWeightOnly = false;
                        // If the scale reports no gender, age or height, the session is
                        // weight-only: the disconnect-style command is sent and the measurement
                        // branch will report weight and BMI alone.
                        if (dblHeight == 0 && intAge == 0 && intGender == 0) {
                            Log.d(TAG, "Weight Only");
                            blnWeightOnly = true;
                            setDisconnectCmd(bleGatt);
                        } else if (dblHeight==dblUserHeight && intAge==intUserAge && intGender == intUserGenderTemp){
                            Log.d(TAG, "User Info all match");
                            setDisconnectCmd(bleGatt);
                        } else {
                            Log.d(TAG, "User Info no match");
                            // On any mismatch the local profile is written to the scale instead of
                            // the single-byte command.
                            setUserInfo(bleGatt);
                        }
                    }
                }
            } else if (UUID_WEIGHT_SCALE_MEASURE_CHARACTERISTIC.equals(Characteristic.getUuid())) {
                byte[] data = Characteristic.getValue();

                if (data != null) {
                    Log.d(TAG, "UUID_WEIGHT_SCALE_MEASURE_CHARACTERISTIC data.length =" + data.length + " raw data=");
                    for(int i=0;i<data.length;i++) {
                        Log.d(TAG, "," + data[i]);
                    }

                    // The weight difference field is always treated as present
                    int Mask = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) | 0x02;
                    // Weight uses a 24-bit little-endian mantissa in bytes 1 to 3 with an exponent
                    // byte 4. For example, 0xC4,0x02,0x00,0xFF gives M1=708, M2=0 and E=1, so
                    // 70.8.
                    int M1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1) + Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2)*256;
                    int M2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    int E = 256 - Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);

                    dblWeight = 0;
                    dblWeight = (M1 + M2 * Math.pow(2, 16)) / Math.pow(10, E);
                    int intOffset = 5;

                    int intUtc = 0;
                    // Bit 0 adds a four-byte little-endian timestamp; the shifted bytes do not
                    // overlap, so adding them is the same as OR. A top byte of 0x80 or more makes
                    // intUtc negative.
                    if ((Mask & 0x01) != 0){
                        int U1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int U2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1)<< 8;
                        int U3 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+2)<< 16;
                        int U4 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+3)<< 24;
                        intUtc = U1 + U2 + U3 + U4;
                        intOffset = intOffset + 4;
                    }

                    double dblWeightDifference = 0;
                    // Always entered because of the forced 0x02 bit: three mantissa bytes
                    // little-endian plus an exponent byte, the same scheme as weight.
                    if ((Mask & 0x02) != 0){
                        int P1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int P2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1);
                        int P3 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+2);
                        int P4 = 256 - Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+3);
                        dblWeightDifference = (P1 + P2 * 256 + P3 * Math.pow(2, 16)) / Math.pow(10, P4);

                        intOffset = intOffset+4;
                    }

                    dblImpedance = 0;
                    // Bit 0x04 gates impedance and also the user id and status bytes below, so
                    // those two are read only when impedance is present.
                    if ((Mask & 0x04) != 0){
                        int R1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int R2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1);
                        int R3 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+2);
                        int R4 = 256 - Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+3);
                        dblImpedance = (R1 + R2 * 256 + R3 * Math.pow(2, 16)) / Math.pow(10, R4);

                        intOffset = intOffset+4;
                    }

                    intUserId = 0;
                    if ((Mask & 0x04) != 0){
                        intUserId = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        intOffset = intOffset + 1;
                    }

                    int dblBattery = 0;
                    if ((Mask & 0x04) != 0){
                        dblBattery = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        intOffset = intOffset + 1;
                    }

                    // BMI uses the locally set height, not the height stored on the scale: for
                    // example, 70.8 / (1.7 × 1.7) ≈ 24.5.
                    dblBMI = dblWeight / ((dblUserHeight / 100) * (dblUserHeight / 100));

                    Log.d(TAG,  " Weight=" + dblWeight +" BMI=" + dblBMI + " Utc=" + intUtc + " Impedance=" + dblImpedance + " UserId=" +intUserId  + " WeightDiff=" + dblWeightDifference + " Status=" +  dblBattery+ " WeightOnly="+blnWeightOnly);

                    // Non-weight-only sessions report nothing here and wait for the append packet,
                    // which sends the full record. The zeros fill the body-fat, muscle, bone,
                    // water, metabolism, impedance and visceral slots in the order used below.
                    if (blnWeightOnly ){
                        mCallback.doReceiveWeightScaleMeasurementData(bleDevice, new WeightScaleData(0,
                                dblWeight, dblBMI, 0, 0,
                                0, 0, 0, 0));
                    }
                }
            } else if (UUID_WEIGHT_SCALE_APPEND_MEASURE_CHARACTERISTIC.equals(Characteristic.getUuid())) {
                byte[] data = Characteristic.getValue();

                if (data != null) {
                    Log.d(TAG, "UUID_WEIGHT_SCALE_APPEND_MEASURE_CHARACTERISTIC data.length =" + data.length + " raw data=");
                    for(int i=0;i<data.length;i++) {
                        Log.d(TAG, "," + data[i]);
                    }

                    // Byte 0 is the mask and bytes 1 to 4 a little-endian timestamp, both always
                    // present, so the optional fields start at offset 5.
                    int Mask = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    int U1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1) ;
                    int U2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2)<< 8;
                    int U3 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3)<< 16;
                    int U4 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4)<< 24;
                    int intUtc = U1 + U2 + U3 + U4;

                    int intOffset = 5;
                    intUserId = 0;
                    if ((Mask & 0x01) != 0){
                        intUserId = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        intOffset = intOffset +1;
                    }

                    intBasalMetabolism = 0;
                    if ((Mask & 0x02) != 0){
                        int B1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int B2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1)<< 8;
                        // Basal metabolism is a 16-bit little-endian integer.
                        intBasalMetabolism = B1 + B2;
                        intOffset = intOffset +2;
                    }

                    dblBodyFatRatio = 0;
                    if ((Mask & 0x04) != 0){
                        int P1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int P2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1)& 0x0F;
                        int P3 = (Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1) >> 4)& 0x0F;
                        int E = 16 - P3;
                        // A two-byte field made of a 12-bit mantissa (the low byte plus the low
                        // nibble of the second byte) and an exponent E = 16 minus the high nibble.
                        // For example, 0x2C,0xF1 gives 44+256=300 and E=1, so 30.0. The division
                        // is by a double, so nothing is truncated.
                        dblBodyFatRatio = (P1 + P2 * 256) / Math.pow(10, E);
                        intOffset = intOffset +2;
                    }

                    dblBodyWaterRatio = 0;
                    if ((Mask & 0x08) != 0){
                        int W1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int W2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1)& 0x0F;
                        int W3 = (Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1) >> 4)& 0x0F;
                        int E = 16 - W3;
                        // Same mantissa and exponent-nibble encoding as body fat.
                        dblBodyWaterRatio = (W1 + W2 * 256) / Math.pow(10, E);
                        intOffset = intOffset +2;
                    }

                    dblVF = 0;
                    if ((Mask & 0x10) != 0){
                        int F1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int F2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1)& 0x0F;
                        int F3 = (Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1) >> 4)& 0x0F;
                        int E = 16 - F3;
                        // Same two-byte encoding; if the result is 0 or less it is replaced by the
                        // estimate further down.
                        dblVF = (F1 + F2 * 256) / Math.pow(10, E);
                        intOffset = intOffset +2;
                    }

                    dblMuscleMassRatio = 0;
                    if ((Mask & 0x20) != 0){
                        int M1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int M2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1)& 0x0F;
                        int M3 = (Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1) >> 4)& 0x0F;
                        int E = 16 - M3;
                        // Same two-byte encoding as the other ratios.
                        dblMuscleMassRatio = (M1 + M2 * 256) / Math.pow(10, E);
                        intOffset = intOffset + 2;
                    }

                    dblBone= 0;
                    if ((Mask & 0x40) != 0){
                        int B1 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                        int B2 = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1)& 0x0F;
                        int B3 = (Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset+1) >> 4)& 0x0F;
                        int E = 16 - B3;
                        // Same two-byte encoding as the other ratios.
                        dblBone = (B1 + B2 * 256) / Math.pow(10, E);
                        intOffset = intOffset + 2;
                    }

                    int intBattery = 0;
                    if ((Mask & 0x080) != 0){
                        // Last field in the packet, so the offset is not advanced.
                        intBattery = Characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, intOffset);
                    }

                    // If the scale sends no positive metabolism value, it is estimated from lean
                    // body mass using the measurement-packet weight and the decoded body fat. For
                    // example, with gender 1, weight 70, fat 20 and age 35: LBM≈52.314 and
                    // BMR≈1658.66, which rounds to 1659.
                    if (intBasalMetabolism <=0){
                        double dblLBM = 0;
                        if (intUserGender == 0)
                            dblLBM = (0.95 * dblWeight) - (0.0095 * dblWeight * dblBodyFatRatio) - 0.13;
                        else
                            dblLBM = (0.914 * dblWeight) + 1.13 - (0.00914 * dblWeight * dblBodyFatRatio);

                        double dblBMR = 0;
                        if (intUserGender ==0)
                            dblBMR = -72.421 + 30.809 * dblLBM + 1.795 * dblWeight - 2.444 * intUserAge;
                        else
                            dblBMR = -40.135 + 25.669 * dblLBM + 6.067 * dblWeight - 1.964 * intUserAge;

                        intBasalMetabolism = (int) Math.round(dblBMR);
                    }

                    // If the scale sends no visceral value, it is estimated from BMI, impedance
                    // and age; the impedance>0 check guards the division. Results of 2 or more
                    // round down to the nearest half (7.8 becomes 7.5, 7.3 becomes 7.0); anything
                    // below 2, including when impedance is 0, becomes 1.
                    if (dblVF <= 0) {
                        double dblLowerLimitValue = 0;
                        if (dblImpedance > 0){
                            if (intUserGender == 0)
                                dblLowerLimitValue = 0.758 * dblBMI - 105.877 * dblBMI / dblImpedance + 0.15 * intUserAge - 9.486;
                            else
                                dblLowerLimitValue = 0.533 * dblBMI - 50.883 * dblBMI / dblImpedance + 0.05 * intUserAge - 6.819;
                        }
                        if (dblLowerLimitValue >= 2)
                            dblLowerLimitValue = (dblLowerLimitValue - Math.floor(dblLowerLimitValue) >= 0.5) ? (Math.floor(dblLowerLimitValue) + 0.5) : (Math.floor(dblLowerLimitValue));
                        else
                            dblLowerLimitValue = 1;
                        dblVF = dblLowerLimitValue;
                    }

                    Log.d(TAG,  "Gender=" + intUserGender +
                            " Age=" + intUserAge +
                            " Height=" + dblUserHeight +
                            " Weight=" + dblWeight +
                            " R=" + dblImpedance +
                            " PBF=" + dblBodyFatRatio +
                            " Muscle=" + dblMuscleMassRatio +
                            " BMI=" + dblBMI +
                            " BasalMetabolism=" + intBasalMetabolism +
                            " Bone=" + dblBone +
                            " BodyWater=" + dblBodyWaterRatio +
                            " dblVF=" + dblVF +
                            " Battery=" + intBattery +
                            " UTC=" + intUtc +
                            " userId=" + intUserId);

                    // Reports the full record, mixing the append-packet fields with weight, BMI
                    // and impedance kept from the measurement packet.
                    mCallback.doReceiveWeightScaleMeasurementData(bleDevice, new WeightScaleData(dblBodyFatRatio,
                            dblWeight, dblBMI, dblMuscleMassRatio, dblBone,
                            dblBodyWaterRatio, intBasalMetabolism, dblImpedance, dblVF));
                }
            }
        }

        @Override
        public void onReceiveDescriptorWrite(BluetoothGatt bleGatt, BluetoothGattDescriptor Descriptor, BluetoothDevice bleDevice) {
        }



        // Each completed characteristic write is followed by a read of the same characteristic.
        @Override
        public void onReceiveCharacteristicWrite(BluetoothGatt bleGatt, BluetoothGattCharacteristic Characteristic,  BluetoothDevice bleDevice){
            bleGatt.readCharacteristic(Characteristic);
        }
    };

    /**
     * Field initializers run in declaration order, so mBleDeviceCallback is already assigned here;
     * declaring this field above it would pass null.
     */
    public BleDevice bleDevice = new BleDevice(strName, UUID_WEIGHT_SCALE_SERVICE.toString(),  mBleDeviceCallback);

    /**
     * Writes to the download characteristic of the first matching service; if the service is
     * absent nothing is written, and if the characteristic is absent getCharacteristic returns
     * null and setValue throws.
     */
    private void writeCommand(BluetoothGatt bleGatt, byte[] data) {
        List<BluetoothGattService> gattServices = bleGatt.getServices();

        for (BluetoothGattService gattService : gattServices) {

            if (UUID_WEIGHT_SCALE_SERVICE.equals(gattService.getUuid())) {

                //Write the command to the download characteristic of the weight scale
                BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(UUID_WEIGHT_SCALE_DOWNLOAD_INF_CHARACTERISTIC);
                writeCharacteristic.setValue(data);
                bleGatt.writeCharacteristic(writeCharacteristic);
                Log.d(TAG, "writeCommand " + data);
                break;
            }
        }
    }

    /**
     * Enables local notification delivery first, then writes the indication value to the
     * configuration descriptor. If the local call returns false, no descriptor write is made; a
     * missing characteristic or descriptor throws.
     */
    private void setNotify(BluetoothGatt bleGatt, UUID uuid){

        List<BluetoothGattService> gattServices = bleGatt.getServices();

        for (BluetoothGattService gattService : gattServices) {

            //Check Service UUID match
            if (UUID_WEIGHT_SCALE_SERVICE.equals(gattService.getUuid())) {

                //Enable indication on the requested characteristic
                BluetoothGattCharacteristic uploadCharacteristic = gattService.getCharacteristic(uuid);

                if (bleGatt.setCharacteristicNotification(uploadCharacteristic, true)) {

                    Log.d(TAG, "setCharacteristicNotification " + uuid.toString());

                    BluetoothGattDescriptor descriptor = uploadCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    bleGatt.writeDescriptor(descriptor);
                }

                break;
            }
        }
    }


    /**
     * Builds command 0x02 followed by the current Unix time in seconds, little-endian.
     */
    private void setUTC(BluetoothGatt bleGatt) {

        Log.d(TAG,"setUTC");

        // Seconds are cast to int, so only the low 32 bits are kept.
        int longUtc = (int) (System.currentTimeMillis()/1000);

        char[] chars = Integer.toHexString(longUtc).toCharArray();

        byte []bUTCBigEndian = {0x00, 0x00, 0x00, 0x00};
        String strTemp ="";

        // Hex digits are packed from the high end: j starts where the first byte of a value
        // shorter than eight digits belongs, and a leading odd digit forms a byte on its own.
        int j = 4 - (chars.length+1)/2;
        for(int i=0;i<chars.length;i++){
            if (chars.length%2==1 && i==0)
                strTemp = strTemp + chars[i];
            else
                strTemp = strTemp + chars[i] + chars[i+=1];
            int iTemp = Integer.parseInt(strTemp,16) & 0xFF;
            bUTCBigEndian[j] = (new Integer(iTemp)).byteValue();
            strTemp ="";
            j=j+1;
        }

        // The big-endian array is reversed into little-endian. For example, 0x5F5E1000 becomes 02
        // 00 10 5E 5F.
        byte[] bytes = {0x02, bUTCBigEndian[3], bUTCBigEndian[2], bUTCBigEndian[1], bUTCBigEndian[0]};
        writeCommand( bleGatt, bytes);
    }


    /**
     * Sends the local profile: command bytes, user id, wire gender, age, and height in tenths.
     */
    private void setUserInfo(BluetoothGatt bleGatt) {
        Log.d(TAG,"setUserInfo");
        char[] chars = Integer.toHexString((int)(dblUserHeight*10)).toCharArray();
        byte []bHeightBigEndian = {0x00, 0x00};

        String strTemp ="";
        // Same hex packing as setUTC into two bytes. For example, 170 cm becomes 1700, "6a4" and
        // then 06 A4; a value needing more than four hex digits makes j negative and the array
        // store throws.
        int j = 2 - (chars.length+1)/2;
        for(int i=0;i<chars.length;i++){
            if (chars.length%2==1 && i==0)
                strTemp = strTemp + chars[i];
            else
                strTemp = strTemp + chars[i] + chars[i+=1];
            int iTemp = Integer.parseInt(strTemp,16) & 0xFF;
            bHeightBigEndian[j] = (new Integer(iTemp)).byteValue();
            strTemp="";
            j=j+1;
        }
        int intSex = intUserGender ==0 ? 1: 2;
        // 0x07 sets the same three low bits that flag gender, age and height in the notification
        // parsed above. Height goes low byte first, then the high byte ORed with 0xd0, which
        // matches how the decoder reads H1 and the low nibble of H2.
        byte[] bytes = {0x51, 0x07, (byte) intUserId, (byte) (intSex), (byte)intUserAge,
                bHeightBigEndian[1], (byte) (bHeightBigEndian[0] | (byte) 0xd0)};
        writeCommand( bleGatt, bytes);
    }

    /**
     * Writes the single command byte 0x22; it is sent when the profile matches or the session is
     * weight-only.
     */
    private void setDisconnectCmd(BluetoothGatt bleGatt) {
        Log.d(TAG,"setDisconnectCmd");
        byte[] bytes = {0x22};
        writeCommand( bleGatt, bytes);
    }

    /**
     * Stores the profile used for matching, BMI and estimates: sex as given (0 versus any other
     * value), age in years, height in centimetres. It takes effect for packets that arrive after
     * the call.
     */
    public void setUserInfo(int intSex, int intAge, double dblHeight)
    {
        intUserGender = intSex;
        intUserAge = intAge;
        dblUserHeight = dblHeight;
    }



}
