package golden.ble.commom;

/**
 * Outcome of a connection attempt made by the BleConnector.
 */
public abstract class ConnectCallback {

    public abstract void onConnectStateChanged(String address, boolean connected);
}
