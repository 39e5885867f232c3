/*
 * Gathers Bluetooth connection problems from every device and delivers them to one
 * OnConnectExceptionListener on a dedicated background thread. The notify methods only queue
 * messages while a listener is set and the thread runs: arg1 1 carries a finished ExcepetionRecord
 * for direct delivery, and arg1 2 carries a GATT status map that comes back to handleGattStatus.
 * There each event goes to a ConnectionTracker kept per normalized address, which reports through
 * connectionListener. A tracker only analyzes events after startConnectionRecord has begun a
 * record for it.
 */
package com.calrovia.ble.connection;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.connection.record.ExceptionType;
import com.calrovia.ble.core.log.ExceptionLogger;
import com.calrovia.ble.core.log.level.LogLevel;
import com.calrovia.ble.device.protocol.ProtocolHandler;
import com.calrovia.ble.device.protocol.impl.MonitoredProtocolHandler;
import com.calrovia.ble.util.AddressUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/// <summary>
/// 连接异常分析报告的统一管理类.
/// </summary>
public final class ConnectionExceptionManager extends ExceptionLogger {

    private static ConnectionExceptionManager instance;

    /**
     * Maps a normalized MAC address to its ConnectionTracker; entries are never removed.
     */
    private Map connectionTrackers;

    /**
     * Set to null by stopHandlerThread and never recreated.
     */
    private HandlerThread handlerThread;

    private Handler handler;
    //连接异常管理类的回调函数
    private ConnectionListener connectionListener = new ConnectionCallback(this);

    /**
     * Package-private so ExceptionHandler can recheck it when each message is processed.
     */
    OnConnectExceptionListener exceptionListener = null;

    boolean enabled = false;


    /**
     * Locks the class on every call, so concurrent first calls cannot create two managers and two
     * threads.
     */
    public static ConnectionExceptionManager getInstance() {
        synchronized (ConnectionExceptionManager.class) {
            if (instance == null) {
                instance = new ConnectionExceptionManager();
            }
            return instance;
        }
    }

    private ConnectionExceptionManager() {
        // Started before getLooper, which returns null for a thread that has not been started.
        this.handlerThread = new HandlerThread("BluetoothExceptionHandler");
        handlerThread.start();
        this.handler = new ExceptionHandler(this, handlerThread.getLooper());
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        // Concurrent because trackers are created both on caller threads and on the handler
        // thread.
        connectionTrackers = new ConcurrentSkipListMap();
    }


    /**
     * Synchronized so simultaneous requests for one address yield one tracker. An existing tracker
     * keeps the protocol and device info it was built with, and later arguments are ignored. A
     * null or empty address returns null.
     */
    private synchronized ConnectionTracker getOrCreateTracker(String macAddress, ProtocolHandler protocol, LsDeviceInfo lsDeviceInfo) {
        if (TextUtils.isEmpty(macAddress) || null == connectionTrackers) {
            return null;
        }
        String formatted = AddressUtil.normalizeAddress(macAddress);
        ConnectionTracker tracker = (ConnectionTracker) connectionTrackers.get(formatted);
        if (null == tracker) {
            // The tracker takes its MAC address from lsDeviceInfo, not from this key.
            tracker = new ConnectionTracker(lsDeviceInfo, protocol, connectionListener);
            connectionTrackers.put(formatted, tracker);
        }
        return tracker;
    }

    static void handleGattStatus(ConnectionExceptionManager connectionExceptionManager, Map data) {
        connectionExceptionManager.handleGattStatus(data);
    }

    /**
     * Runs on the handler thread for arg1 2 messages; a missing status entry fails to unbox and is
     * caught and logged like any other error.
     */
    private void handleGattStatus(Map data) {
        try {
            if (null == data) {
                return;
            }
            BluetoothGatt gatt = (BluetoothGatt) data.get("Bluetooth Gatt");
            if (null == gatt || null == gatt.getDevice() || null == gatt.getDevice().getAddress()) {
                String infor = "failed to handle gatt status change,is null ? gatt=" + gatt;
                this.printLogMessage(getAdvancedLogInfo(null, infor, LogLevel.Warning_Message, null, true));
                return;
            }
            String address = AddressUtil.normalizeAddress(gatt.getDevice().getAddress());
            int gattStatus = (Integer) data.get("Gatt Status");
            int connectStatus = (Integer) data.get("Connect Status");
            ProtocolHandler protocol = (ProtocolHandler) data.get("Protocol Handler");
            ConnectionTracker tracker = getOrCreateTracker(address, protocol, protocol.getDeviceInfo());
            if (null != tracker) {
                tracker.onGattStateChanged(gatt, gattStatus, connectStatus);
            }
        } catch (Exception ex) {
            this.printLogMessage(getGeneralLogInfo(null, "failed to analyze status change event,has exception..." + ex.toString(), LogLevel.Program_Exception, null, false));
            ex.printStackTrace();
        }
    }

