package tw.CalneZa.gsh420;

/**
 * Receives GSH420Manager's events: the key names the event (CONNECT, STEP_LISTENER, RAW_DATA, ...),
 * the value carries its data or repeats the key.
 */
public interface OnGSH420Listener {
    void onValue(String key, String value);
}
