/*
 * Drives a blood pressure monitor advertised as GSH_822B through the blood pressure service, plus
 * a firmware characteristic found in any other service. When discovery completes,
 * check_Service_and_Characteristic stores each characteristic it recognises and starts single-shot
 * Timers. These enable indications on 2A35 after 100 ms and notifications on 2A36 and 2A49 after
 * 300 and 500 ms, and read the firmware characteristic after 1000 ms. From 400 ms a repeating
 * Timer writes a three-byte password to 2A49 every 200 ms. It stops after
 * onUpdateValueForCharacteristic sees the matching reply and sets gotPasswordReply, or when the
 * device disconnects. Twelve-byte indications on 2A35 are decoded into BloodPressureData for the
 * manager callback.
 */
package com.meldarix.bloodpressure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodPressureData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class GSH822BLEDevice {
    private static String deviceName = "GSH_822B";
    private static String TAG = GSH822BLEDevice.class.getSimpleName();
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Protected so the GSH823BLEDevice subclass can build its own BleDevice with the same service
     * UUID.
     */
    protected static final UUID UUID_BP_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BP_INDICATE_CHARACTERISTIC = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BP_COMMAND_CHARACTERISTIC = UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BP_CUFF_CHARACTERISTIC = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
    //Firmware Version
    public static final UUID UUID_DIS_FIRMWARE_VERSION_CHARACTERISTIC = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");

    /**
     * This flag belongs to each instance. The reply handler sets it and the password timer
     * polls it.
     */
    private volatile boolean gotPasswordReply = false;

    private BluetoothGattCharacteristic indicateCharacteristic;
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic cuffCharacteristic;
    private BluetoothGattCharacteristic firmwareCharacteristic;

    /**
     * Each Timer runs its tasks on its own background thread, apart from the Bluetooth callback
     * thread. The fields are replaced whenever discovery runs again. The single-shot tasks set
     * their field to null after their first run.
     */
    private Timer passwordTimer = new Timer();
    private Timer firmwareVersionTimer = new Timer();
    private Timer indicateTimer = new Timer();
    private Timer cuffNotifyTimer = new Timer();
    private Timer cmdNotifyTimer = new Timer();

    /**
     * Walks every discovered service and its characteristics, picks out the blood pressure ones
     * and the firmware version one by UUID, and schedules the GATT work for each on a fresh Timer.
     * Any earlier Timer of the same kind is cancelled first, so a repeated discovery does not run
     * the same setup twice.
     */
    private void check_Service_and_Characteristic(final BluetoothGatt bleGatt, List<BluetoothGattService> characteristics) {

        for (BluetoothGattService gattService : characteristics) {

            if (UUID_BP_SERVICE.equals(gattService.getUuid())) {

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    if(UUID_BP_INDICATE_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {

                        indicateCharacteristic = gattCharacteristic;
                        if (indicateTimer != null) {
                            indicateTimer.cancel();
                            indicateTimer.purge();
                            indicateTimer = null;
                        }

                        try {
                            indicateTimer = new Timer();
                            // The 100 ms period does not repeat: the task cancels its own Timer at
                            // the end of its first run. The 100, 300 and 500 ms starts keep the
                            // three descriptor writes apart, since Android's BluetoothGatt runs
                            // one operation at a time and refuses a new one while another is
                            // pending.
                            indicateTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (bleGatt.setCharacteristicNotification(indicateCharacteristic, true)) {
                                        BluetoothGattDescriptor descriptor = indicateCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                                        // The measurement characteristic gets indications, which
                                        // the client acknowledges; the cuff and command
                                        // characteristics get notifications.
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        bleGatt.writeDescriptor(descriptor);
                                        Log.i("Data:", "Set BP Indicate");
                                    }

                                    indicateTimer.cancel();
                                    indicateTimer.purge();
                                    indicateTimer = null;
                                }
                            }, 100, 100);
                        } catch (IllegalStateException ese) {
                            ese.printStackTrace();
                            try {
                                if (indicateTimer != null) {
                                    indicateTimer.cancel();
                                    indicateTimer.purge();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                indicateTimer = null;
                            }
                        }

                    }
                    if (UUID_BP_CUFF_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                        cuffCharacteristic = gattCharacteristic;
                        if (cuffNotifyTimer != null) {
                            cuffNotifyTimer.cancel();
                            cuffNotifyTimer.purge();
                            cuffNotifyTimer = null;
                        }

                        try {
                            cuffNotifyTimer = new Timer();
                            // Same single-shot pattern for the cuff characteristic, 200 ms after
                            // the indication setup.
                            cuffNotifyTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.i("Data:", "Set Cuff Notify");
                                    if (bleGatt.setCharacteristicNotification(cuffCharacteristic, true)) {
                                        BluetoothGattDescriptor descriptor = cuffCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        bleGatt.writeDescriptor(descriptor);
                                    }

                                    cuffNotifyTimer.cancel();
                                    cuffNotifyTimer.purge();
                                    cuffNotifyTimer = null;
                                }
                            }, 300, 100);
                        } catch (IllegalStateException ese) {
                            ese.printStackTrace();
                            try {
                                if (cuffNotifyTimer != null) {
                                    cmdNotifyTimer.cancel();
                                    cuffNotifyTimer.purge();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                cuffNotifyTimer = null;
                            }
                        }
                    }
                    if (UUID_BP_COMMAND_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {

                        cmdCharacteristic = gattCharacteristic;
                        if (cmdNotifyTimer != null) {
                            cmdNotifyTimer.cancel();
                            cmdNotifyTimer.purge();
                            cmdNotifyTimer = null;
                        }
                        try {
                            cmdNotifyTimer = new Timer();
                            // Third descriptor write, 500 ms after discovery, enabling
                            // notifications on the command characteristic so the password reply
                            // can be received.
                            cmdNotifyTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.i("Data:", "Enable CMD Notify");
                                    if (bleGatt.setCharacteristicNotification(cmdCharacteristic, true)) {
                                        BluetoothGattDescriptor descriptor = cmdCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        bleGatt.writeDescriptor(descriptor);
                                    }
                                    cmdNotifyTimer.cancel();
                                    cmdNotifyTimer.purge();
                                    cmdNotifyTimer = null;
                                }
                            }, 500, 100);
                        } catch (IllegalStateException ese) {
                            ese.printStackTrace();
                            try {
                                if (cmdNotifyTimer != null) {
                                    cmdNotifyTimer.cancel();
                                    cmdNotifyTimer.purge();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                cmdNotifyTimer = null;
                            }
                        }

                        // Password is the sum of the device address bytes
                        gotPasswordReply = false;
                        // The address is six colon-separated hex pairs, each parsed base 16 and
                        // summed; gotPasswordReply was cleared just above so an earlier reply
                        // cannot stop this round. Example: AA:BB:CC:DD:EE:FF gives
                        // 170+187+204+221+238+255 = 1275 = 0x04FB.
                        String[] address = bleGatt.getDevice().getAddress().split(":");
                        int psw = 0;

                        for (int i = 0; i < address.length; i += 1) {
                            psw += Integer.parseInt(address[i], 16);
                        }

                        // The frame is CC followed by the sum as big-endian 16 bits; for 0x04FB
                        // the bytes are CC 04 FB. Six bytes of at most 255 sum to at most 1530, so
                        // two bytes always hold it.
                        byte[] value = new byte[3];

                        value[0] = (byte) 0xCC;
                        value[1] = (byte) ((psw & 0xFF00) >> 8);
                        value[2] = (byte) (psw & 0xFF);

                        // The value is set once here; the repeating task writes cmdCharacteristic,
                        // which is this same object, without setting the value again.
                        gattCharacteristic.setValue(value);

                        if (passwordTimer != null) {
                            passwordTimer.cancel();
                            passwordTimer.purge();
                            passwordTimer = null;
                        }

                        try {
                            passwordTimer = new Timer();
                            // Starts at 400 ms and repeats every 200 ms, writing the password
                            // while gotPasswordReply is false. The first run that sees it true
                            // cancels the Timer. With no reply it keeps writing until
                            // onDisconnectDevice or a new discovery cancels it.
                            passwordTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (gotPasswordReply) {

                                        if (passwordTimer != null) {
                                            passwordTimer.cancel();
                                            passwordTimer.purge();
                                            passwordTimer = null;
                                        }
                                    } else {
                                        bleGatt.writeCharacteristic(cmdCharacteristic);
                                    }
                                }
                            }, 400, 200);
                        } catch (IllegalStateException ese) {
                            ese.printStackTrace();
                            try {

                                if (passwordTimer != null) {
                                    passwordTimer.cancel();
                                    passwordTimer.purge();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                passwordTimer = null;
                            }
                        }

                    }
                }
            } else {

                // Services other than the blood pressure one are searched only for the firmware
                // version characteristic.
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    if (UUID_DIS_FIRMWARE_VERSION_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                        if (firmwareVersionTimer != null) {
                            firmwareVersionTimer.cancel();
                            firmwareVersionTimer.purge();
                            firmwareVersionTimer = null;
                        }

                        try {
                            firmwareVersionTimer = new Timer();
                            // Single-shot read 1000 ms after discovery. The task reads the
                            // firmwareCharacteristic field when it fires, so it uses the value
                            // assigned right after scheduling.
                            firmwareVersionTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    bleGatt.readCharacteristic(firmwareCharacteristic);

                                    firmwareVersionTimer.cancel();
                                    firmwareVersionTimer.purge();
                                    firmwareVersionTimer = null;
                                }
                            }, 1000, 100);
                        } catch (IllegalStateException ese) {
                            ese.printStackTrace();
                            try {
                                if (firmwareVersionTimer != null) {
                                    firmwareVersionTimer.cancel();
                                    firmwareVersionTimer.purge();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                firmwareVersionTimer = null;
                            }
                        }

                        firmwareCharacteristic = gattCharacteristic;
                    }
                }

            }
        }
    }

    protected BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] data) {
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
        }

        @Override
        public void onDisconnectDevice(BluetoothDevice device) {
            // Reads the field once into a local, because the password task may set passwordTimer
            // to null on its own thread at the same moment. Cancelling stops further password
            // writes to the disconnected device; the single-shot timers are not touched.
            Timer t = passwordTimer;
            if (t != null) {
                t.cancel();
                t.purge();
                passwordTimer = null;
            }
        }

        @Override
        public void onDiscoverCharacteristicsForService(BluetoothGatt gatt, BluetoothDevice device,
                                                        List<BluetoothGattService> characteristics) {
            // All setup work starts from this callback; nothing is written to the device until
            // discovery has reported its services.
            check_Service_and_Characteristic(gatt, characteristics);
        }

        @Override
        public void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
        }

        @Override
        public void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor characteristic, BluetoothDevice device) {
        }

        @Override
        public void onUpdateValueForCharacteristic(final BluetoothGatt gatt, final BluetoothDevice device,
                                                   BluetoothGattCharacteristic characteristic, BleManagerCallback callback) {
            byte[] data = characteristic.getValue();

            // A null value is ignored before any UUID check.
            if (data == null) return;

            if (UUID_BP_INDICATE_CHARACTERISTIC.equals(characteristic.getUuid())) {

                // Only 12-byte frames are decoded. Big-endian unsigned 16-bit pairs: bytes 1-2
                // systolic, 3-4 diastolic, 7-8 pulse; byte 10 sets the warning. Example: bytes
                // 1..4 = 00 82 00 55, 7..8 = 00 4B and byte 10 = 4 give 130, 85, 75 with
                // warningStatus 1.
                if (data != null && data.length == 12) {
                    int sys1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                    int sys2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                    int dia1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    int dia2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                    int pulse1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                    int pulse2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                    int dxStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10).intValue();
                    int warningStatus = 0;

                    // Only the value 4 in byte 10 maps to warningStatus 1; every other value gives
                    // 0.
                    if (dxStatus == 4) {
                        warningStatus = 1;
                    }

                    int sysValue = sys1 * 256 + sys2;
                    int diaValue = dia1 * 256 + dia2;
                    int pulseValue = pulse1 * 256 + pulse2;

                    BloodPressureData bp = new BloodPressureData(sysValue, diaValue, pulseValue, warningStatus);

                    callback.doReceiveBloodPressureMeasurementData(device, bp);
                }
            }
            else if (UUID_BP_CUFF_CHARACTERISTIC.equals(characteristic.getUuid())) {
                if (data.length == 3) {
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1).intValue();
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2).intValue();
                }
            }
            else if (UUID_BP_COMMAND_CHARACTERISTIC.equals(characteristic.getUuid())) {
                // A password reply is a three-byte value on the command characteristic; its first
                // byte, 204, equals the 0xCC that leads the written password frame.
                if (data != null && data.length == 3) {

                    int start = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    int index = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);

                    int cmd = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                    // Setting the flag only marks the reply; the password Timer sees it on its
                    // next 200 ms run and cancels itself.
                    if (start == 204 && index == 79 && cmd == 75 ) {
                        gotPasswordReply = true;
                    }
                }
            }

        }
    };

    /**
     * Built after mBleDeviceCallback because field initialisers run in textual order, so the
     * callback passed here is not null.
     */
    public BleDevice bleDevice = new BleDevice(deviceName, UUID_BP_SERVICE.toString(), mBleDeviceCallback);

    /**
     * All state is set up by field initialisers, including five Timers, each of which starts a
     * background thread as soon as the object is created.
     */
    public GSH822BLEDevice() {

    }
}
