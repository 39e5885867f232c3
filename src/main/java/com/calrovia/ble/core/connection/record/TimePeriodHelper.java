package com.calrovia.ble.core.connection.record;

import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.util.AddressUtil;

public class TimePeriodHelper {

    /**
     * The period from the given start (milliseconds) until now.
     */
    public static TimePeriod getTimePeriod(long startTime) {
        return AddressUtil.getTimePeriod(startTime, System.currentTimeMillis());
    }
}
