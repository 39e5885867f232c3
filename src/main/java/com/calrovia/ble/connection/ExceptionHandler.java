/*
 * Processes the exception manager's queued messages on its background looper. Finished exception
 * records go to the listener, and GATT status maps go back to the manager for tracker analysis.
 */
package com.calrovia.ble.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.core.log.level.LogLevel;

import java.util.Map;

class ExceptionHandler extends Handler {

    final ConnectionExceptionManager manager;

    public ExceptionHandler(ConnectionExceptionManager exceptionManager, Looper looper) {
        super(looper);
        this.manager = exceptionManager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (null != msg && null != msg.obj ) {
            // Rechecked here because the listener may be cleared after a message was queued.
            if(!manager.enabled || null == manager.exceptionListener){
                return;
            }
            try {
                // arg1 1 needs an ExcepetionRecord object; messages whose arg1 is neither 1 nor 2
                // are ignored.
                if (1 == msg.arg1 && msg.obj instanceof ExcepetionRecord) {
                    ExcepetionRecord exception = (ExcepetionRecord) msg.obj;
                    manager.exceptionListener.onExceptionRecordNotify(exception);
                } else if (2 == msg.arg1) {
                    ConnectionExceptionManager.handleGattStatus(manager, (Map) msg.obj);
                }
            } catch (Exception ex) {
                String infor = "failed to handle error record,typ =" + msg.arg1 + "; obj=" + msg.obj;
                manager.printLogMessage(manager.getGeneralLogInfo(null, infor, LogLevel.Program_Exception, null, true));
                ex.printStackTrace();
            }
        }
    }
}
