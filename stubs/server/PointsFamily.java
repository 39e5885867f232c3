// Part of the web-service stand-in (see WebServer): the loyalty points (Loyalty.asmx): the rules,
// each member's ledger of earned and used points, the sums and expiry dates computed from it, and
// the rules page.
package server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PointsFamily implements Routes.Family {

    /** Server time, as RecordTime, EXPDate and MDt are written. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One ledger row: earned (type 1, points > 0) or used (type 2, points < 0). */
    public static final class Record {
        public final int seq;
        public final int typeId;
        public final int ruleId;
        public final String recordTime;
        public final int points;
        /** When earned points lapse ("" for used points). */
        public final String expDate;
        public final String orderNumber;
        public final int version;

        Record(int seq, int typeId, int ruleId, String recordTime, int points, String expDate, String orderNumber, int version) {
            this.seq = seq;
            this.typeId = typeId;
            this.ruleId = ruleId;
            this.recordTime = recordTime;
            this.points = points;
            this.expDate = expDate;
            this.orderNumber = orderNumber;
            this.version = version;
        }
    }

    /** A member's points, got with account.part(PointsFamily.Ledger.class, PointsFamily.Ledger::new). */
    public static final class Ledger {
        public final List<Record> records = new ArrayList<>();
        private int version;

        /** Points earned under a rule at a time (yyyy-MM-dd HH:mm:ss), lapsing at expDate. */
        public synchronized Record earn(Account a, int ruleId, String time, int points, String expDate) {
            return add(new Record(a.userId * 10000 + records.size() + 1, 1, ruleId, time, points, expDate, "", ++version));
        }

        /** Points used for a shop order at a time. */
        public synchronized Record use(Account a, String time, int points, String orderNumber) {
            return add(new Record(a.userId * 10000 + records.size() + 1, 2, 0, time, -points, "", orderNumber, ++version));
        }

        private Record add(Record r) {
            records.add(r);
            return r;
        }

        /**
         * The earned points still to use at now, by expiry date. Each use takes, in time order,
         * from the points earned before it and not lapsed then, those that lapse first first.
         */
        synchronized TreeMap<String, Integer> balance(String now) {
            List<Record> byTime = new ArrayList<>(records);
            byTime.sort(Comparator.comparing(r -> r.recordTime));
            Map<Record, Integer> left = new LinkedHashMap<>();
            for (Record r : byTime) {
                if (r.typeId == 1) {
                    left.put(r, r.points);
                    continue;
                }
                int due = -r.points;
                List<Record> open = new ArrayList<>(left.keySet());
                open.sort(Comparator.comparing(e -> e.expDate));
                for (Record e : open) {
                    if (due > 0 && e.expDate.compareTo(r.recordTime) > 0) {
                        int take = Math.min(due, left.get(e));
                        left.put(e, left.get(e) - take);
                        due -= take;
                    }
                }
            }
            TreeMap<String, Integer> byDate = new TreeMap<>();
            for (Map.Entry<Record, Integer> e : left.entrySet()) {
                if (e.getValue() > 0 && e.getKey().expDate.compareTo(now) > 0) {
                    byDate.merge(e.getKey().expDate, e.getValue(), Integer::sum);
                }
            }
            return byDate;
        }
    }

    /** The rules, server-wide: RuleID → language → description, and when each was last changed. */
    public static final class Rules {
        public final Map<Integer, Map<String, String>> descriptions = new TreeMap<>();
        public final Map<Integer, String> changed = new TreeMap<>();

        public Rules() {
            rule(1, "2024-01-01 00:00:00", "Daily weigh-in", "每日量體重");
            rule(2, "2024-01-01 00:00:00", "Blood pressure record", "血壓紀錄");
            rule(3, "2024-01-01 00:00:00", "Meal record", "飲食紀錄");
            rule(4, "2024-01-01 00:00:00", "Exercise record", "運動紀錄");
            rule(5, "2024-01-01 00:00:00", "Weekly goal reached", "達成每週目標");
        }

        public synchronized void rule(int ruleId, String changedAt, String english, String chinese) {
            Map<String, String> d = new LinkedHashMap<>();
            d.put("en-us", english);
            d.put("zh-tw", chinese);
            descriptions.put(ruleId, d);
            changed.put(ruleId, changedAt);
        }
    }

    @Override
    public void register(Routes r) {
        r.soap("Loyalty.asmx", "GetPoints", this::getPoints);
        r.soap("Loyalty.asmx", "GetPointInfo", this::getPointInfo);
        r.soap("Loyalty.asmx", "GetRuleInfo", this::getRuleInfo);
        r.soap("Loyalty.asmx", "GetRuleURL", this::getRuleUrl);
        r.page("/Loyalty/Rules", this::rulesPage);
    }

    private static Ledger ledger(Account a) {
        return a.part(Ledger.class, Ledger::new);
    }

    private static Rules rules(Call c) {
        return c.store.part(Rules.class, Rules::new);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** Points = the balance (TypeId 0), or the sum earned (1) or used (2), of one rule when RuleId is set. */
    private Reply getPoints(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("Points", "");
        }
        int ruleId = c.integer("RuleId", 0);
        int typeId = c.integer("TypeId", 0);
        int sum = 0;
        if (typeId == 0 && ruleId == 0) {
            for (int left : ledger(a).balance(now()).values()) {
                sum += left;
            }
        } else {
            for (Record r : ledger(a).records) {
                if ((ruleId == 0 || r.ruleId == ruleId) && (typeId == 0 || r.typeId == typeId)) {
                    sum += Math.abs(r.points);
                }
            }
        }
        return c.reply().out("Points", sum);
    }

    /**
     * The sums, the rows of [startDate, endDate] newer than rowVersion, how many rows of each kind
     * lie before startDate (more to page back to), and the balance by expiry date.
     */
    private Reply getPointInfo(Call c) {
        Reply reply = c.reply().out("pointTotal", "").out("rewardTotal", "").out("redeemTotal", "")
                .out("rewardMore", "0").out("redeemMore", "0")
                .out("jsonRewards", "[]").out("jsonRedeems", "[]").out("jsonEXPPoints", "[]");
        Account a = c.account();
        if (a == null) {
            return reply.code("2");
        }
        String start = c.string("startDate");
        String end = c.string("endDate");
        int rowVersion = c.integer("rowVersion", 0);
        int earned = 0;
        int used = 0;
        int[] more = new int[3];
        List<List<Map<String, Object>>> rows = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        List<Record> records = new ArrayList<>(ledger(a).records);
        records.sort(Comparator.comparing(r -> r.recordTime));
        for (Record r : records) {
            if (r.typeId == 1) {
                earned += r.points;
            } else {
                used -= r.points;
            }
            String day = r.recordTime.substring(0, 10);
            if (day.compareTo(start) < 0) {
                more[r.typeId]++;
            } else if (day.compareTo(end) <= 0 && r.version > rowVersion) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Seq", r.seq);
                row.put("TypeID", String.valueOf(r.typeId));
                row.put("RuleID", String.valueOf(r.ruleId));
                row.put("RecordTime", r.recordTime);
                row.put("Point", String.valueOf(r.points));
                row.put("EXPDate", r.expDate);
                row.put("PurchaseOrderNumber", r.orderNumber);
                row.put("VersionCol", String.valueOf(r.version));
                rows.get(r.typeId).add(row);
            }
        }
        int total = 0;
        List<Map<String, Object>> expiry = new ArrayList<>();
        for (Map.Entry<String, Integer> e : ledger(a).balance(now()).entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("EXPDate", e.getKey());
            row.put("Points", String.valueOf(e.getValue()));
            expiry.add(row);
            total += e.getValue();
        }
        return reply.out("pointTotal", total).out("rewardTotal", earned).out("redeemTotal", used)
                .out("rewardMore", more[1]).out("redeemMore", more[2])
                .out("jsonRewards", Json.write(rows.get(1))).out("jsonRedeems", Json.write(rows.get(2)))
                .out("jsonEXPPoints", Json.write(expiry));
    }

    /** Every rule changed after lastUpdated (yyyy-MM-ddTHH:mm:ss...), once per language. */
    private Reply getRuleInfo(Call c) {
        if (c.account() == null) {
            return c.reply().code("2").out("jsonRecords", "[]");
        }
        String since = c.string("lastUpdated").replace('T', ' ');
        List<Map<String, Object>> out = new ArrayList<>();
        Rules rules = rules(c);
        synchronized (rules) {
            for (Map.Entry<Integer, Map<String, String>> rule : rules.descriptions.entrySet()) {
                String changed = rules.changed.get(rule.getKey());
                if (changed.compareTo(since) <= 0) {
                    continue;
                }
                for (Map.Entry<String, String> d : rule.getValue().entrySet()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("RuleID", String.valueOf(rule.getKey()));
                    row.put("RuleDesc", d.getValue());
                    row.put("MDt", changed);
                    row.put("Code", d.getKey());
                    out.add(row);
                }
            }
        }
        return c.reply().out("jsonRecords", Json.write(out));
    }

    /** The address of the rules page in the member's language. */
    private Reply getRuleUrl(Call c) {
        if (c.account() == null) {
            return c.reply().code("2").out("url", "");
        }
        return c.reply().out("url", c.base + "/Loyalty/Rules?language=" + c.string("language"));
    }

    private Routes.Answer rulesPage(Call c) {
        String language = c.string("language");
        StringBuilder html = new StringBuilder("<html><body><h3>Points rules</h3><ul>");
        Rules rules = rules(c);
        synchronized (rules) {
            for (Map<String, String> d : rules.descriptions.values()) {
                html.append("<li>").append(Reply.escape(d.getOrDefault(language, d.get("en-us")))).append("</li>");
            }
        }
        html.append("</ul><p>Points lapse on the date shown with them; used points are taken from those that lapse first.</p></body></html>");
        return new Routes.Answer(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
