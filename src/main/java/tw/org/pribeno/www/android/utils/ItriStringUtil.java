/*
 * Splices one string into another at a character index.
 */
package tw.org.pribeno.www.android.utils;

public class ItriStringUtil {

    /**
     * Pads the insert with a space on each side.
     */
    public static String insertAt(int index, String source, String insert) {
        return source.substring(0, index) + " " + insert + " " + source.substring(index);
    }
}
