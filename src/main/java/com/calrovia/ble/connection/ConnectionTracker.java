/*
 * Follows one device's connection attempts and turns each GATT disconnect or failure into an
 * exception type for the shared listener. startRecord opens a record. onGattStateChanged stamps
 * the connect time on success, and otherwise classifies the record by failure status, by whether
 * it connected and by the time since start. A copy then goes to handleGattAction, which reports
 * serious outcomes at once and collects quick disconnects to detect frequent ones.
 */
package com.calrovia.ble.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.config.ConnectionSettings;
import com.calrovia.ble.core.connection.record.ConnectionRecord;
import com.calrovia.ble.core.connection.record.ConnectionState;
import com.calrovia.ble.core.connection.record.ExceptionType;
import com.calrovia.ble.core.connection.record.RecordQueue;
import com.calrovia.ble.core.connection.record.TimePeriodHelper;
import com.calrovia.ble.core.log.ExceptionLogger;
import com.calrovia.ble.core.log.level.LogLevel;
import com.calrovia.ble.core.scan.ScanCache;
import com.calrovia.ble.device.protocol.ProtocolHandler;
import com.calrovia.ble.device.protocol.impl.MonitoredProtocolHandler;
import com.calrovia.ble.util.AddressUtil;

/// <summary>
/// 连接记录的跟踪对象
/// </summary>
public class ConnectionTracker extends ExceptionLogger {

    private String macAddress;

    private LsDeviceInfo deviceInfo;

    /**
     * Null until startRecord; GATT events are ignored while it is null.
     */
    private ConnectionRecord currentRecord;

    private ProtocolHandler protocol;

    /**
     * Window of recent quick disconnects. It is replaced by an empty queue whenever it triggers a
     * report, and whenever a success, short disconnect or connect failure is seen.
     */
    private RecordQueue recentRecords;

    private ConnectionListener listener;



    /**
     * 创建一个新的ConnectionTracker对象.
     *
     * @param lsDeviceInfo
     */
    public ConnectionTracker(LsDeviceInfo lsDeviceInfo, ProtocolHandler connectProtocol, ConnectionListener listener) {
        this.protocol = connectProtocol;
        this.deviceInfo = lsDeviceInfo;
        this.listener = listener;
        this.currentRecord = null;
        this.recentRecords = new RecordQueue();
        // With null device info the address stays null, and both the scan-cache lookup and every
        // record use null.
        if(null != deviceInfo){
            this.macAddress = deviceInfo.getMacAddress();
        }
    }

