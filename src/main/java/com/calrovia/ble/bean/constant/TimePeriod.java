package com.calrovia.ble.bean.constant;

/**
 * How long a connection lasted: up to 60 s, up to 600 s, or longer. UNKNOWN when the times do
 * not make a span.
 */
public enum TimePeriod {
    UNKNOWN,
    PERIOD_60,
    PERIOD_600,
    PERIOD_MAX
}
