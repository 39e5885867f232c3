/*
 * A mutable bean with only the default constructor. Callers create it empty, fill it through the
 * setters and read it back through the getters. No method checks or converts any value, and every
 * field is null or zero until its setter runs.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * The user's paired wristband as stored in the wristband table and exchanged with the server. The
 * manufacturer name is kept as bytes; MAC address, broadcast ID and password as the band gave them.
 */
public class DeviceInfo {
    /**
     * An integer id, zero until setId is called; it is separate from the string deviceId.
     */
    private int id;
    private String deviceId;
    private String serialNumber;
    private String macAddress;
    private String type;
    private String password;
    private String broadcastId;
    private String hardwareVersion;
    /**
     * Held as bytes rather than a String, so whoever shows it must choose the character encoding.
     */
    private byte[] manufactureName;
    private String firmwareVersion;
    /**
     * Kept in whatever string form the caller supplied; it is not parsed or compared here.
     */
    private String lastUpdated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into the result changes this
     * device's value.
     */
    public byte[] getManufactureName() {
        return manufactureName;
    }

    /**
     * Keeps the caller's array without copying, so later changes to that array show up here too.
     */
    public void setManufactureName(byte[] manufactureName) {
        this.manufactureName = manufactureName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
