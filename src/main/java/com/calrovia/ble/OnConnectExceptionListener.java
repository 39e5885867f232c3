/*
 * Declares the single callback through which each connection exception record reaches the app.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.ExcepetionRecord;

public interface OnConnectExceptionListener {

    void onExceptionRecordNotify(ExcepetionRecord record);
}
