// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.yc.pedometer.info.SleepTimeInfo;
import com.yc.pedometer.info.StepOneDayAllInfo;
import com.yc.pedometer.listener.RateCalibrationListener;
import com.yc.pedometer.listener.TurnWristCalibrationListener;
import com.yc.pedometer.utils.CalendarUtils;
import com.yc.pedometer.utils.GlobalVariable;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The GATT link to the band. The band offers SERVICE_UUID with a write and a notify
 * characteristic; each notification is one packet, first byte the kind (numbers big endian):
 * <ul>
 * <li>0x01 day total: year (2), month, day, steps (4), distance in m (4), calories in 0.1 kcal (4)</li>
 * <li>0x11 hour steps: year (2), month, day, hour, steps (2)</li>
 * <li>0x02 steps synced; 0x03 night: year (2), month, day it ended, asleep and up in minutes from
 * midnight (2 each); 0x04 sleep synced</li>
 * <li>0x05 live heart rate: rate, status; 0x06 heart rates syncing; 0x07 heart rates synced</li>
 * <li>0x08 time set; 0x09 language set; 0x0A battery level; 0x0B firmware version (text);
 * 0x0C second feature mask (4); 0x0D band looks for the phone; 0x0E a command failed</li>
 * </ul>
 * The notification that follows a raw command (universalInterface) is that command's reply, whatever
 * its first byte; 0xEF there means the command failed.
 */
public class BluetoothLeService extends BluetoothGattCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("0000a420-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000a421-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000a422-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private ICallback callback;
    private RateCalibrationListener rateCalibrationListener;
    private TurnWristCalibrationListener turnWristCalibrationListener;
    ServiceStatusCallback serviceStatusCallback;
    private BluetoothGatt gatt;
    /** A raw command was sent and its reply has not come yet. */
    private volatile boolean rawReplyPending = false;

    BluetoothLeService(Context context) {
        this.context = context;
    }

    public void setICallback(ICallback callback) {
        this.callback = callback;
    }

    public void setRateCalibrationListener(RateCalibrationListener listener) {
        rateCalibrationListener = listener;
    }

    public void setTurnWristCalibrationListener(TurnWristCalibrationListener listener) {
        turnWristCalibrationListener = listener;
    }

    void connect(BluetoothDevice device) {
        disconnect();
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * The user ends the link: it is dropped and not reported as a lost band.
     */
    public void activeDisconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        WriteCommandToBLE.getInstance(context).initBluetoothGatt(null);
        setConnected(false);
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private void setConnected(boolean connected) {
        context.getSharedPreferences(GlobalVariable.SettingSP, 0).edit().putBoolean("ble_connected", connected).apply();
    }

    private void report(boolean result, int status) {
        if (callback != null) {
            callback.OnResult(result, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g != gatt) {
            g.close();
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt = null;
            g.close();
            WriteCommandToBLE.getInstance(context).initBluetoothGatt(null);
            setConnected(false);
            report(false, 19);
            if (serviceStatusCallback != null) {
                serviceStatusCallback.OnServiceStatuslt(19);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(WRITE_UUID);
        if (notify == null || write == null) {
            g.disconnect();
            return;
        }
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
        if (cccd != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
        } else {
            onReady(g, write);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        BluetoothGattService service = g.getService(SERVICE_UUID);
        if (service != null) {
            onReady(g, service.getCharacteristic(WRITE_UUID));
        }
    }

    private void onReady(BluetoothGatt g, BluetoothGattCharacteristic write) {
        WriteCommandToBLE writer = WriteCommandToBLE.getInstance(context);
        writer.initBluetoothGatt(g, write);
        setConnected(true);
        report(true, 20);
        if (serviceStatusCallback != null) {
            serviceStatusCallback.OnServiceStatuslt(20);
        }
        writer.syncBLETime();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        WriteCommandToBLE.getInstance(context).onWritten(status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (NOTIFY_UUID.equals(characteristic.getUuid())) {
            onPacket(value);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // Called instead of the three-argument form before Android 13.
        if (NOTIFY_UUID.equals(characteristic.getUuid())) {
            onPacket(characteristic.getValue());
        }
    }

    private static int read(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static String calendar(byte[] data, int offset) {
        return String.format(Locale.US, "%04d%02d%02d", read(data, offset, 2), data[offset + 2] & 0xFF, data[offset + 3] & 0xFF);
    }

    void expectRawReply() {
        rawReplyPending = true;
    }

    void onPacket(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (rawReplyPending) {
            rawReplyPending = false;
            if (callback != null) {
                boolean failed = (data[0] & 0xFF) == 0xEF;
                callback.OnDataResult(!failed, failed ? 69 : 68, data);
            }
            return;
        }
        UTESQLOperate store = UTESQLOperate.getInstance(context);
        switch (data[0] & 0xFF) {
            case 0x01: {
                String day = calendar(data, 1);
                store.saveStepDay(day, read(data, 5, 4), read(data, 9, 4) / 1000f, read(data, 13, 4) / 10f);
                if (day.equals(CalendarUtils.getCalendar(0))) {
                    StepOneDayAllInfo today = store.queryStepOneDay(day);
                    DataProcessing.getInstance(context).onStepChange(today);
                }
                break;
            }
            case 0x11:
                store.saveStepHour(calendar(data, 1), ((data[5] & 0xFF) + 1) * 60, read(data, 6, 2));
                break;
            case 0x02:
                report(true, 2);
                break;
            case 0x03:
                store.saveSleep(calendar(data, 1), new SleepTimeInfo(read(data, 5, 2), read(data, 7, 2)));
                break;
            case 0x04:
                report(true, 5);
                break;
            case 0x05:
                DataProcessing.getInstance(context).onRateChange(data[1] & 0xFF, data.length > 2 ? data[2] & 0xFF : 0);
                break;
            case 0x06:
                report(true, 81);
                break;
            case 0x07:
                report(true, 82);
                break;
            case 0x08:
                report(true, 6);
                break;
            case 0x09:
                report(true, 78);
                break;
            case 0x0A: {
                Intent intent = new Intent(GlobalVariable.READ_BATTERY_ACTION);
                intent.setPackage(context.getPackageName());
                intent.putExtra("get_ble_battery", data[1] & 0xFF);
                context.sendBroadcast(intent);
                break;
            }
            case 0x0B: {
                String version = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
                context.getSharedPreferences(GlobalVariable.SettingSP, 0).edit().putString("img_local_version_name", version).apply();
                report(true, 7);
                break;
            }
            case 0x0C:
                context.getSharedPreferences(GlobalVariable.SettingSP, 0).edit().putInt("function_list_second", read(data, 1, 4)).apply();
                break;
            case 0x0D:
                report(true, 62);
                break;
            case 0x0E:
                report(false, 149);
                break;
            default:
                break;
        }
    }
}
