// Part of the web-service stand-in (see WebServer): everything the server keeps, in memory.
package server;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Accounts (by lower-case name), the serial-number table, the app versions, profile pictures, the
 * SMS and mail outboxes and the app logs. A family keeps further data of its own in a class of its
 * own, got with {@link #part} (server-wide) or {@link Account#part} (per account).
 */
public final class Store {

    /** One row of the serial-number table (GetSpidPreword, registration). */
    public static final class Serial {
        public final String serialNo;
        public final String spid;
        public final String prefixWord;
        public final String spShortName;
        /** Given to the client as customerPSN at login. */
        public final String parentSerialNo;
        public boolean expired;

        public Serial(String serialNo, String spid, String prefixWord, String spShortName, String parentSerialNo) {
            this.serialNo = serialNo;
            this.spid = spid;
            this.prefixWord = prefixWord;
            this.spShortName = spShortName;
            this.parentSerialNo = parentSerialNo;
        }
    }

    /** The versions AppVersion reports for one package. */
    public static final class App {
        public String minVerName;
        public int minVerCode;
        public String relVerName;
        public int relVerCode;
        public String size = "";
        public String appStore = "";
        public String apkLink = "";

        public App(String verName, int verCode) {
            minVerName = relVerName = verName;
            minVerCode = relVerCode = verCode;
        }
    }

    /** A message the server sent: via "Every8D", "Aliyun" or "mail"; to a phone number or address. */
    public static final class Message {
        public final String via;
        public final String to;
        public final String text;

        Message(String via, String to, String text) {
            this.via = via;
            this.to = to;
            this.text = text;
        }

        @Override
        public String toString() {
            return via + " to " + to + ": " + text;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final List<Serial> serials = new CopyOnWriteArrayList<>();
    /** By package name. */
    public final Map<String, App> apps = new ConcurrentHashMap<>();
    /** Profile pictures by file name, served at /ProfileImage/name. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    public final List<Message> smsOutbox = new CopyOnWriteArrayList<>();
    public final List<Message> mailOutbox = new CopyOnWriteArrayList<>();
    /** AddAppLog calls: their parameters, with ProgramID and UserName decrypted. */
    public final List<Map<String, String>> appLogs = new CopyOnWriteArrayList<>();
    /** GetShopUrl's answer ("" = no shop). */
    public volatile String shopUrl = "";
    /** The Every8D account's credit, less one per message. */
    public double smsCredit = 100;

    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<Class<?>, Object> parts = new ConcurrentHashMap<>();

    public Store() {
        // The demo serial number the registration page shows, under the app's customer id.
        serials.add(new Serial("62167687", "72", "", "", ""));
        // A serial of the app's prefix.xls with its account prefix, and one only this server knows.
        serials.add(new Serial("5a3c9e01", "105", "ca", "Clinic A", ""));
        serials.add(new Serial("b7d20f44", "106", "hb", "Clinic B", ""));
        apps.put(tw.com.lanleto.BuildConfig.APPLICATION_ID,
                new App(tw.com.lanleto.BuildConfig.VERSION_NAME, tw.com.lanleto.BuildConfig.VERSION_CODE));
    }

    /** A new id, unique on this server (user ids, record ids, plan ids). */
    public int nextId() {
        return ids.incrementAndGet();
    }

    /** The family's server-wide data, made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T part(Class<T> type, Supplier<T> create) {
        return (T) parts.computeIfAbsent(type, t -> create.get());
    }

    /** Registers a verified account (replacing one of the same name, in any case). */
    public Account addAccount(String name, String password) {
        Account account = new Account(name, password, nextId());
        accounts.put(name.toLowerCase(Locale.ROOT), account);
        return account;
    }

    /** The account of this name, in any case, or null. */
    public Account account(String name) {
        return name == null ? null : accounts.get(name.toLowerCase(Locale.ROOT));
    }

    public Iterable<Account> accounts() {
        return accounts.values();
    }

    public void removeAccount(Account account) {
        accounts.remove(account.name.toLowerCase(Locale.ROOT));
    }

    /** The account when the (decrypted) name and password match it, else null. */
    public Account check(String name, String password) {
        Account account = account(name);
        return account != null && account.password.equals(password) ? account : null;
    }

    /** The serial-number row, in any case, or null. */
    public Serial serial(String serialNo) {
        for (Serial s : serials) {
            if (s.serialNo.equalsIgnoreCase(serialNo)) {
                return s;
            }
        }
        return null;
    }

    void send(String via, String to, String text) {
        Message m = new Message(via, to, text);
        (via.equals("mail") ? mailOutbox : smsOutbox).add(m);
        System.out.println("server: " + m);
    }
}
