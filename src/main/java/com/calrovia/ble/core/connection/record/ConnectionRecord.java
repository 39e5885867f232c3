/*
 * Mutable record of one connection attempt to a band, kept in a RecordQueue. Only the address is
 * fixed at construction. The times, outcome state, time period and GATT handle are filled in
 * through setters as the attempt goes on and ends.
 */
package com.calrovia.ble.core.connection.record;

import android.bluetooth.BluetoothGatt;

import com.calrovia.ble.bean.constant.TimePeriod;

/**
 * One connection attempt to a band. Times in milliseconds; connected time 0 = never connected.
 */
public class ConnectionRecord {
    private final String macAddress;
    private long startTime;
    private long endTime;
    /**
     * Stays 0 when the link never came up, which is how a record marks an attempt that never
     * connected.
     */
    private long connectedTime;
    /**
     * Null until setState is called, not UNKNOWN, so readers must handle null before the attempt
     * has any state.
     */
    private ConnectionState state;
    /**
     * TimePeriodHelper.getTimePeriod(startTime) gives the span from the start until now; it is
     * UNKNOWN when the times form no span.
     */
    private TimePeriod timePeriod;
    /**
     * The GATT handle of this attempt, held as a reference.
     */
    private BluetoothGatt gatt;

    public ConnectionRecord(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(long connectedTime) {
        this.connectedTime = connectedTime;
    }

    public ConnectionState getState() {
        return state;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public TimePeriod getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(TimePeriod timePeriod) {
        this.timePeriod = timePeriod;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
