// Part of the web-service stand-in (see WebServer): the meal records (Diet.asmx AddRecord and
// UpdateRecord, with their pictures) and the HistoryRecord.asmx methods the meal history uses:
// download and count, calories (full, by version, per meal) and the dietitian's comments.
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DietFamily implements Routes.Family {

    /** One meal as the server keeps it. */
    public static final class Meal {
        public final int id;
        /** 1 breakfast, 2 lunch, 3 dinner, 4 sweet drink, 5 dessert. */
        public int type;
        /** yyyy/MM/dd */
        public String date;
        /** HH:mm:ss */
        public String time;
        public String memo = "";
        /** The pictures as sent (Base64), slots 1 to 9; null = none. */
        public final String[] images = new String[9];
        /** yyyy-MM-dd HH:mm:ss of the last UpdateRecord; "" until the meal is first updated. */
        public String updateTime = "";
        /** The calories the dietitian gave; -1 = not yet. */
        public double heat = -1;
        /** The six-group detail (Food, ProteinLow, ..., Feedback) with the calories; null = none. */
        public Map<String, String> detail;
        /** The calorie version that last changed this meal's calories. */
        public int calorieVersion;
        /** The comment on this meal's day; -1 = none. */
        public int commentId = -1;

        Meal(int id) {
            this.id = id;
        }
    }

    /** A dietitian's comment on one or more meals. */
    public static final class Comment {
        public final int id;
        /** yyyy-MM-dd HH:mm:ss */
        public final String date;
        public final String displayName;
        public final String summary;
        /** The comment page (HTML). */
        public final String html;
        public final List<Integer> mealIds = new ArrayList<>();

        Comment(int id, String date, String displayName, String summary, String html) {
            this.id = id;
            this.date = date;
            this.displayName = displayName;
            this.summary = summary;
            this.html = html;
        }
    }

    /** One account's meals, calories and comments. */
    public static final class Meals {
        public final List<Meal> meals = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();
        /** Raised each time calories are given; GetCalorieRecordVersion answers it. */
        public int calorieVersion;
        private final Store store;

        Meals(Store store) {
            this.store = store;
        }

        public static Meals of(Store store, Account account) {
            return account.part(Meals.class, () -> new Meals(store));
        }

        public Meal meal(int id) {
            for (Meal m : meals) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }

        /** A meal recorded by another install: date yyyy/MM/dd, time HH:mm:ss, pictures as bytes. */
        public Meal add(int type, String date, String time, String memo, byte[]... pictures) {
            Meal m = new Meal(store.nextId());
            m.type = type;
            m.date = date;
            m.time = time;
            m.memo = memo;
            for (int i = 0; i < pictures.length && i < 9; i++) {
                m.images[i] = java.util.Base64.getEncoder().encodeToString(pictures[i]);
            }
            meals.add(m);
            return m;
        }

        /**
         * The dietitian's calories for a meal: the total and the servings of Food, ProteinLow,
         * ProteinMid, ProteinHigh, Sugar, Fruits, Vegetables, Oil, MilkLow, MilkFull, MilkSkim (in
         * that order), and a feedback text.
         */
        public void rate(Meal meal, double heat, String feedback, double... servings) {
            meal.heat = heat;
            meal.calorieVersion = ++calorieVersion;
            Map<String, String> d = new LinkedHashMap<>();
            d.put("DietId", String.valueOf(meal.id));
            d.put("Heat", number(heat));
            for (int i = 0; i < DETAIL.length; i++) {
                d.put(DETAIL[i], number(i < servings.length ? servings[i] : 0));
            }
            d.put("Feedback", feedback);
            meal.detail = d;
        }

        /** The dietitian's comment on these meals (and so on their days). */
        public Comment comment(String displayName, String summary, String html, Meal... on) {
            Comment c = new Comment(store.nextId(), LocalDateTime.now().format(SERVER_TIME), displayName, summary, html);
            for (Meal m : on) {
                m.commentId = c.id;
                c.mealIds.add(m.id);
            }
            comments.add(c);
            return c;
        }

        private boolean commentedDay(String date, Meal except) {
            for (Meal m : meals) {
                if (m != except && m.commentId > 0 && m.date.equals(date)) {
                    return true;
                }
            }
            return except != null && except.commentId > 0;
        }

        /** Breakfast, lunch and dinner are one a day. */
        private boolean sameMealTaken(int type, String date, Meal except) {
            if (type < 1 || type > 3) {
                return false;
            }
            for (Meal m : meals) {
                if (m != except && m.type == type && m.date.equals(date)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final String[] DETAIL = {"Food", "ProteinLow", "ProteinMid", "ProteinHigh", "Sugar", "Fruits",
            "Vegetables", "Oil", "MilkLow", "MilkFull", "MilkSkim"};
    static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The history keeps 90 days. */
    static final int DAYS_KEPT = 90;

    @Override
    public void register(Routes r) {
        r.soap("Diet.asmx", "AddRecord", c -> upload(c, true));
        r.soap("Diet.asmx", "UpdateRecord", c -> upload(c, false));
        r.soap("HistoryRecord.asmx", "GetDietImageRecordV2", this::download);
        r.soap("HistoryRecord.asmx", "GetDietRecordCount", this::count);
        r.soap("HistoryRecord.asmx", "GetCalorieRecordVersion", this::calorieVersion);
        r.soap("HistoryRecord.asmx", "SyncCalorieRecord", this::syncCalorie);
        r.soap("HistoryRecord.asmx", "GetCalorie", this::calorie);
        r.soap("HistoryRecord.asmx", "GetDietCalorieDetail", this::calorieDetail);
        r.soap("HistoryRecord.asmx", "GetDietComment", this::dietComments);
        r.soap("HistoryRecord.asmx", "GetComments", this::comment);
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    // ---- Diet.asmx ----

    /**
     * 0 stored (serverId on add); 3 the day already has this meal, or the meal is gone (the app
     * drops its row); 5 the day has a dietitian's comment and can no longer change.
     */
    private Reply upload(Call c, boolean add) {
        Reply r = c.reply();
        if (add) {
            r.out("serverId", "");
        }
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Meals meals = Meals.of(c.store, a);
        String[] when = c.string("mealTime").replace('T', ' ').split(" ");
        String date = when[0].replace('-', '/');
        String time = when.length > 1 ? when[1] : "00:00:00";
        int type = c.integer("mealType", 0);
        Meal meal = add ? null : meals.meal(c.integer("mealId", 0));
        if (!add && meal == null) {
            return r.code("3");
        }
        if (meals.commentedDay(date, meal)) {
            return r.code("5");
        }
        if (meals.sameMealTaken(type, date, meal)) {
            return r.code("3");
        }
        if (add) {
            meal = new Meal(c.store.nextId());
            meals.meals.add(meal);
            r.out("serverId", meal.id);
        } else {
            meal.updateTime = serverTime(c.string("UpdateTime"));
        }
        meal.type = type;
        meal.date = date;
        meal.time = time;
        meal.memo = c.string("memo");
        for (int i = 0; i < 9; i++) {
            String img = c.text("img" + (i + 1));
            meal.images[i] = img == null || img.isEmpty() ? null : img;
        }
        return r;
    }

    /** yyyy-MM-ddTHH:mm:ss (or with '/' or a space) as yyyy-MM-dd HH:mm:ss. */
    private static String serverTime(String s) {
        s = s.replace('T', ' ').replace('/', '-');
        return s.length() > 19 ? s.substring(0, 19) : s;
    }

    // ---- HistoryRecord.asmx: download ----

    /**
     * The meals of the last 90 days the app lacks (Insert) or holds in an older form (Update):
     * strId lists its server ids, strUpdateDate the update time it holds for each.
     */
    private List<Map<String, Object>> changes(Call c, Meals meals) {
        String[] ids = c.string("strId").split(",");
        String[] dates = c.string("strUpdateDate").split(",");
        Map<String, String> held = new LinkedHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            held.put(ids[i].trim(), i < dates.length ? serverTime(dates[i].trim()) : "");
        }
        String oldest = LocalDate.now().minusDays(DAYS_KEPT).toString().replace('-', '/');
        List<Map<String, Object>> out = new ArrayList<>();
        for (Meal m : meals.meals) {
            if (m.date.compareTo(oldest) < 0) {
                continue;
            }
            String model;
            String have = held.get(String.valueOf(m.id));
            if (have == null) {
                model = "Insert";
            } else if (!m.updateTime.isEmpty() && m.updateTime.compareTo(have) > 0) {
                model = "Update";
            } else {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Type", String.valueOf(m.type));
            row.put("Date", m.date);
            row.put("Time", m.time);
            row.put("Remark", m.memo);
            row.put("ServerId", m.id);
            row.put("FoodDataBase", "");
            row.put("UpdateTime", m.updateTime);
            row.put("Model", model);
            row.put("Heat", number(m.heat));
            row.put("CommentId", String.valueOf(m.commentId));
            for (int i = 0; i < 9; i++) {
                if (m.images[i] != null) {
                    row.put("Img" + (i + 1), m.images[i]);
                }
            }
            out.add(row);
        }
        return out;
    }

    private Reply download(Call c) {
        Reply r = c.reply().out("jsonMealImage", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        return r.out("jsonMealImage", Json.write(changes(c, Meals.of(c.store, a))));
    }

    /** How many meals the download would bring, and its estimated seconds (pictures take time). */
    private Reply count(Call c) {
        Reply r = c.reply().out("jsonMealCount", "0").out("jsonMealCost", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Map<String, Object>> rows = changes(c, Meals.of(c.store, a));
        double cost = 0;
        for (Map<String, Object> row : rows) {
            cost += 0.2;
            for (int i = 1; i <= 9; i++) {
                cost += row.containsKey("Img" + i) ? 0.5 : 0;
            }
        }
        return r.out("jsonMealCount", rows.size()).out("jsonMealCost", number(Math.round(cost * 10) / 10.0));
    }

    // ---- HistoryRecord.asmx: calories ----

    private Reply calorieVersion(Call c) {
        Reply r = c.reply().out("Version", "0");
        Account a = c.account();
        return a == null ? r.code("2") : r.out("Version", Meals.of(c.store, a).calorieVersion);
    }

    /** The calories given since the app's version, and the version they bring it to. */
    private Reply syncCalorie(Call c) {
        Reply r = c.reply().out("jsonSyncCalorie", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Meals meals = Meals.of(c.store, a);
        int since = c.integer("Version", 0);
        List<Map<String, Object>> calories = new ArrayList<>();
        for (Meal m : meals.meals) {
            if (m.heat >= 0 && m.calorieVersion > since) {
                calories.add(heat(m));
            }
        }
        Map<String, Object> sync = new LinkedHashMap<>();
        sync.put("Maxversion", String.valueOf(meals.calorieVersion));
        sync.put("jsonCalorie", calories);
        return r.out("jsonSyncCalorie", Json.write(java.util.Collections.singletonList(sync)));
    }

    private static Map<String, Object> heat(Meal m) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("DietId", String.valueOf(m.id));
        row.put("Heat", number(m.heat));
        return row;
    }

    /** The calories of the listed meals that have them. */
    private Reply calorie(Call c) {
        Reply r = c.reply().out("jsonCalorie", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Meals meals = Meals.of(c.store, a);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : c.string("strId").split(",")) {
            Meal m = meals.meal(parse(id));
            if (m != null && m.heat >= 0) {
                out.add(heat(m));
            }
        }
        return r.out("jsonCalorie", Json.write(out));
    }

    private Reply calorieDetail(Call c) {
        Reply r = c.reply().out("jsonDietCalorieDetail", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Meal m = Meals.of(c.store, a).meal(c.integer("dietId", 0));
        if (m == null || m.detail == null) {
            return r;
        }
        return r.out("jsonDietCalorieDetail", Json.write(java.util.Collections.singletonList(m.detail)));
    }

    // ---- HistoryRecord.asmx: comments ----

    /** The comments of the last 90 days the app does not hold yet (strId), encrypted. */
    private Reply dietComments(Call c) {
        Reply r = c.reply().out("jsonDietComment", Call.encrypt("[]"));
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Set<String> held = new HashSet<>(Arrays.asList(c.string("strId").split(",")));
        String oldest = LocalDate.now().minusDays(DAYS_KEPT).toString();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Comment k : Meals.of(c.store, a).comments) {
            if (held.contains(String.valueOf(k.id)) || k.date.compareTo(oldest) < 0) {
                continue;
            }
            StringBuilder ids = new StringBuilder();
            for (int id : k.mealIds) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("CommentId", String.valueOf(k.id));
            row.put("CommentDate", k.date);
            row.put("DisplayName", k.displayName);
            row.put("Comment", k.summary);
            row.put("DetailDietIdList", ids.toString());
            out.add(row);
        }
        return r.out("jsonDietComment", Call.encrypt(Json.write(out)));
    }

    /** The comment's page, encrypted, as {@code <Comments><Comment>html</Comment></Comments>}. */
    private Reply comment(Call c) {
        Reply r = c.reply().out("comments", Call.encrypt("<Comments></Comments>"));
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        int id = c.integer("commentId", 0);
        for (Comment k : Meals.of(c.store, a).comments) {
            if (k.id == id) {
                return r.out("comments", Call.encrypt("<Comments><Comment>" + Reply.escape(k.html) + "</Comment></Comments>"));
            }
        }
        return r.code("1");
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
