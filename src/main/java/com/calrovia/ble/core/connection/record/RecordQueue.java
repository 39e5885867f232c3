package com.calrovia.ble.core.connection.record;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection records in the order they were added: get(0) is the oldest, peek() the newest.
 */
public class RecordQueue {
    private final List<ConnectionRecord> records = new ArrayList<>();

    public int size() {
        return records.size();
    }

    public void add(ConnectionRecord record) {
        records.add(record);
    }

    public ConnectionRecord get(int index) {
        return records.get(index);
    }

    /**
     * The newest record, or null when empty.
     */
    public ConnectionRecord peek() {
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }
}
