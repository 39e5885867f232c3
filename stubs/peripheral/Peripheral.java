package peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stands in for a Bluetooth LE measuring device (a cuff, scale, glucose meter, oximeter,
 * thermometer or wristband) in an app run under Robolectric's Bluetooth shadows.
 *
 * It advertises a name and its services (a scan that runs or starts while it is in range finds
 * it), accepts a connection (or leaves it pending), lets the app discover its services, takes the
 * app's writes (kept for a test to read, and answered where a rule says so) and its subscriptions
 * (the client configuration descriptor), and sends the bytes a test gives it as notifications, in
 * the order given, each once the app has subscribed to its characteristic. Like a real device, it
 * reports to the app from its own thread, and says nothing on a link the app has closed.
 *
 * Bluetooth must be on (the adapter enabled) when it starts advertising.
 */
public class Peripheral {
    private static final UUID CLIENT_CONFIG = uuid("2902");

    private final Context context;
    private final String name;
    private final String address;
    private final Map<UUID, UUID[]> services = new LinkedHashMap<>();
    /** The peripheral's own thread, one at most, gone when idle; events go out in order. */
    private final ExecutorService air = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "peripheral");
        t.setDaemon(true);
        return t;
    });

    private BluetoothDevice device;
    private ScanResult advert;
    private boolean accepting = true;
    private int attempts;
    /** The app's connection: its gatt and its callback, set on each connect. */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private final Set<UUID> subscribed = new HashSet<>();
    /** Values to send: characteristic and bytes, in order. */
    private final List<Object[]> queue = new ArrayList<>();
    private int inFlight;
    /** Rules: when the app writes these bytes to this characteristic, do that. */
    private final List<Object[]> answers = new ArrayList<>();
    private final Map<UUID, List<String>> written = new LinkedHashMap<>();
    /** Service data carried in the advertisement, by service. */
    private final Map<UUID, byte[]> serviceData = new LinkedHashMap<>();
    /** Listeners that take every value the app writes to a characteristic. */
    private final List<Object[]> writeListeners = new ArrayList<>();

    public Peripheral(Context context, String name, String address) {
        this.context = context;
        this.name = name;
        this.address = address;
    }

    /** A primary service with its characteristics (each readable, writable, notifying and indicating). */
    public Peripheral service(String service, String... characteristics) {
        UUID[] chars = new UUID[characteristics.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = uuid(characteristics[i]);
        }
        services.put(uuid(service), chars);
        return this;
    }

    /** Comes into range: scans find it from now on, one already running at once. */
    public Peripheral advertise() {
        ScanResult result;
        Object scanner;
        synchronized (this) {
            if (advert != null) return this;
            if (adapter().getBluetoothLeScanner() == null) {
                throw new IllegalStateException("Bluetooth is off");
            }
            scanner = shadow(adapter().getBluetoothLeScanner());
            device = adapter().getRemoteDevice(address);
            call(shadow(device), "setName", name);
            Class<?> interceptor = type("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            call(shadow(device), "setGattConnectionInterceptor", Proxy.newProxyInstance(interceptor.getClassLoader(),
                    new Class<?>[] {interceptor}, (proxy, method, args) -> {
                        if (method.getName().equals("onNewGattConnection")) {
                            onConnect((BluetoothGatt) args[0]);
                        } else if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "interceptor";
                        }
                        return null;
                    }));
            result = advert = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, System.nanoTime());
            call(scanner, "addScanResult", result);
        }
        for (Object callback : (Collection<?>) call(scanner, "getScanCallbacks")) {
            ((ScanCallback) callback).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    /** Goes out of range: no scan finds it any more, and a link it has drops. */
    public synchronized void leave() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null && advert != null) {
            ((Set<?>) field(shadow(scanner), "scanResults")).remove(advert);
        }
        advert = null;
        disconnect();
    }

    /** Whether it answers a connection request; one left pending is answered when this turns true. */
    public synchronized Peripheral accept(boolean accept) {
        accepting = accept;
        if (accept && gatt != null && !connected && isOpen(gatt) && advert != null) {
            BluetoothGatt pending = gatt;
            air.execute(() -> pending.connect());
        }
        return this;
    }

    /** Queues a value to send on the characteristic, once the app has subscribed to it. */
    public synchronized Peripheral send(String characteristic, byte[] value) {
        queue.add(new Object[] {uuid(characteristic), value.clone()});
        flush();
        return this;
    }

    /** When the app writes {@code when} to the characteristic, {@code then} runs (say, sends a reply). */
    public synchronized Peripheral answer(String characteristic, byte[] when, Consumer<Peripheral> then) {
        answers.add(new Object[] {uuid(characteristic), when, then});
        return this;
    }

    /** Service data the advertisement carries for a 16-bit service (set before advertise). */
    public synchronized Peripheral serviceData(String service, byte[] data) {
        serviceData.put(uuid(service), data.clone());
        return this;
    }

    /** Every value the app writes to the characteristic goes to the listener, in order (a device's own protocol). */
    public synchronized Peripheral onWrite(String characteristic, Consumer<byte[]> listener) {
        writeListeners.add(new Object[] {uuid(characteristic), listener});
        return this;
    }

    /** Drops the link, as a device does when it is done or switched off. */
    public synchronized void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null && connected()) {
            air.execute(g::disconnect);
        }
    }

    /**
     * The link breaks, or the connection being made fails, with this GATT status (8: the stack's
     * connection time-out; 133: its generic error).
     */
    public synchronized void lose(int status) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback to = app;
        if (g != null && isOpen(g)) {
            connected = false;
            air.execute(() -> {
                if (isOpen(g)) to.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
            });
        }
    }

    /** The values the app wrote to the characteristic, in hex ("51 07 00"), oldest first. */
    public synchronized List<String> written(String characteristic) {
        List<String> values = written.get(uuid(characteristic));
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /** The device the app sees (null until it advertises). */
    public synchronized BluetoothDevice device() {
        return device;
    }

    /** The connections the app asked for so far. */
    public synchronized int attempts() {
        return attempts;
    }

    public synchronized boolean connected() {
        return connected && isOpen(gatt);
    }

    /** Whether everything queued by send has gone out, and the app has taken it. */
    public synchronized boolean sent() {
        return queue.isEmpty() && inFlight == 0;
    }

    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A full UUID from a 16-bit one of the Bluetooth base ("2a35"), or the full text. */
    public static UUID uuid(String text) {
        return UUID.fromString(text.length() == 4 ? "0000" + text + "-0000-1000-8000-00805f9b34fb" : text);
    }

    private synchronized void onConnect(BluetoothGatt g) {
        attempts++;
        Object s = shadow(g);
        app = (BluetoothGattCallback) call(s, "getGattCallback");
        call(s, "setGattCallback", new Relay(g, app));
        for (Map.Entry<UUID, UUID[]> e : services.entrySet()) {
            BluetoothGattService service = new BluetoothGattService(e.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID c : e.getValue()) {
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(ch);
                call(s, "allowCharacteristicNotification", ch);
            }
            call(s, "addDiscoverableService", service);
        }
        gatt = g;
        connected = false;
        subscribed.clear();
        if (accepting && advert != null) {
            air.execute(() -> g.connect());
        }
    }

    /** Sends what is queued, in order, while the head's characteristic is subscribed. */
    private void flush() {
        while (connected && isOpen(gatt) && !queue.isEmpty() && subscribed.contains((UUID) queue.get(0)[0])) {
            Object[] next = queue.remove(0);
            BluetoothGatt g = gatt;
            BluetoothGattCallback to = app;
            inFlight++;
            air.execute(() -> {
                try {
                    BluetoothGattCharacteristic ch = characteristic(g, (UUID) next[0]);
                    if (ch != null && isOpen(g)) {
                        ch.setValue((byte[]) next[1]);
                        to.onCharacteristicChanged(g, ch, (byte[]) next[1]);
                    }
                } finally {
                    synchronized (this) {
                        inFlight--;
                    }
                }
            });
        }
    }

    private boolean isOpen(BluetoothGatt g) {
        return !(Boolean) call(shadow(g), "isClosed");
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt g, UUID uuid) {
        for (BluetoothGattService service : g.getServices()) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(uuid);
            if (ch != null) return ch;
        }
        return null;
    }

    /**
     * Sits between the shadow gatt and the app's callback: notes what the app does, and hands each
     * event on from the peripheral's thread, unless the app has closed the gatt by then.
     */
    @SuppressWarnings("unchecked")
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt g;
        private final BluetoothGattCallback to;

        Relay(BluetoothGatt g, BluetoothGattCallback to) {
            this.g = g;
            this.to = to;
        }

        private void later(Consumer<BluetoothGattCallback> event) {
            air.execute(() -> {
                if (isOpen(g)) event.accept(to);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (Peripheral.this) {
                if (gatt == Peripheral.this.gatt) {
                    connected = newState == BluetoothProfile.STATE_CONNECTED;
                    subscribed.clear();
                }
            }
            later(to -> to.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(to -> to.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            synchronized (Peripheral.this) {
                written.computeIfAbsent(ch.getUuid(), k -> new ArrayList<>()).add(hex(value));
                for (Object[] rule : answers) {
                    if (rule[0].equals(ch.getUuid()) && Arrays.equals((byte[]) rule[1], value)) {
                        ((Consumer<Peripheral>) rule[2]).accept(Peripheral.this);
                    }
                }
                for (Object[] listener : writeListeners) {
                    if (listener[0].equals(ch.getUuid())) {
                        ((Consumer<byte[]>) listener[1]).accept(value.clone());
                    }
                }
            }
            later(to -> to.onCharacteristicWrite(gatt, ch, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            synchronized (Peripheral.this) {
                if (CLIENT_CONFIG.equals(descriptor.getUuid()) && value != null && value.length > 0) {
                    if (value[0] != 0) {
                        subscribed.add(descriptor.getCharacteristic().getUuid());
                    } else {
                        subscribed.remove(descriptor.getCharacteristic().getUuid());
                    }
                }
            }
            later(to -> {
                to.onDescriptorWrite(gatt, descriptor, status);
                synchronized (Peripheral.this) {
                    flush();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            later(to -> to.onCharacteristicRead(gatt, ch, value, status));
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        for (UUID service : services.keySet()) {
            boolean base = service.toString().endsWith("-0000-1000-8000-00805f9b34fb") && service.toString().startsWith("0000");
            if (base) {
                int short16 = (int) (service.getMostSignificantBits() >>> 32);
                out.write(3);
                out.write(0x03);
                out.write(short16 & 0xff);
                out.write(short16 >> 8);
            } else {
                out.write(17);
                out.write(0x07);
                for (int i = 0; i < 8; i++) out.write((int) (service.getLeastSignificantBits() >>> (8 * i)));
                for (int i = 0; i < 8; i++) out.write((int) (service.getMostSignificantBits() >>> (8 * i)));
            }
        }
        for (Map.Entry<UUID, byte[]> e : serviceData.entrySet()) {
            int short16 = (int) (e.getKey().getMostSignificantBits() >>> 32);
            out.write(3 + e.getValue().length);
            out.write(0x16);
            out.write(short16 & 0xff);
            out.write(short16 >> 8);
            out.write(e.getValue(), 0, e.getValue().length);
        }
        return out.toByteArray();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static String hex(byte[] value) {
        StringBuilder s = new StringBuilder();
        for (byte b : value) {
            s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xff));
        }
        return s.toString();
    }

    // Robolectric's shadows are reached by reflection: this file is built with the app, not the tests.

    private static Class<?> type(String name) {
        try {
            return Class.forName(name, true, Peripheral.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("runs only under Robolectric", e);
        }
    }

    private static Object shadow(Object real) {
        return invoke(null, method(type("org.robolectric.shadow.api.Shadow"), "extract", 1), real);
    }

    private static Object call(Object target, String name, Object... args) {
        return invoke(target, method(target.getClass(), name, args.length), args);
    }

    private static Method method(Class<?> type, String name, int arity) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == arity) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalStateException("no " + name);
    }

    private static Object invoke(Object target, Method m, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
