// Part of the web-service stand-in (see WebServer): one member as the server keeps it.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** The fields are the registration's, in plain text; a family keeps its records in a {@link #part}. */
public final class Account {

    /** The member plan's elements in the order GetMemberPlan writes them. */
    static final String[] PLAN_FIELDS = {"Age", "Gender", "Height", "MemberPlanId", "StartDate", "EndDate",
            "SportCount", "SportOneMin", "Activity", "ReducingCalorie", "BreakfristST", "BreakfristET", "LunchST",
            "LunchET", "DinnerST", "DinnerET", "FtWeight", "TgWeight", "FtBodyFat", "TgBodyFat", "FtWaistline",
            "TgWaistline", "FtButtocks", "TgButtocks", "ForbiddenST", "ForbiddenET", "CurWeight", "CurBodyFat",
            "CurWaistline", "CurButtocks", "SerialNo", "UserId"};

    /** As registered; looked up in any case. */
    public final String name;
    public final int userId;
    public String password;
    public String firstName = "";
    public String displayName = "";
    /** "true" or "false", as the app sends it. */
    public String isMale = "";
    public String cell = "";
    public String mail = "";
    /** yyyy-MM-dd */
    public String birthday = "";
    public int addSecCode = 1400;
    public String serialNo = "";
    /** The https URL of the profile picture, or "". */
    public String photoUrl = "";
    public String mobileVerification = "0";
    public String passwordChangedAlert = "0";
    /** False until the e-mail link is opened, for accounts made by CreateNewUser_V3Encrypted. */
    public boolean emailVerified = true;
    /** Reminders per day: blood pressure, glucose, weight, temperature, ECG. */
    public final int[] measureTimes = new int[5];
    /** SetUserSettingV4's values by parameter name; null until first set. */
    public Map<String, String> settings;
    /** The member plan by element name (see PLAN_FIELDS; fractions for body fat); null = none. */
    public Map<String, String> plan;
    /** Push tokens and their language. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** StorePhoneInfo's values; null until sent. */
    public Map<String, String> phoneInfo;
    /** The DNA reports (GetButtonListForFunctionBoard key "13"): dnaurl, mappingId, product, ts, token. */
    public final List<Map<String, String>> dnaReports = new ArrayList<>();

    private final Map<Class<?>, Object> parts = new ConcurrentHashMap<>();

    Account(String name, String password, int userId) {
        this.name = name;
        this.password = password;
        this.userId = userId;
    }

    /** This family's data for this account, made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T part(Class<T> type, Supplier<T> create) {
        return (T) parts.computeIfAbsent(type, t -> create.get());
    }

    /**
     * Gives the account a plan: numbers 0 and times "" except the given element/value pairs, e.g.
     * setPlan("Height", "170", "FtWeight", "80", "EndDate", "2030-12-31T23:59:59"). Without a plan
     * id the account's user id serves (one plan per account); SerialNo and UserId are the account's.
     */
    public Map<String, String> setPlan(String... namesAndValues) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String field : PLAN_FIELDS) {
            boolean time = field.endsWith("ST") || field.endsWith("ET") || field.endsWith("Date") || field.equals("Gender");
            p.put(field, time ? "" : "0");
        }
        p.put("Gender", isMale);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            p.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        if ("0".equals(p.get("MemberPlanId"))) {
            p.put("MemberPlanId", String.valueOf(userId));
        }
        p.remove("SerialNo");
        p.remove("UserId");
        plan = p;
        return p;
    }
}
