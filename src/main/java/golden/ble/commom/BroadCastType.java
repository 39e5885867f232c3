package golden.ble.commom;

/**
 * Which advertisements a scan reports: ALL, NORMAL (flag '0') or PAIR (flag '1').
 */
public enum BroadCastType {
    ALL,
    NORMAL,
    PAIR
}
