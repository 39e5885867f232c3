// Part of the web-service stand-in (see WebServer): the wristbands paired to a member (device keys
// of A2 bands, MAC and firmware of the others) and the factory list of band serial numbers.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WristbandFamily implements Routes.Family {

    /** Server-wide: the bands known by serial number, as AddUserKeyByUser looks them up. */
    public static final class Catalogue {
        /** Serial number (upper case) to {MAC address, firmware version}. */
        public final Map<String, String[]> bySerial = new ConcurrentHashMap<>();

        public void add(String serialNumber, String macAddress, String firmwareVersion) {
            bySerial.put(serialNumber.toUpperCase(Locale.ROOT), new String[]{macAddress, firmwareVersion});
        }
    }

    /** One paired band. An A2 band has a user key and app password; the others only MAC and firmware. */
    public static final class Band {
        public String deviceId = "";
        public String deviceSN = "";
        public String macAddress = "";
        public long passwordForApp;
        public String userKey = "";
        public String firmwareVersion = "";
        public String type = "";
        /** yyyy-MM-ddTHH:mm:ss as sent. */
        public String lastUpdated = "";
    }

    /** Per account: the paired bands, oldest first; the last is the one in use. */
    public static final class Bands {
        public final List<Band> list = new ArrayList<>();

        Band byMac(String mac) {
            for (Band b : list) {
                if (!mac.isEmpty() && b.macAddress.equalsIgnoreCase(mac)) {
                    return b;
                }
            }
            return null;
        }

        Band byDeviceId(String deviceId) {
            for (Band b : list) {
                if (!deviceId.isEmpty() && b.deviceId.equalsIgnoreCase(deviceId)) {
                    return b;
                }
            }
            return null;
        }

        /** Makes the band the last one (the one in use). */
        void use(Band b) {
            list.remove(b);
            list.add(b);
        }
    }

    public static Catalogue catalogue(Store store) {
        return store.part(Catalogue.class, Catalogue::new);
    }

    public static Bands bands(Account account) {
        return account.part(Bands.class, Bands::new);
    }

    @Override
    public void register(Routes r) {
        r.soap("SP.asmx", "AddUserKeyByUserA2", this::addUserKeyA2);
        r.soap("SP.asmx", "AddUserKeyByUser", this::addUserKeyBySerial);
        r.soap("SP.asmx", "DeleteUserKeyByUser", this::deleteUserKey);
        r.soap("SP.asmx", "AddWristbandInfoV2", this::addWristbandInfo);
        r.soap("SP.asmx", "UpdateWristbandInfoV2", this::updateWristbandInfo);
        r.soap("SP.asmx", "DeleteWristbandInfo", this::deleteWristbandInfo);
        r.soap("HistoryRecord.asmx", "GetNewUserKeyByUserV2", this::getNewUserKey);
    }

    /** An A2 band paired by the app: its device id, serial, broadcast id (user key) and password. */
    private Reply addUserKeyA2(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Bands bands = bands(a);
        Band b = bands.byDeviceId(c.string("DeviceId"));
        if (b == null) {
            b = new Band();
            b.deviceId = c.string("DeviceId").toUpperCase(Locale.ROOT);
        }
        b.deviceSN = c.string("DeviceSN");
        b.userKey = c.string("UserKey");
        b.passwordForApp = c.integer("PasswordForApp", 0);
        b.firmwareVersion = "A2";
        b.lastUpdated = c.string("LastUpdated");
        bands.use(b);
        return c.reply();
    }

    /** A band named by its serial number: 5 when the serial is unknown; else its MAC and firmware. */
    private Reply addUserKeyBySerial(Call c) {
        Reply r = c.reply().out("jsonString", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        String serial = c.string("DeviceSN").toUpperCase(Locale.ROOT);
        String[] known = catalogue(c.store).bySerial.get(serial);
        if (known == null) {
            return r.code("5");
        }
        Bands bands = bands(a);
        Band b = bands.byMac(known[0]);
        if (b == null) {
            b = new Band();
        }
        b.deviceSN = serial;
        b.macAddress = known[0];
        b.deviceId = known[0];
        b.firmwareVersion = known[1];
        b.lastUpdated = c.string("LastUpdated");
        bands.use(b);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("mac", known[0]);
        item.put("fw", known[1]);
        List<Object> list = new ArrayList<>();
        list.add(item);
        return r.out("jsonString", Json.write(list));
    }

    /** 5 when the member has no band with this device id (or MAC). */
    private Reply deleteUserKey(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Bands bands = bands(a);
        Band b = bands.byDeviceId(c.string("DeviceId"));
        if (b == null) {
            b = bands.byMac(c.string("DeviceId"));
        }
        if (b == null) {
            return c.reply().code("5");
        }
        bands.list.remove(b);
        return c.reply();
    }

    /** 4 when the member has this band already (the app then updates it). */
    private Reply addWristbandInfo(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        String mac = c.string("MacAddress").toUpperCase(Locale.ROOT);
        if (mac.isEmpty()) {
            return c.reply().code("1");
        }
        Bands bands = bands(a);
        if (bands.byMac(mac) != null) {
            return c.reply().code("4");
        }
        Band b = new Band();
        b.macAddress = mac;
        b.deviceId = c.string("DeviceID").toUpperCase(Locale.ROOT);
        b.firmwareVersion = c.string("FirmwareVersion");
        b.type = c.string("Type");
        b.lastUpdated = c.string("CreateDate");
        bands.use(b);
        return c.reply();
    }

    /** Message = the band's firmware version; 5 when the member has no band with this MAC. */
    private Reply updateWristbandInfo(Call c) {
        Reply r = c.reply().out("Message", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Bands bands = bands(a);
        Band b = bands.byMac(c.string("MacAddress"));
        if (b == null) {
            return r.code("5");
        }
        if (!c.string("FirmwareVersion").isEmpty()) {
            b.firmwareVersion = c.string("FirmwareVersion");
        }
        b.type = c.string("Type");
        b.lastUpdated = c.string("LastUpdated");
        bands.use(b);
        return r.out("Message", b.firmwareVersion);
    }

    private Reply deleteWristbandInfo(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Bands bands = bands(a);
        Band b = bands.byMac(c.string("MacAddress"));
        if (b == null) {
            return c.reply().code("5");
        }
        bands.list.remove(b);
        return c.reply();
    }

    /** The member's bands, the one in use last; 5 when none is paired. */
    private Reply getNewUserKey(Call c) {
        Reply r = c.reply().out("jsonCloudKeyData", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Object> list = new ArrayList<>();
        for (Band b : bands(a).list) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("DeviceId", b.deviceId);
            item.put("DeviceSN", b.deviceSN);
            item.put("MacAddress", b.macAddress);
            item.put("PasswordForApp", b.passwordForApp);
            item.put("UserKey", b.userKey);
            item.put("newLastUpdated", b.lastUpdated);
            item.put("FirmwareVersion", b.firmwareVersion);
            item.put("Type", b.type);
            list.add(item);
        }
        return list.isEmpty() ? r.code("5") : r.out("jsonCloudKeyData", Json.write(list));
    }
}
