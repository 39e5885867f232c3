package com.calrovia.ble.bean;

/**
 * One connection exception reported to an OnConnectExceptionListener: the ExceptionType value and
 * the band's firmware version and model number (null when unknown).
 */
public class ExcepetionRecord {
    private final int type;
    private final String firmwareVersion;
    private final String modelNumber;

    public ExcepetionRecord(int type, String firmwareVersion, String modelNumber) {
        this.type = type;
        this.firmwareVersion = firmwareVersion;
        this.modelNumber = modelNumber;
    }

    public int getType() {
        return type;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ExcepetionRecord{type=" + type + ", firmwareVersion=" + firmwareVersion + ", modelNumber=" + modelNumber + "}";
    }
}
