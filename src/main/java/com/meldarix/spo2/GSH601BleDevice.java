package com.meldarix.spo2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.SPO2Data;

import java.util.List;
import java.util.UUID;

/**
 * Driver for the GSH_601 finger oximeter. After discovery it enables notifications of its data
 * characteristic; the oximeter then streams 5-byte packets, several to a notification:
 * byte 0 has bit 7 set (the start of a packet, the other bytes have it clear), byte 1 the pleth
 * wave (0-127), bit 6 of byte 2 is bit 7 of the pulse rate, byte 3 the low 7 bits of the pulse
 * rate, byte 4 the SpO2. SpO2 127 and pulse 255 mean "no value yet".
 * Every packet's wave point is reported; a value pair only when it changes.
 */
public class GSH601BleDevice {
    private static String TAG = "GSH601BleDevice";

    private static String strName = "GSH_601";
    public static final UUID UUID_SPO2_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID UUID_SPO2_NOTIFY_CHARACTERISTIC = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int PACKET_LENGTH = 5;

    /**
     * A packet may be split over two notifications, so its bytes are gathered here.
     */
    private final int[] packet = new int[PACKET_LENGTH];
    private int packetIndex = -1;
    private int lastSpo2 = -1;
    private int lastPulseRate = -1;

    private void parse(byte[] data, BluetoothDevice device, BleManagerCallback callback) {
        for (byte b : data) {
            int value = b & 0xff;
            if ((value & 0x80) != 0) {
                packetIndex = 0;
            } else if (packetIndex < 0) {
                // Bytes before the first packet start are skipped.
                continue;
            }
            packet[packetIndex++] = value;
            if (packetIndex == PACKET_LENGTH) {
                packetIndex = -1;
                onPacket(device, callback);
            }
        }
    }

    private void onPacket(BluetoothDevice device, BleManagerCallback callback) {
        int pleth = packet[1] & 0x7f;
        int pulseRate = (packet[3] & 0x7f) | ((packet[2] & 0x40) << 1);
        int spo2 = packet[4] & 0x7f;

        callback.doReceiveSPO2PlethWave(pleth);
        if (spo2 != lastSpo2 || pulseRate != lastPulseRate) {
            lastSpo2 = spo2;
            lastPulseRate = pulseRate;
            callback.doReceiveSPO2MeasurementData(device, new SPO2Data(spo2, pulseRate));
        }
    }

    public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onDiscoverDevice " + device.getName() + " RSSI=" + rssi);
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onConnectDevice ");
            packetIndex = -1;
            lastSpo2 = -1;
            lastPulseRate = -1;
        }

        @Override
        public void onDisconnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onDisconnectDevice ");
        }

        @Override
        public void onDiscoverCharacteristicsForService(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> gattServices) {
            for (BluetoothGattService service : gattServices) {
                if (!UUID_SPO2_SERVICE.equals(service.getUuid())) continue;
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_SPO2_NOTIFY_CHARACTERISTIC);
                if (characteristic != null && gatt.setCharacteristicNotification(characteristic, true)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
                break;
            }
        }

        @Override
        public void onUpdateValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic characteristic, BleManagerCallback callback) {
            if (!UUID_SPO2_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) return;
            byte[] data = characteristic.getValue();
            if (data != null) {
                parse(data, device, callback);
            }
        }

        @Override
        public void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
        }

        @Override
        public void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, BluetoothDevice device) {
        }
    };

    public BleDevice bleDevice = new BleDevice(strName, UUID_SPO2_SERVICE.toString(), mBleDeviceCallback);
}
