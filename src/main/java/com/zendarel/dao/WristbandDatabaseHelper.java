/*
 * Reads, adds and clears the paired wristband record, each inside a block synchronized on
 * DB_LOCK_WRISTBAND so the three operations don't interleave. Insert turns the LsDeviceInfo fields
 * into column values, with password, model number and manufacture name converted to byte blobs.
 * Read reverses this through the static helpers at the end, which map null columns to empty
 * strings or empty arrays.
 */
package com.zendarel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovia.ble.bean.LsDeviceInfo;

import java.nio.charset.StandardCharsets;

import tw.com.meldarix.wghserieslibrary.database.WristbandDatabase;

/**
 * The paired wristband of the band screens, kept as an LsDeviceInfo in the device table of
 * bt_device.db (the same table WristbandDao reads). The password is stored as the bytes of its hex
 * digits, the manufacture name and model number as text bytes.
 */
public class WristbandDatabaseHelper extends WristbandDatabase {

    public WristbandDatabaseHelper(Context context) {
        super(context);
    }

    /**
     * The stored wristband, or null if there is none.
     */
    public LsDeviceInfo getUserWristbandInfo() {
        synchronized (DB_LOCK_WRISTBAND) {
            LsDeviceInfo info = null;
            SQLiteDatabase db = getReadableDatabase();
            // Sorting by id descending with a limit of one returns only the most recently inserted
            // row when the table holds several.
            Cursor cursor = db.query(DATABASE_TABLE, null, null, null, null, null, COLUMN_ID + " DESC", "1");
            // With no row, info stays null and null is returned.
            if (cursor.moveToFirst()) {
                info = new LsDeviceInfo();
                info.setDeviceId(getString(cursor, COLUMN_DEVICE_ID));
                info.setDeviceSn(getString(cursor, COLUMN_DEVICE_SN));
                info.setMacAddress(getString(cursor, COLUMN_DEVICE_ADDRESS));
                info.setDeviceType(getString(cursor, COLUMN_DEVICE_TYPE));
                info.setModelNumber(getText(cursor, COLUMN_DEVICE_MODEL_NUM));
                info.setDeviceName(getString(cursor, COLUMN_DEVICE_NAME));
                info.setPassword(toHex(getBlob(cursor, COLUMN_DEVICE_PASSWORD)));
                info.setBroadcastID(getString(cursor, COLUMN_DEVICE_BROADCAST_ID));
                info.setSoftwareVersion(getString(cursor, COLUMN_DEVICE_SW_VER));
                info.setHardwareVersion(getString(cursor, COLUMN_DEVICE_HW_VER));
                info.setManufactureName(getText(cursor, COLUMN_DEVICE_MANUFACTURE_NAME));
                info.setFirmwareVersion(getString(cursor, COLUMN_DEVICE_FW_VER));
                // A null system id stays null, unlike the other string columns, which getString
                // turns into "".
                info.setSystemId(cursor.isNull(cursor.getColumnIndex(COLUMN_DEVICE_SYS_ID)) ? null : getString(cursor, COLUMN_DEVICE_SYS_ID));
            }
            // The cursor is closed before returning on both the found and not-found paths.
            cursor.close();
            return info;
        }
    }

    public void deleteUserWristbandDevice() {
        synchronized (DB_LOCK_WRISTBAND) {
            // A null where clause deletes every row of the table.
            getWritableDatabase().delete(DATABASE_TABLE, null, null);
        }
    }

    /**
     * Adds a row without removing earlier ones; getUserWristbandInfo then returns this newest row.
     * lastUpdated is stored as given.
     */
    public void insertUserWristbandInfo(String lastUpdated, LsDeviceInfo info) {
        synchronized (DB_LOCK_WRISTBAND) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_DEVICE_ID, info.getDeviceId());
            values.put(COLUMN_DEVICE_SN, info.getDeviceSn());
            values.put(COLUMN_DEVICE_ADDRESS, info.getMacAddress());
            values.put(COLUMN_DEVICE_TYPE, info.getDeviceType());
            values.put(COLUMN_DEVICE_MODEL_NUM, toBytes(info.getModelNumber()));
            values.put(COLUMN_DEVICE_NAME, info.getDeviceName());
            // The hex password becomes raw bytes, e.g. "0a1f" is stored as the two bytes 0x0a and
            // 0x1f.
            values.put(COLUMN_DEVICE_PASSWORD, fromHex(info.getPassword()));
            values.put(COLUMN_DEVICE_BROADCAST_ID, info.getBroadcastID());
            values.put(COLUMN_DEVICE_SW_VER, info.getSoftwareVersion());
            values.put(COLUMN_DEVICE_HW_VER, info.getHardwareVersion());
            values.put(COLUMN_DEVICE_MANUFACTURE_NAME, toBytes(info.getManufactureName()));
            values.put(COLUMN_DEVICE_FW_VER, info.getFirmwareVersion());
            values.put(COLUMN_DEVICE_SYS_ID, info.getSystemId());
            values.put(COLUMN_LAST_UPDATED, lastUpdated);
            getWritableDatabase().insert(DATABASE_TABLE, null, values);
        }
    }

    private static String getString(Cursor cursor, String column) {
        // A null column value is returned as "", so the LsDeviceInfo setters never receive null
        // from here.
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value != null ? value : "";
    }

    private static byte[] getBlob(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A null blob becomes an empty array, so getText then yields "" and toHex yields "".
        return cursor.isNull(index) ? new byte[0] : cursor.getBlob(index);
    }

    private static String getText(Cursor cursor, String column) {
        return new String(getBlob(cursor, column), StandardCharsets.UTF_8);
    }

    private static byte[] toBytes(String text) {
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    /**
     * "a1b2" gives the bytes a1 b2; a trailing odd digit is dropped.
     */
    private static byte[] fromHex(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each byte is the high digit shifted four bits plus the low digit, e.g. "a1" gives 10
            // << 4 + 1 = 161, that is 0xa1.
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive, so byte -1 prints as "ff"; digits
            // are always lowercase, so a stored "A1" password reads back as "a1".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
