/*
 * Runs a single-instance Bluetooth LE manager for one family of bands, sharing one scan between
 * searching and keeping measure devices connected, plus a pairing session and per-band data
 * sessions. Each scan result that carries the band service data goes to the search callback if it
 * passes the search filters. The same result makes the manager connect a listed measure device
 * that has no session while the receive service runs. Sessions live in a map keyed by normalized
 * address, and each registration or loss re-runs updateScan, so scanning continues only while a
 * search runs or a listed band is still unconnected. Setting listeners wait under
 * "address/command" keys until the band acknowledges or drops the link. initialize must succeed
 * first; otherwise every search, pairing and receive request returns false.
 */
package com.calrovia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerNightMode;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceType;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.HeartRateDetectionMode;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerScreenMode;
import com.calrovia.ble.bean.constant.PedometerWearingStyles;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.core.scan.ScanCache;
import com.calrovia.ble.device.protocol.impl.MonitoredProtocolHandler;
import com.calrovia.ble.util.AddressUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The band manager: searches bands, pairs them, keeps the measure devices connected while the
 * data-receive service runs, and sends them settings. The protocol is in MonitoredProtocolHandler.
 * <p>
 * A band advertises MonitoredProtocolHandler.SERVICE_UUID with service data [flags][type code]:
 * flags bit 0 = pairing broadcast, bit 1 = already paired; type code 0x04 = pedometer.
 * Addresses are matched in any spelling (with or without colons, any case).
 */
public class LsBleManager {
    private static final String TAG = "LsBleManager";

    /** OnSettingListener / PairCallback code when the band is not connected. */
    public static final int ERROR_NOT_CONNECTED = -1;
    /** PairCallback code when the band dropped the link before answering. */
    public static final int PAIR_DISCONNECTED = -2;

    /**
     * Command codes passed to handler.send. The same numbers come back in onAcknowledge and form
     * the second half of each settingListeners key, so a listener waits only for the answer to its
     * own command. CMD_USER_INFO is also sent automatically when a band becomes ready.
     */
    private static final int CMD_USER_INFO = 0x83;
    private static final int CMD_STEP_GOAL = 0x84;
    private static final int CMD_SCREEN_MODE = 0x85;
    private static final int CMD_WEARING_STYLE = 0x86;
    private static final int CMD_HEART_RATE_DETECTION = 0x87;
    private static final int CMD_SEDENTARY = 0x88;
    private static final int CMD_NIGHT_MODE = 0x89;
    private static final int CMD_ALARM_CLOCK = 0x8A;
    private static final int CMD_MESSAGE_REMIND = 0x8B;
    private static final int CMD_MESSAGE = 0x8C;
    private static final int CMD_GATT_SERVICE_TYPE = 0x8D;

    /**
     * Created lazily by the synchronized getInstance, so every caller in the process shares one
     * set of sessions and listeners.
     */
    private static LsBleManager instance;

    /**
     * Holds the application context when there is one, since the singleton keeps it for the life
     * of the process.
     */
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private boolean initialized = false;
    /**
     * Volatile so getLsBleManagerStatus sees writes from Bluetooth callback threads. Whenever a
     * search or pairing ends, the status falls back to DATA_RECEIVING while the receive service
     * runs, otherwise to FREE.
     */
    private volatile ManagerStatus status = ManagerStatus.FREE;

    /**
     * Non-null exactly while a search runs; updateScan reads it to decide whether the scanner must
     * stay on.
     */
    private SearchCallback searchCallback;
    private List<DeviceType> searchTypes;
    private BroadcastType searchBroadcastType;
    /**
     * Addresses already reported in the current search, so each band is reported once;
     * searchLsDevice clears it for every new search.
     */
    private final Set<String> searchFound = new HashSet<>();
    /**
     * True once startScan succeeded; onScanFailed resets it so the next updateScan starts the
     * scanner again instead of assuming it still runs.
     */
    private boolean scanning = false;

    /**
     * The only pairing in progress. finishPairing compares handler identity with it, so events
     * from a cancelled or replaced handler are dropped.
     */
    private MonitoredProtocolHandler pairingHandler;
    private PairCallback pairCallback;

    /** Measure devices by normalized MAC address. */
    private final Map<String, LsDeviceInfo> measureDevices = new ConcurrentHashMap<>();
    /** Open sessions of the data-receive service, by normalized MAC address. */
    private final Map<String, MonitoredProtocolHandler> sessions = new ConcurrentHashMap<>();
    private ReceiveDataCallback receiveDataCallback;
    /**
     * True between startDataReceiveService and stopDataReceiveService. While it is set, onScanned
     * connects listed bands and updateScan keeps scanning for unconnected ones.
     */
    private boolean receiving = false;

