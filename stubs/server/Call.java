// Part of the web-service stand-in (see WebServer): one request as a handler sees it.
package server;

import java.util.Locale;
import java.util.Map;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

/**
 * A SOAP call (service "X.asmx", method = body element, params = its children by local name, null
 * for i:null) or a GET page (service = path, method null, params = the query).
 */
public final class Call {

    public final Store store;
    /** This server's base URL, e.g. https://127.0.0.1:40123, for links it hands out. */
    public final String base;
    public final String service;
    public final String method;
    private final Map<String, String> params;

    Call(Store store, String base, String service, String method, Map<String, String> params) {
        this.store = store;
        this.base = base;
        this.service = service;
        this.method = method;
        this.params = params;
    }

    /** A new reply with code "0" and no out elements yet. */
    public Reply reply() {
        return new Reply();
    }

    /** The parameter's text (name matched exactly, else ignoring case); null when absent or i:null. */
    public String text(String name) {
        if (params.containsKey(name)) {
            return params.get(name);
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The parameter's text, or "" when absent. */
    public String string(String name) {
        String s = text(name);
        return s == null ? "" : s;
    }

    public int integer(String name, int otherwise) {
        try {
            return Integer.parseInt(text(name).trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** The parameter decrypted with the app's CryptoUtil; null when absent or not its cipher text. */
    public String decrypt(String name) {
        return CryptoUtil.getInstance().decrypt(text(name));
    }

    /** Text encrypted with the app's CryptoUtil, as the client expects it; null counts as "". */
    public static String encrypt(String plain) {
        return CryptoUtil.getInstance().encrypt(plain == null ? "" : plain);
    }

    /** All parameters, in the order sent. */
    public Map<String, String> params() {
        return params;
    }

    /**
     * The account whose encrypted name and password the call carries, or null (answer "2"). The
     * name is read from id, userAccount or username, the password from password or userPassword
     * (any case).
     */
    public Account account() {
        String name = firstName("id", "useraccount", "username");
        String password = firstName("password", "userpassword");
        return name == null || password == null ? null : account(name, password);
    }

    /** The first of these names (lower case) that a parameter has, ignoring case, as sent. */
    private String firstName(String... lowerNames) {
        for (String wanted : lowerNames) {
            for (String key : params.keySet()) {
                if (key.toLowerCase(Locale.ROOT).equals(wanted)) {
                    return key;
                }
            }
        }
        return null;
    }

    /** The account named by these two encrypted parameters, or null (answer "2"). */
    public Account account(String nameParam, String passwordParam) {
        return store.check(decrypt(nameParam), decrypt(passwordParam));
    }
}
