// Stand-in for kobjects' org.kobjects.base64.Base64 (shipped with ksoap2-android): standard Base64
// text for bytes, and back (line breaks and other whitespace in the text are ignored).
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
