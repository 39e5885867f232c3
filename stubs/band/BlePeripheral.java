// Stand-in for a Bluetooth LE peripheral (a wristband's radio side), for the app running under
// Robolectric: it reaches Robolectric's Bluetooth shadows (ShadowBluetoothLeScanner,
// ShadowBluetoothDevice, ShadowBluetoothGatt) by reflection, since the shadows are only there when
// the app runs in its test host. It advertises to the phone's running scans, accepts the GATT
// connection the app opens, offers one service with a write and a notify characteristic, hears
// what the app writes and sends notifications. The band's protocol is in the subclasses.
package band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class BlePeripheral {
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 500;

    /** Upper case, with colons. */
    public final String address;
    public final String name;
    private final UUID serviceUuid;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final BluetoothGattService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<byte[]> received = new LinkedList<>();

    private boolean advertising = false;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    /** Everything the app wrote, in order. */
    public final List<byte[]> writes = new ArrayList<>();

    protected BlePeripheral(String address, String name, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        this.address = address.toUpperCase();
        this.name = name;
        this.serviceUuid = serviceUuid;
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeCharacteristic = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        device();
        call(shadow(device()), "setGattConnectionInterceptor", proxy());
    }

    /** The service data the advertisement carries. */
    protected abstract byte[] serviceData();

    /** A packet (one write) from the app. */
    protected abstract void onWrite(byte[] value);

    /** The app's connection is up and subscribed. */
    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    public final BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Starts or stops advertising; while on, every running scan of the phone sees the band. */
    public void advertise(boolean on) {
        boolean was = advertising;
        advertising = on;
        if (on && !was) {
            handler.post(advertisement);
        } else if (!on) {
            handler.removeCallbacks(advertisement);
        }
    }

    public boolean isAdvertising() {
        return advertising;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private final Runnable advertisement = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertisingData()), -50,
                    SystemClock.elapsedRealtimeNanos());
            Object scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                for (Object params : (List<?>) call(shadow(scanner), "getActiveScans")) {
                    ScanCallback callback = (ScanCallback) call(params, "scanCallback");
                    if (callback != null && matches((List<?>) call(params, "scanFilters"), result)) {
                        callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private static final int ScanSettings_CALLBACK_TYPE_ALL_MATCHES = 1;

    private static boolean matches(List<?> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (Object filter : filters) {
            if (((ScanFilter) filter).matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the 16-bit service UUID, its service data and the complete local name. */
    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        int uuid16 = (int) ((serviceUuid.getMostSignificantBits() >> 32) & 0xFFFF);
        out.write(3);
        out.write(0x03);
        out.write(uuid16 & 0xFF);
        out.write(uuid16 >> 8);
        byte[] data = serviceData();
        out.write(3 + data.length);
        out.write(0x16);
        out.write(uuid16 & 0xFF);
        out.write(uuid16 >> 8);
        out.write(data, 0, data.length);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        out.write(1 + text.length);
        out.write(0x09);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ connection

    private Object proxy() {
        try {
            Class<?> type = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
                if (method.getName().equals("onNewGattConnection")) {
                    onNewGattConnection((BluetoothGatt) args[0]);
                    return null;
                }
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(p);
                }
                if (method.getName().equals("equals")) {
                    return p == args[0];
                }
                return method.getName().equals("toString") ? "connection interceptor of " + address : null;
            });
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the band stand-in runs under Robolectric only", e);
        }
    }

    /** The app opened a link: a band in reach (advertising) answers it. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        Object shadowGatt = shadow(newGatt);
        appCallback = (BluetoothGattCallback) call(shadowGatt, "getGattCallback");
        call(shadowGatt, "addDiscoverableService", service);
        call(shadowGatt, "allowCharacteristicNotification", notifyCharacteristic);
        call(shadowGatt, "setGattCallback", relay);
        if (advertising) {
            handler.post(() -> {
                gatt = newGatt;
                newGatt.connect();
            });
        }
    }

    /** Ends the link from the band's side. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null) {
            handler.post(g::disconnect);
        }
    }

    /** Sends one notification. */
    protected void notifyApp(byte[] value) {
        handler.post(() -> {
            BluetoothGatt g = gatt;
            if (g != null && appCallback != null) {
                notifyCharacteristic.setValue(value);
                appCallback.onCharacteristicChanged(g, notifyCharacteristic, value.clone());
            }
        });
    }

    private void processReceived() {
        byte[] value;
        while ((value = received.poll()) != null) {
            writes.add(value);
            onWrite(value);
        }
    }

    /** Passes every GATT event on to the app, seeing the writes and the link's state on the way. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                received.clear();
                onDisconnected();
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
            if (CCCD_UUID.equals(descriptor.getUuid())) {
                handler.post(BlePeripheral.this::onConnected);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The value is taken before the app hears of the write, since it may write again at once.
            if (characteristic.getUuid().equals(writeCharacteristic.getUuid()) && characteristic.getValue() != null) {
                received.add(characteristic.getValue().clone());
                handler.post(BlePeripheral.this::processReceived);
            }
            appCallback.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }
    };

    // ------------------------------------------------------------------ reflection on the shadows

    private static Object shadow(Object instance) {
        try {
            return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the band stand-in runs under Robolectric only", e);
        }
    }

    private static Object call(Object target, String name, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name + " on " + target.getClass());
    }
}