    /**
     * 分析连接动作,用于定位蓝牙连接是否有问题.
     * <para>This method can be use to find out the analysis report of current bluetooth connection.</para>
     *
     * @param record
     */
    private void handleGattAction(ConnectionRecord record) {
        if (null == record) {
            return;
        }
        try {
            // 连接异常中断
            if (ConnectionState.CONNECTION_SUCCESS == record.getState() || ConnectionState.SHORT_DISCONNECT == record.getState()) {
                recentRecords = new RecordQueue();
                notifyListener(ExceptionType.ABNORMAL_DISCONNECTED, record);
            }
            // 连接创建失败
            else if (ConnectionState.CONNECT_FAILURE == record.getState()) {
                recentRecords = new RecordQueue();
                // Whether the device appears in the scan cache decides which connect-failure type
                // is reported.
                if (null != ScanCache.getInstance().getScanResult(macAddress)) {
                    notifyListener(ExceptionType.CONNECT_FAILURE_WITH_SCAN_RESULT, record);
                } else {
                    notifyListener(ExceptionType.CONNECT_FAILURE_WITHOUT_SCAN_RESULT, record);
                }
            }
            // GATT资源占用
            else if (ConnectionState.CONNECTION_ERROR == record.getState()) {
                notifyListener(ExceptionType.GATT_RESOURCE_BLOCKING, record);
            } else {
                // Remaining states, which from onGattStateChanged means INSTANT_DISCONNECT, fill
                // the window up to three records. A fourth is not added; instead it triggers a
                // check of the span from the start of the record at index 0 to the end of the one
                // peek returns.
                if (recentRecords.size() < 3) {
                    recentRecords.add(record);
                } else {
                    ConnectionRecord ofRecord = (ConnectionRecord) recentRecords.get(0);
                    ConnectionRecord tpRecord = (ConnectionRecord) recentRecords.peek();
                    TimePeriod timePeriod = AddressUtil.getTimePeriod(ofRecord.getStartTime(), tpRecord.getEndTime());
                    // Any span other than PERIOD_MAX, including null, is reported as frequent
                    // disconnection, and a PERIOD_MAX span as an abnormal disconnect; both empty
                    // the window.
                    if (TimePeriod.PERIOD_MAX != timePeriod) {
                        recentRecords = new RecordQueue();
                        notifyListener(ExceptionType.FREQUENTLY_DISCONNECTED, record);
                    } else if (null != timePeriod && timePeriod != TimePeriod.UNKNOWN) {
                        recentRecords = new RecordQueue();
                        notifyListener(ExceptionType.ABNORMAL_DISCONNECTED, record);
                    } else {
                        recentRecords.add(record);
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.printLogMessage(getGeneralLogInfo(null, "failed to analyze gatt action,exception=" + ex.toString(), LogLevel.Warning_Message, null, true));
        }
    }

    /**
     * 判断当前协议是否支持连接异常跟踪.
     *
     * @return
     */
    private boolean isSupportedProtocol() {
        boolean supproted = null != protocol && protocol instanceof MonitoredProtocolHandler;
        if (!supproted) {
            this.printLogMessage(getGeneralLogInfo(null, "failed to callback exception event,unsupported=" + protocol, LogLevel.Warning_Message, null, true));
        }
        return supproted;
    }

    private void notifyListener(ExceptionType type, ConnectionRecord record) {
        if (null == listener) {
            return;
        }
        // 协议未激活或设置未开启时,不上报异常断开
        if (ExceptionType.ABNORMAL_DISCONNECTED == type && (!protocol.isActive() || !ConnectionSettings.getInstance().isEnabled())) {
            return;
        }
        listener.onConnectionException(type, record, deviceInfo);
    }

    /**
     * Connected time 0 marks a record that never connected, which later separates a connect
     * failure from a disconnect.
     */
    public void startRecord(BluetoothGatt gatt) {
        long timestamp = System.currentTimeMillis();
        currentRecord = new ConnectionRecord(macAddress);
        currentRecord.setStartTime(timestamp);
        currentRecord.setState(ConnectionState.UNKNOWN);
        currentRecord.setConnectedTime(0L);
        currentRecord.setGatt(gatt);
    }

    public void onGattStateChanged(BluetoothGatt gatt, int status, int newState) {
        if(!isSupportedProtocol()){
            return;
        }
        if(null == currentRecord){
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && BluetoothProfile.STATE_CONNECTED == newState) {
            currentRecord.setConnectedTime(System.currentTimeMillis());
            currentRecord.setState(ConnectionState.UNKNOWN);
        } else {
            // Elapsed time is measured from the attempt's start, not from when it connected.
            TimePeriod ts = TimePeriodHelper.getTimePeriod(currentRecord.getStartTime());
            // GATT_FAILURE becomes CONNECTION_ERROR, later reported as GATT_RESOURCE_BLOCKING, and
            // leaves the end time unset.
            if (BluetoothGatt.GATT_FAILURE == status) {
                currentRecord.setState(ConnectionState.CONNECTION_ERROR);
            } else {
                currentRecord.setEndTime(System.currentTimeMillis());
                currentRecord.setTimePeriod(ts);
                if (currentRecord.getConnectedTime() == 0) {
                    currentRecord.setState(ConnectionState.CONNECT_FAILURE);
                } else {
                    // Example: a connected record whose period is PERIOD_600 becomes
                    // SHORT_DISCONNECT and is reported as ABNORMAL_DISCONNECTED. A record with any
                    // period besides PERIOD_MAX or PERIOD_600 becomes INSTANT_DISCONNECT and goes
                    // into the window.
                    if (TimePeriod.PERIOD_MAX == ts) {
                        currentRecord.setState(ConnectionState.CONNECTION_SUCCESS);
                    } else if (TimePeriod.PERIOD_600 == ts) {
                        currentRecord.setState(ConnectionState.SHORT_DISCONNECT);
                    } else {
                        currentRecord.setState(ConnectionState.INSTANT_DISCONNECT);
                    }
                }
            }
            // A copy is analyzed so the window holds a snapshot; currentRecord is kept, so later
            // events on the same attempt reuse its start and connected times.
            ConnectionRecord tmpRecord = new ConnectionRecord(macAddress);
            tmpRecord.setState(currentRecord.getState());
            tmpRecord.setTimePeriod(ts);
            tmpRecord.setEndTime(System.currentTimeMillis());
            tmpRecord.setStartTime(currentRecord.getStartTime());
            handleGattAction(tmpRecord);
        }
    }


}