    /** User info sent at the next connection: per normalized MAC, or for any band under "". */
    private final Map<String, PedometerUserInfo> pendingUserInfo = new ConcurrentHashMap<>();
    /** Listeners waiting for the band's acknowledgement, by address and command. */
    private final Map<String, OnSettingListener> settingListeners = new ConcurrentHashMap<>();
    /** Bands told to show phone messages. */
    private final Set<String> messageRemindBands = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Gate for sendMessage; only the register and unregister methods change it.
     */
    private boolean messageServiceRegistered = false;

    private LsBleManager() {
    }

    public static synchronized LsBleManager getInstance() {
        if (instance == null) {
            instance = new LsBleManager();
        }
        return instance;
    }

    public boolean hasInitialized() {
        return initialized;
    }

    /**
     * Takes the Bluetooth adapter; false when the phone has none.
     */
    public boolean initialize(Context context) {
        // A null application context falls back to the given context, so initialize still works in
        // contexts that return none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        // initialized is the guard that lets isBluetoothOn dereference bluetoothAdapter; it is
        // false when the system has no Bluetooth service or adapter.
        initialized = bluetoothAdapter != null;
        return initialized;
    }

    public ManagerStatus getLsBleManagerStatus() {
        return status;
    }

    private boolean isBluetoothOn() {
        // The short-circuit keeps bluetoothAdapter from being touched before initialize has set
        // it.
        return initialized && bluetoothAdapter.isEnabled();
    }

    // ---------------------------------------------------------------- search

    /**
     * Reports every band of the given types whose broadcast fits the type, once, until stopSearch.
     */
    public boolean searchLsDevice(SearchCallback callback, List<DeviceType> deviceTypes, BroadcastType broadcastType) {
        // With Bluetooth off or no callback, nothing changes: the earlier search state and status
        // stay as they were.
        if (callback == null || !isBluetoothOn()) {
            return false;
        }
        searchCallback = callback;
        searchTypes = deviceTypes;
        // A null broadcast type searches both pairing and normal broadcasts.
        searchBroadcastType = broadcastType == null ? BroadcastType.ALL : broadcastType;
        searchFound.clear();
        status = ManagerStatus.SCANNING;
        if (startScan()) {
            return true;
        }
        // If the scanner cannot start, stopSearch clears the callback and restores the status that
        // SCANNING replaced.
        stopSearch();
        return false;
    }

    public void stopSearch() {
        searchCallback = null;
        // Only a status of SCANNING is rolled back, so a pairing started during the search keeps
        // PAIRING.
        if (status == ManagerStatus.SCANNING) {
            status = receiving ? ManagerStatus.DATA_RECEIVING : ManagerStatus.FREE;
        }
        // The scan may stay on after a search ends if the receive service still waits for a listed
        // band.
        updateScan();
    }

