package com.calrovia.ble.util;

import com.calrovia.ble.bean.constant.TimePeriod;

import java.util.Locale;

public class AddressUtil {

    /**
     * A MAC address or broadcast ID in one spelling: upper case hex without separators, so that
     * "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" compare equal. Null gives null.
     */
    public static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        }
        return address.replace(":", "").replace("-", "").trim().toUpperCase(Locale.US);
    }

    /**
     * Colon form of a bare 12-digit address ("AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF"); any other
     * input comes back normalized.
     */
    public static String toColonAddress(String address) {
        String bare = normalizeAddress(address);
        if (bare == null || bare.length() != 12) {
            return bare;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(bare, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Classifies the span between two times in milliseconds: up to 60 s, up to 600 s, or longer.
     * UNKNOWN when either time is unset or the end lies before the start.
     */
    public static TimePeriod getTimePeriod(long startTime, long endTime) {
        if (startTime <= 0 || endTime <= 0 || endTime < startTime) {
            return TimePeriod.UNKNOWN;
        }
        long span = endTime - startTime;
        if (span <= 60 * 1000L) {
            return TimePeriod.PERIOD_60;
        }
        if (span <= 600 * 1000L) {
            return TimePeriod.PERIOD_600;
        }
        return TimePeriod.PERIOD_MAX;
    }
}