    /**
     * While false, every notify and start method returns without queuing anything.
     */
    private boolean isReady() {
        return this.enabled && null != this.exceptionListener && null != handler;
    }

    /// <summary>
    /// 蓝牙Gatt连接变化事件.
    /// </summary>
    /// <param name="gatt"></param>
    /// <param name="status"></param>
    /// <param name="newState"></param>
    /// <param name="protocol"></param>
    public void notifyGattStatus(BluetoothGatt gatt, int status, int newState, ProtocolHandler protocol) {
        // Only MonitoredProtocolHandler instances are tracked.
        if (isReady() && null != gatt && null != protocol && null != handler && protocol instanceof MonitoredProtocolHandler) {
            Map map = new HashMap();
            map.put("Bluetooth Gatt", gatt);
            map.put("Gatt Status", status);
            map.put("Connect Status", newState);
            map.put("Protocol Handler", protocol);
            Message msg = handler.obtainMessage();
            msg.obj = map;
            // arg1 2 routes the map to handleGattStatus on the handler thread.
            msg.arg1 = 2;
            handler.sendMessage(msg);
        }
    }

    /// <summary>
    /// 添加异常监听事件.
    /// </summary>
    /// <param name="lsListener"></param>
    public void setExceptionListener(OnConnectExceptionListener lsListener) {
        this.exceptionListener = lsListener;
        // Null disables notification; messages already queued are then dropped by
        // ExceptionHandler.
        this.enabled = null != exceptionListener;
    }

    /// <summary>
    /// 向异常队列添加异常通知事件请求
    /// </summary>
    /// <param name="typeCase">异常类型</param>
    public void notifyException(ExceptionType typeCase, LsDeviceInfo device) {
        // A null device still yields a record, with null firmware version and model number.
        if (isReady() && null != typeCase) {
            String firmwareVersion = null;
            String modelNumber = null;
            if (null != device) {
                firmwareVersion = device.getFirmwareVersion();
                modelNumber = device.getModelNumber();
            }
            ExcepetionRecord record = new ExcepetionRecord(typeCase.getValue(), firmwareVersion, modelNumber);
            Message msg = handler.obtainMessage();
            // arg1 1 sends the record straight to the listener, bypassing the trackers.
            msg.arg1 = 1;
            msg.obj = record;
            handler.sendMessage(msg);

        }
    }

    /**
     * 向异常队列添加异常通知事件请求
     *
     * @param typeCase
     * @param device
     * @param protocol
     */
    public void notifyExceptionWithProtocol(ExceptionType typeCase, LsDeviceInfo device, ProtocolHandler protocol) {

        // Unlike notifyException, this requires a device and a MonitoredProtocolHandler; the
        // protocol is not stored in the record.
        if (isReady() && null != typeCase && null != device && null != protocol && protocol instanceof MonitoredProtocolHandler) {
            String firmwareVersion = null;
            String modelNumber = null;
            if (null != device) {
                firmwareVersion = device.getFirmwareVersion();
                modelNumber = device.getModelNumber();
            }
            ExcepetionRecord record = new ExcepetionRecord(typeCase.getValue(), firmwareVersion, modelNumber);
            Message msg = handler.obtainMessage();
            msg.arg1 = 1;
            msg.obj = record;
            handler.sendMessage(msg);

        }
    }

    /**
     * Must run before a device's GATT events can be analyzed; calling it again replaces the
     * tracker's current record.
     */
    public void startConnectionRecord(LsDeviceInfo device, BluetoothGatt gatt, ProtocolHandler protocol) {
        if (isReady() && null != device && null != protocol && protocol instanceof MonitoredProtocolHandler) {
            ConnectionTracker tracker = getOrCreateTracker(device.getMacAddress(), protocol, device);
            if (null != tracker) {
                tracker.startRecord(gatt);
            }
        }
    }


    /**
     * quitSafely lets messages that are already due finish; clearing handler then makes isReady
     * false for good.
     */
    public void stopHandlerThread() {
        try {
            if (null != handlerThread) {
                handlerThread.quitSafely();
                handlerThread = null;
                handler = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