    /**
     * One callback instance serves both startScan and stopScan; the stop call must receive the
     * same object to end that scan.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanned(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed " + errorCode);
            scanning = false;
        }
    };

    private boolean startScan() {
        // If a scan already runs, it is reused; search and receive share it, and its filter does
        // not depend on the search settings.
        if (scanning) {
            return true;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // The service UUID filter means onScanned only sees bands of this protocol; low latency
        // favours fast discovery over battery use.
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MonitoredProtocolHandler.SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, scanCallback);
            scanning = true;
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to scan", e);
        }
        return scanning;
    }

    /**
     * Scans while a search runs or a measure device still waits to be connected.
     */
    private synchronized void updateScan() {
        // Example: no search, receiving with bands A and B listed and only A in sessions. B has no
        // session, so wanted becomes true and the scan keeps running. Once B connects, the next
        // call stops it.
        boolean wanted = searchCallback != null;
        if (receiving) {
            for (String address : measureDevices.keySet()) {
                if (!sessions.containsKey(address)) {
                    wanted = true;
                }
            }
        }
        if (wanted) {
            if (isBluetoothOn()) {
                startScan();
            }
        } else if (scanning) {
            // The flag is cleared before stopScan, so a permission failure while stopping still
            // leaves the manager treating the scan as off.
            scanning = false;
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                try {
                    scanner.stopScan(scanCallback);
                } catch (SecurityException e) {
                    Log.w(TAG, "no permission to stop the scan", e);
                }
            }
        }
    }

    private void onScanned(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        if (device == null || record == null) {
            return;
        }
        byte[] serviceData = record.getServiceData(new ParcelUuid(MonitoredProtocolHandler.SERVICE_UUID));
        // Results need at least the flags byte and the type byte of the service data; shorter or
        // missing data is ignored entirely.
        if (serviceData == null || serviceData.length < 2) {
            return;
        }
        // Every valid band sighting is cached, even those the current search filters out, and
        // whether or not a search runs.
        ScanCache.getInstance().putScanResult(result);
        String address = AddressUtil.normalizeAddress(device.getAddress());
        int flags = serviceData[0] & 0xFF;
        // The type code becomes two uppercase hex digits, e.g. byte 0x04 gives "04", to compare
        // with DeviceType.getCode(). Flags 0x03 mean a pairing broadcast from a band already
        // paired.
        String typeCode = String.format("%02X", serviceData[1] & 0xFF);

        SearchCallback callback = searchCallback;
        // searchFound.add comes last, so an address is only marked as reported once the other
        // filters have passed. A second sighting in the same search returns false and is not
        // reported again.
        if (callback != null && acceptsBroadcast((flags & 0x01) != 0) && acceptsType(typeCode) && searchFound.add(address)) {
            LsDeviceInfo info = new LsDeviceInfo();
            // The MAC gets the colon form, the broadcast ID keeps the normalized form, and the
            // device ID is the normalized address byte-reversed.
            info.setMacAddress(AddressUtil.toColonAddress(address));
            info.setBroadcastID(address);
            info.setDeviceId(reversedAddress(address));
            info.setDeviceName(record.getDeviceName() != null ? record.getDeviceName() : "");
            info.setDeviceType(typeCode);
            info.setPairStatus((flags & 0x02) != 0 ? 1 : 0);
            info.setProtocolType("A2");
            callback.onSearchResults(info);
        }

        // This check is independent of any search. A listed measure device seen without an open
        // session is connected while the receive service runs.
        LsDeviceInfo measureDevice = measureDevices.get(address);
        if (receiving && measureDevice != null && !sessions.containsKey(address)) {
            connectMeasureDevice(measureDevice, device);
        }
    }

    private boolean acceptsBroadcast(boolean pairingBroadcast) {
        // ALL accepts every broadcast and PAIR accepts only pairing broadcasts. Any other type
        // accepts only broadcasts without the pairing bit.
        return searchBroadcastType == BroadcastType.ALL
                || (searchBroadcastType == BroadcastType.PAIR) == pairingBroadcast;
    }

    private boolean acceptsType(String typeCode) {
        // A null or empty type list means every device type passes.
        if (searchTypes == null || searchTypes.isEmpty()) {
            return true;
        }
        for (DeviceType type : searchTypes) {
            if (type.getCode().equals(typeCode)) {
                return true;
            }
        }
        return false;
    }

    /** "AABBCCDDEEFF" gives "FFEEDDCCBBAA", the band's device ID. */
    private static String reversedAddress(String address) {
        StringBuilder sb = new StringBuilder();
        // Walks two characters at a time from the end, so the byte order reverses while each pair
        // of hex digits keeps its own order.
        for (int i = address.length() - 2; i >= 0; i -= 2) {
            sb.append(address, i, i + 2);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- pairing

    /**
     * Connects to the band and asks it to pair. The callback gets the band's full information and
     * the password it issued, or an error status.
     */
    public boolean pairingWithDevice(LsDeviceInfo deviceInfo, PairCallback callback) {
        if (deviceInfo == null || callback == null || !isBluetoothOn()) {
            return false;
        }
        // Any earlier pairing is closed first, using that handler's own device info so the address
        // check in cancelDevicePairing matches. Its callback is not called.
        cancelDevicePairing(pairingHandler == null ? null : pairingHandler.getDeviceInfo());
        pairCallback = callback;
        status = ManagerStatus.PAIRING;
        // getRemoteDevice takes the colon form, so the caller's address may be spelled either way.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(AddressUtil.toColonAddress(deviceInfo.getMacAddress()));
        pairingHandler = new MonitoredProtocolHandler(context, deviceInfo, pairListener);
        // The rest of the pairing flow runs in pairListener: onReady sends user info and the pair
        // request, and onPairResult or onDisconnected ends it.
        pairingHandler.connect(device);
        return true;
    }

    public void cancelDevicePairing(LsDeviceInfo deviceInfo) {
        MonitoredProtocolHandler handler = pairingHandler;
        // Acts only when the given device is the one being paired; any other address, or null,
        // changes nothing. The pair callback is never called on cancel.
        if (handler != null && deviceInfo != null
                && handler.getAddress().equals(AddressUtil.normalizeAddress(deviceInfo.getMacAddress()))) {
            pairingHandler = null;
            pairCallback = null;
            handler.close();
            status = receiving ? ManagerStatus.DATA_RECEIVING : ManagerStatus.FREE;
        }
    }

    private void finishPairing(MonitoredProtocolHandler handler, LsDeviceInfo result, int pairStatus) {
        // The callback is read before the identity check and the fields are cleared before it is
        // called, so the callback may start a new pairing without it being undone here.
        PairCallback callback = pairCallback;
        // A handler that was cancelled or replaced no longer equals pairingHandler, so its late
        // results or disconnects are ignored. This includes the disconnect that the close below
        // may cause.
        if (handler != pairingHandler) {
            return;
        }
        pairingHandler = null;
        pairCallback = null;
        handler.close();
        status = receiving ? ManagerStatus.DATA_RECEIVING : ManagerStatus.FREE;
        if (callback != null) {
            callback.onPairResults(result, pairStatus);
        }
    }

    private final MonitoredProtocolHandler.Listener pairListener = new MonitoredProtocolHandler.Listener() {
        @Override
        public void onReady(MonitoredProtocolHandler handler) {
            // The per-band user info wins over the one stored under "", and it goes out before the
            // pair request so the band has it before it answers.
            PedometerUserInfo userInfo = userInfoFor(handler.getAddress());
            if (userInfo != null) {
                handler.send(CMD_USER_INFO, encodeUserInfo(userInfo));
            }
            handler.send(MonitoredProtocolHandler.CMD_PAIR_REQUEST, timePayload());
        }

        @Override
        public void onDisconnected(MonitoredProtocolHandler handler) {
            // A link lost before any pair result reports PAIR_DISCONNECTED with the device info
            // the pairing was started with.
            finishPairing(handler, handler.getDeviceInfo(), PAIR_DISCONNECTED);
        }

        @Override
        public void onPairResult(MonitoredProtocolHandler handler, int pairStatus, String password) {
            LsDeviceInfo source = handler.getDeviceInfo();
            // The result is a copy, so the caller's LsDeviceInfo is not modified. Status 0 marks
            // success, and only then are the issued password and pairStatus 1 set; other statuses
            // pass through unchanged.
            LsDeviceInfo result = copy(source);
            PedometerInfo info = handler.getPedometerInfo();
            if (info != null) {
                result.setManufactureName(info.getManufactureName());
                result.setModelNumber(info.getModelNumber());
                result.setFirmwareVersion(info.getFirmwareVersion());
                result.setHardwareVersion(info.getHardwareVersion());
                result.setSoftwareVersion(info.getSoftwareVersion());
                result.setDeviceSn(info.getDeviceSn());
            }
            if (pairStatus == 0) {
                result.setPassword(password);
                result.setPairStatus(1);
            }
            finishPairing(handler, result, pairStatus);
        }

        @Override
        public void onMeasureData(MonitoredProtocolHandler handler, Object data, PacketProfile profile) {
        }

        @Override
        public void onAcknowledge(MonitoredProtocolHandler handler, int command, int status) {
        }
    };

    /**
     * A field-by-field copy taking every field the result may carry.
     */
    private static LsDeviceInfo copy(LsDeviceInfo source) {
        LsDeviceInfo info = new LsDeviceInfo();
        info.setDeviceName(source.getDeviceName());
        info.setMacAddress(source.getMacAddress());
        info.setBroadcastID(source.getBroadcastID());
        info.setDeviceId(source.getDeviceId());
        info.setDeviceSn(source.getDeviceSn());
        info.setDeviceType(source.getDeviceType());
        info.setPairStatus(source.getPairStatus());
        info.setPassword(source.getPassword());
        info.setProtocolType(source.getProtocolType());
        info.setManufactureName(source.getManufactureName());
        info.setModelNumber(source.getModelNumber());
        info.setFirmwareVersion(source.getFirmwareVersion());
        info.setHardwareVersion(source.getHardwareVersion());
        info.setSoftwareVersion(source.getSoftwareVersion());
        info.setSystemId(source.getSystemId());
        return info;
    }

    // ---------------------------------------------------------------- data receive

    /**
     * User info for the bands' next connection: for the band named by its MAC address, or for any
     * band when it names none.
     */
    public void setPedometerUserInfo(PedometerUserInfo userInfo) {
        if (userInfo != null) {
            // An address that normalizes to null, including a missing one, stores the info under
            // "" as the default for all bands. A later call for the same key replaces the earlier
            // info.
            String address = AddressUtil.normalizeAddress(userInfo.getMacAddress());
            pendingUserInfo.put(address == null ? "" : address, userInfo);
        }
    }

    /**
     * Entries are read but never removed, so the same user info is sent again at each later
     * connection until replaced.
     */
    private PedometerUserInfo userInfoFor(String address) {
        PedometerUserInfo userInfo = pendingUserInfo.get(address);
        return userInfo != null ? userInfo : pendingUserInfo.get("");
    }

    public void addMeasureDevice(LsDeviceInfo deviceInfo) {
        if (deviceInfo != null && deviceInfo.getMacAddress() != null) {
            // The key is the normalized MAC, so the same band given in another spelling replaces
            // its earlier entry instead of adding a second.
            measureDevices.put(AddressUtil.normalizeAddress(deviceInfo.getMacAddress()), deviceInfo);
            // If the receive service runs, this starts the scan for the newly listed band.
            updateScan();
        }
    }

    /**
     * Replaces the measure devices; null removes them all.
     */
    public void setMeasureDevice(List<LsDeviceInfo> devices) {
        // Clearing before adding means a band in both the old and new list keeps its open session,
        // since dropSessionsOfRemovedDevices only closes sessions whose key is missing.
        measureDevices.clear();
        if (devices != null) {
            for (LsDeviceInfo device : devices) {
                addMeasureDevice(device);
            }
        }
        dropSessionsOfRemovedDevices();
        updateScan();
    }

    /**
     * Removes the measure device with this MAC address or broadcast ID and ends its connection.
     * Returns the number of devices removed.
     */
    public int deleteMeasureDevice(String address) {
        String key = AddressUtil.normalizeAddress(address);
        int removed = 0;
        if (key != null) {
            // ConcurrentHashMap allows removing during this iteration. A single call may remove
            // more than one device when one key equals the address and another's broadcast ID
            // normalizes to it.
            for (Map.Entry<String, LsDeviceInfo> entry : measureDevices.entrySet()) {
                if (entry.getKey().equals(key) || key.equals(AddressUtil.normalizeAddress(entry.getValue().getBroadcastID()))) {
                    measureDevices.remove(entry.getKey());
                    removed++;
                }
            }
        }
        dropSessionsOfRemovedDevices();
        updateScan();
        return removed;
    }

    private void dropSessionsOfRemovedDevices() {
        for (Map.Entry<String, MonitoredProtocolHandler> entry : sessions.entrySet()) {
            // Each session is taken out of the map before close, so any onDisconnected that close
            // causes fails the conditional remove in dataListener and reports nothing.
            if (!measureDevices.containsKey(entry.getKey())) {
                sessions.remove(entry.getKey());
                entry.getValue().close();
            }
        }
    }

    /**
     * Starts looking for the measure devices and connects each one it sees; the callback gets
     * their connection changes and data.
     */
    public boolean startDataReceiveService(ReceiveDataCallback callback) {
        // Measure devices must be added before starting; with none listed nothing changes and
        // false is returned.
        if (callback == null || measureDevices.isEmpty() || !isBluetoothOn()) {
            return false;
        }
        receiveDataCallback = callback;
        receiving = true;
        // A running search or pairing keeps its status, and leaving it later yields DATA_RECEIVING
        // because receiving is already set.
        if (status == ManagerStatus.FREE) {
            status = ManagerStatus.DATA_RECEIVING;
        }
        updateScan();
        // True when the scan is on or some band is already connected; false means no scan could
        // start and no session exists.
        return scanning || !sessions.isEmpty();
    }

    /**
     * Stops looking for the measure devices and ends their connections, without further callbacks.
     */
    public void stopDataReceiveService() {
        receiving = false;
        // The callback is cleared before the sessions close, so notifyState reports no
        // DISCONNECTED for them.
        receiveDataCallback = null;
        for (MonitoredProtocolHandler handler : sessions.values()) {
            handler.close();
        }
        sessions.clear();
        if (status == ManagerStatus.DATA_RECEIVING) {
            status = ManagerStatus.FREE;
        }
        updateScan();
    }

    public DeviceConnectState checkDeviceConnectState(String address) {
        if (address == null) {
            return DeviceConnectState.DISCONNECTED;
        }
        // First looks up the session by normalized MAC, then falls back to matching the given
        // value against each session's broadcast ID.
        MonitoredProtocolHandler handler = sessions.get(AddressUtil.normalizeAddress(address));
        if (handler == null) {
            for (MonitoredProtocolHandler session : sessions.values()) {
                if (AddressUtil.normalizeAddress(address).equals(AddressUtil.normalizeAddress(session.getDeviceInfo().getBroadcastID()))) {
                    handler = session;
                }
            }
        }
        if (handler == null || !handler.isActive()) {
            return DeviceConnectState.DISCONNECTED;
        }
        // An active handler that is not yet ready counts as CONNECTING; only a ready one is
        // CONNECTED_SUCCESS.
        return handler.isReady() ? DeviceConnectState.CONNECTED_SUCCESS : DeviceConnectState.CONNECTING;
    }

    private void connectMeasureDevice(LsDeviceInfo deviceInfo, BluetoothDevice device) {
        MonitoredProtocolHandler handler = new MonitoredProtocolHandler(context, deviceInfo, dataListener);
        // The session is registered before connecting, so further sightings of the same address do
        // not open a second connection. The updateScan that follows can stop the scan once every
        // listed band has a session.
        sessions.put(handler.getAddress(), handler);
        updateScan();
        // CONNECTING is reported before connect, so the callback hears it before any later state
        // of this band.
        notifyState(handler, DeviceConnectState.CONNECTING);
        handler.connect(device);
    }

    /** The address the receive callback names a band by: its broadcast ID, else its bare MAC. */
    private static String callbackAddress(MonitoredProtocolHandler handler) {
        String broadcastId = handler.getDeviceInfo().getBroadcastID();
        // A null or empty broadcast ID falls back to the handler's normalized MAC.
        return broadcastId != null && !broadcastId.isEmpty() ? broadcastId : handler.getAddress();
    }

    private void notifyState(MonitoredProtocolHandler handler, DeviceConnectState state) {
        // The callback is read once into a local, so a concurrent stopDataReceiveService cannot
        // null it between the check and the call.
        ReceiveDataCallback callback = receiveDataCallback;
        if (callback != null) {
            callback.onDeviceConnectStateChange(state, callbackAddress(handler));
        }
    }

    private final MonitoredProtocolHandler.Listener dataListener = new MonitoredProtocolHandler.Listener() {
        @Override
        public void onReady(MonitoredProtocolHandler handler) {
            // On ready the band gets its user info, then the app hears CONNECTED_SUCCESS, then the
            // sync request with the phone's time is sent.
            PedometerUserInfo userInfo = userInfoFor(handler.getAddress());
            if (userInfo != null) {
                handler.send(CMD_USER_INFO, encodeUserInfo(userInfo));
            }
            notifyState(handler, DeviceConnectState.CONNECTED_SUCCESS);
            handler.send(MonitoredProtocolHandler.CMD_SYNC_REQUEST, timePayload());
        }

        @Override
        public void onDisconnected(MonitoredProtocolHandler handler) {
            // The two-argument remove succeeds only if this handler is still the session for its
            // address. Handlers already dropped by delete, replace or stop report nothing;
            // otherwise pending settings fail, DISCONNECTED is reported, and updateScan resumes
            // scanning to reconnect the band.
            if (sessions.remove(handler.getAddress(), handler)) {
                failPendingSettings(handler.getAddress());
                notifyState(handler, DeviceConnectState.DISCONNECTED);
                updateScan();
            }
        }

        @Override
        public void onPairResult(MonitoredProtocolHandler handler, int status, String password) {
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMeasureData(MonitoredProtocolHandler handler, Object data, PacketProfile profile) {
            ReceiveDataCallback callback = receiveDataCallback;
            if (callback == null) {
                return;
            }
            // Every packet goes to the generic callback first. Daily and hourly profiles carry a
            // List of PedometerData, which is then delivered again one record at a time.
            callback.onReceivePedometerMeasureData(data, profile, callbackAddress(handler));
            if (profile == PacketProfile.DAILY_MEASUREMENT_DATA || profile == PacketProfile.PER_HOUR_MEASUREMENT_DATA) {
                for (PedometerData record : (List<PedometerData>) data) {
                    callback.onReceivePedometerData(record);
                }
            }
        }

        @Override
        public void onAcknowledge(MonitoredProtocolHandler handler, int command, int status) {
            // The key joins the normalized address and the decimal command, e.g.
            // "AABBCCDDEEFF/136" for CMD_SEDENTARY 0x88. Removal means each listener hears at most
            // one answer; status 0 is success and any other status goes to onFailure.
            OnSettingListener listener = settingListeners.remove(handler.getAddress() + "/" + command);
            if (listener != null) {
                if (status == 0) {
                    listener.onSuccess(handler.getDeviceInfo().getMacAddress());
                } else {
                    listener.onFailure(status);
                }
            }
        }
    };

    /** Tells the listeners still waiting on this band that it is no longer connected. */
    private void failPendingSettings(String address) {
        for (String key : settingListeners.keySet()) {
            // The slash ends the address part, so only this band's keys match.
            if (key.startsWith(address + "/")) {
                OnSettingListener listener = settingListeners.remove(key);
                if (listener != null) {
                    listener.onFailure(ERROR_NOT_CONNECTED);
                }
            }
        }
    }

    /** Time (4) and zone offset in quarter hours (1). */
    private static byte[] timePayload() {
        long now = System.currentTimeMillis();
        // The zone offset becomes whole quarter hours, e.g. UTC+5:30 is 19800000 ms, giving 22. A
        // negative offset such as UTC-5 gives -20, and write keeps its low 8 bits (0xEC).
        int quarters = TimeZone.getDefault().getOffset(now) / (15 * 60 * 1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seconds since the epoch as 4 big-endian bytes.
        putInt(out, now / 1000, 4);
        out.write(quarters);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- settings

    /**
     * Sends a setting to a connected band; the listener hears the band's answer.
     */
    private void sendSetting(String macAddress, int command, byte[] payload, OnSettingListener listener) {
        String address = AddressUtil.normalizeAddress(macAddress);
        MonitoredProtocolHandler handler = address == null ? null : sessions.get(address);
        // An unknown band or one not yet ready fails at once with ERROR_NOT_CONNECTED, and nothing
        // is sent.
        if (handler == null || !handler.isReady()) {
            if (listener != null) {
                listener.onFailure(ERROR_NOT_CONNECTED);
            }
            return;
        }
        if (listener != null) {
            // The listener is stored before send, so an acknowledgement that arrives quickly still
            // finds it. A newer listener for the same band and command replaces the older one,
            // which then hears nothing.
            settingListeners.put(address + "/" + command, listener);
        }
        handler.send(command, payload);
    }

    /** Height cm (2), weight 0.1 kg (2), age (1), stride cm (2), length unit, hour system, heart-rate detection, week target steps (4), target kind. */
    private static byte[] encodeUserInfo(PedometerUserInfo info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Height and stride are scaled by 100 and weight by 10 before rounding, e.g. 1.75 gives
        // 175 (00 AF) and 68.5 gives 685 (02 AD). Age goes out as a single byte.
        putInt(out, Math.round(info.getHeight() * 100), 2);
        putInt(out, Math.round(info.getWeight() * 10), 2);
        out.write(info.getAge());
        putInt(out, Math.round(info.getStride() * 100), 2);
        // Null enum settings are sent as 0.
        out.write(info.getLengthUnit() == null ? 0 : info.getLengthUnit().getValue());
        out.write(info.getHourSystem() == null ? 0 : info.getHourSystem().getValue());
        out.write(info.isEnableHeartRateDetect() ? 1 : 0);
        putInt(out, info.getWeekTargetSteps(), 4);
        out.write(info.getTargetState() == null ? 0 : info.getTargetState().getValue());
        return out.toByteArray();
    }

    public void updatePedometerUserInfo(String macAddress, PedometerUserInfo userInfo, OnSettingListener listener) {
        sendSetting(macAddress, CMD_USER_INFO, encodeUserInfo(userInfo), listener);
    }

    public void updatePedometerStepGoal(String macAddress, boolean enable, int steps, OnSettingListener listener) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(enable ? 1 : 0);
        // Example: enabled with 10000 steps gives 01 00 00 27 10.
        putInt(out, steps, 4);
        sendSetting(macAddress, CMD_STEP_GOAL, out.toByteArray(), listener);
    }

    public void updatePedometerScreenMode(String macAddress, PedometerScreenMode mode, OnSettingListener listener) {
        sendSetting(macAddress, CMD_SCREEN_MODE, new byte[]{(byte) mode.getValue()}, listener);
    }

    public void updatePedometerWearingStyles(String macAddress, PedometerWearingStyles style, OnSettingListener listener) {
        sendSetting(macAddress, CMD_WEARING_STYLE, new byte[]{(byte) style.getValue()}, listener);
    }

    public void updatePedometerHeartDetectionMode(String macAddress, HeartRateDetectionMode mode, OnSettingListener listener) {
        sendSetting(macAddress, CMD_HEART_RATE_DETECTION, new byte[]{(byte) mode.getValue()}, listener);
    }

    /** Enable, count, then per period: enable, minutes (2), start hour, minute, end hour, minute, days, vibration duration, intensities, mode. */
    public void updatePedometerSedentary(String macAddress, boolean enable, List<PedometerSedentaryInfo> sedentaryInfos, OnSettingListener listener) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(enable ? 1 : 0);
        // The count byte is the list size; a null list sends the enable byte and a count of 0.
        out.write(sedentaryInfos == null ? 0 : sedentaryInfos.size());
        if (sedentaryInfos != null) {
            for (PedometerSedentaryInfo info : sedentaryInfos) {
                out.write(info.isEnableSedentaryReminder() ? 1 : 0);
                // Each period takes 12 bytes, so two periods make a 26-byte payload with the two
                // leading bytes.
                putInt(out, info.getEnableSedentaryTime(), 2);
                putTime(out, info.getReminderStartTime());
                putTime(out, info.getReminderEndTime());
                out.write(dayMask(info.getRepeatDay()));
                out.write(info.getVibrationDuration());
                out.write(info.getVibrationIntensity1());
                out.write(info.getVibrationIntensity2());
                out.write(info.getVibrationMode() == null ? 0 : info.getVibrationMode().getValue());
            }
        }
        sendSetting(macAddress, CMD_SEDENTARY, out.toByteArray(), listener);
    }

    public void updatePedometerNightMode(String macAddress, boolean enable, PedometerNightMode nightMode, OnSettingListener listener) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(enable ? 1 : 0);
        // Example: "22:30" to "06:00" with enable gives 01 16 1E 06 00.
        putTime(out, nightMode.getStartTime());
        putTime(out, nightMode.getEndTime());
        sendSetting(macAddress, CMD_NIGHT_MODE, out.toByteArray(), listener);
    }

    /** Enable, count, then per alarm: enable, hour, minute, days, vibration duration, intensities, mode. */
    public void updatePedometerAlarmClock(String macAddress, boolean enable, List<PedometerAlarmClock> alarmClocks, OnSettingListener listener) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(enable ? 1 : 0);
        out.write(alarmClocks == null ? 0 : alarmClocks.size());
        if (alarmClocks != null) {
            for (PedometerAlarmClock clock : alarmClocks) {
                // Each alarm takes 8 bytes after the enable and count bytes.
                out.write(clock.isEnableSwitch() ? 1 : 0);
                putTime(out, clock.getTime());
                out.write(dayMask(clock.getRepeatDay()));
                out.write(clock.getVibrationDuration());
                out.write(clock.getVibrationIntensity1());
                out.write(clock.getVibrationIntensity2());
                out.write(clock.getVibrationMode() == null ? 0 : clock.getVibrationMode().getValue());
            }
        }
        sendSetting(macAddress, CMD_ALARM_CLOCK, out.toByteArray(), listener);
    }

    /**
     * Switches the band's display of phone messages; while on, messages the NotificationService
     * hears are passed to the band.
     */
    public void updateMessageRemind(String macAddress, boolean enable, MessageType messageType, OnSettingListener listener) {
        String address = AddressUtil.normalizeAddress(macAddress);
        // The band's membership in messageRemindBands changes before sending, so it holds even
        // when the band is not connected and the listener gets ERROR_NOT_CONNECTED.
        if (address != null) {
            if (enable) {
                messageRemindBands.add(address);
            } else {
                messageRemindBands.remove(address);
            }
        }
        sendSetting(macAddress, CMD_MESSAGE_REMIND, new byte[]{(byte) (enable ? 1 : 0), (byte) messageType.getValue()}, listener);
    }

    public void setEnableGattServiceType(String macAddress, GattServiceType serviceType) {
        // No listener is registered, so the band's acknowledgement for this command finds none and
        // is dropped.
        sendSetting(macAddress, CMD_GATT_SERVICE_TYPE, new byte[]{(byte) serviceType.getValue()}, null);
    }

    public void registerMessageService() {
        messageServiceRegistered = true;
    }

    public void unregisterMessageService() {
        messageServiceRegistered = false;
    }

    /**
     * Passes a phone notification to every connected band that shows messages: message kind,
     * then sender app, title and text, each ended by a 0 byte.
     */
    public void sendMessage(String packageName, String title, String text) {
        // Until registerMessageService is called, notifications are dropped without sending
        // anything.
        if (!messageServiceRegistered) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MessageType.ALL.getValue());
        for (String part : new String[]{packageName, title, text}) {
            byte[] bytes = (part == null ? "" : part).getBytes(StandardCharsets.UTF_8);
            // Each part is capped at 64 UTF-8 bytes. The cut moves back past continuation bytes
            // (10xxxxxx), so no character is split. Example: 63 ASCII bytes followed by a 2-byte
            // "é": bytes[64] is a continuation byte, so length drops to 63 and the whole "é" is
            // left out.
            int length = Math.min(bytes.length, 64);
            while (length > 0 && length < bytes.length && (bytes[length] & 0xC0) == 0x80) {
                length--;
            }
            out.write(bytes, 0, length);
            out.write(0);
        }
        // The payload is built once and copied for each band. Only listed bands with a ready
        // session receive it; others are skipped without error.
        for (String address : messageRemindBands) {
            MonitoredProtocolHandler handler = sessions.get(address);
            if (handler != null && handler.isReady()) {
                handler.send(CMD_MESSAGE, out.toByteArray());
            }
        }
    }

    private static int dayMask(List<WeekDay> days) {
        int mask = 0;
        if (days != null) {
            for (WeekDay day : days) {
                // OR-ing makes repeated days harmless; a null or empty list gives 0, no repeat
                // days.
                mask |= day.getMask();
            }
        }
        return mask;
    }

    /** "HH:mm" or "HH:mm:ss" as hour and minute bytes. */
    private static void putTime(ByteArrayOutputStream out, String time) {
        // Only hour and minute are written, so "07:05:00" gives 7 and 5, and null gives 0 and 0. A
        // non-numeric part throws NumberFormatException.
        String[] parts = time == null ? new String[0] : time.split(":");
        out.write(parts.length > 0 ? Integer.parseInt(parts[0].trim()) : 0);
        out.write(parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    }

    private static void putInt(ByteArrayOutputStream out, long value, int length) {
        // Writes the lowest length bytes, most significant first; higher bits are dropped, e.g.
        // 70000 (0x11170) with length 2 gives 11 70.
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
