// Part of the web-service stand-in (see WebServer): the SpO2 readings (Oximeter.asmx), kept per
// account with a version that grows on every add.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.BloodPressureFamily.Records;
import server.BloodPressureFamily.Row;

public final class OximeterFamily implements Routes.Family {

    public static final class Spo2Records extends Records {
    }

    @Override
    public void register(Routes r) {
        r.soap("Oximeter.asmx", "AddSPO2Record", this::add);
        r.soap("Oximeter.asmx", "GetSPO2RecordByDate", this::byDate);
    }

    public static Spo2Records records(Account a) {
        return a.part(Spo2Records.class, Spo2Records::new);
    }

    /** 0 with the new record's serverId and version; 2 bad credentials. */
    private Reply add(Call c) {
        Reply r = c.reply().out("serverId", "").out("version", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put(BloodPressureFamily.TIME_FIELD, BloodPressureFamily.time(c.text("recordTime")));
        f.put("SPO2", String.valueOf(c.integer("SPO2", 0)));
        f.put("HeartRate", String.valueOf(c.integer("heartRate", 0)));
        f.put("MacAddress", c.string("macAddress"));
        f.put("DeviceType", c.string("deviceType"));
        f.put("Memo", c.string("memo"));
        Row row = records(a).add(c.store, f);
        return r.out("serverId", row.id).out("version", row.version);
    }

    /**
     * The readings of the range added after Version (the client's newest version in that range;
     * none or not a number asks for all), in one group with the current version.
     */
    private Reply byDate(Call c) {
        Reply r = c.reply().out("JsonSPO2", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Spo2Records records = records(a);
        int after = c.integer("Version", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : records.between(c.text("StartDate"), c.text("EndDate"), null)) {
            if (row.version > after) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("SPO2Id", String.valueOf(row.id));
                m.putAll(row.fields);
                rows.add(m);
            }
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("Maxversion", String.valueOf(records.version));
        group.put("JsonSPO2", Json.write(rows));
        return r.out("JsonSPO2", Json.write(Collections.singletonList(group)));
    }
}
