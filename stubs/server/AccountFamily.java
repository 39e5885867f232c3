// Part of the web-service stand-in (see WebServer): login, registration, the member's profile,
// settings and plan, the app version, logs, push tokens and the calls the main page makes on
// opening.
package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AccountFamily implements Routes.Family {

    @Override
    public void register(Routes r) {
        r.soap("Authenticate.asmx", "LoginV3", this::loginV3);
        r.soap("Authenticate.asmx", "GetAccountByMobileNo", this::getAccountByMobileNo);
        r.soap("Authenticate.asmx", "ResetPasswordByUsername", this::resetPasswordByUsername);
        r.soap("Authenticate.asmx", "SendEmailToResetPasswordV2", this::sendEmailToResetPassword);
        r.soap("MemberRegister.asmx", "CreateUserNoVerificationEncryptedV2", c -> createUser(c, false));
        r.soap("MemberRegister.asmx", "CreateNewUser_V3Encrypted", c -> createUser(c, true));
        r.soap("MemberRegister.asmx", "UploadProfileImageToTempEncrypted", this::uploadProfileImage);
        r.soap("MemberRegister.asmx", "SendVerificationEmailV2", this::sendVerificationEmail);
        r.soap("MemberRegister.asmx", "GetUserInfoEncryptedV2", this::getUserInfo);
        r.soap("MemberRegister.asmx", "UpdateUserEncryptedV2", this::updateUser);
        r.soap("MemberRegister.asmx", "DeleteUser", this::deleteUser);
        r.soap("MemberRegister.asmx", "GetMeasureTimesSETV2", this::getMeasureTimes);
        r.soap("MemberRegister.asmx", "UPMeasureTimesSETV2", this::setMeasureTimes);
        r.soap("SpidPrefixWord.asmx", "GetSpidPreword", this::getSpidPreword);
        r.soap("Application.asmx", "AppVersion", this::appVersion);
        r.soap("Measurement.asmx", "GetBeginingData", c -> planWeight(c, "Ft"));
        r.soap("Measurement.asmx", "GetTargetData", c -> planWeight(c, "Tg"));
        r.soap("Measurement.asmx", "GetUserSettingV3", this::getUserSetting);
        r.soap("Measurement.asmx", "SetUserSettingV4", this::setUserSetting);
        r.soap("Plan.asmx", "GetMemberPlan", this::getMemberPlan);
        r.soap("Plan.asmx", "UpdateMemberPlanEncrypted", this::updateMemberPlan);
        r.soap("Plan.asmx", "GetGenderEncrypted", this::getGender);
        r.soap("ErrorLog.asmx", "AddAppLog", this::addAppLog);
        r.soap("AndroidDeviceToken.asmx", "UpdateToken_V2", this::updateToken);
        r.soap("AndroidDeviceToken.asmx", "DeleteToken", this::deleteToken);
        r.soap("AndroidPnDeviceToken.asmx", "DeleteToken", this::deleteToken);
        r.soap("Device.asmx", "StorePhoneInfo", this::storePhoneInfo);
        r.soap("Shop.asmx", "GetShopUrl", this::getShopUrl);
        r.soap("FunctionBoard.asmx", "GetButtonListForFunctionBoard", this::getButtonList);
        r.page("/ProfileImage/*", this::profileImage);
        r.page("/VerifyEmail", this::verifyEmail);
    }

    private static String enc(String plain) {
        return Call.encrypt(plain);
    }

    // ---- Authenticate.asmx ----

    /** 0 ok (with the serials), 2 wrong password, 4 e-mail not verified, 5 no such account. */
    private Reply loginV3(Call c) {
        Reply r = c.reply().out("customerSN", "").out("customerPSN", "");
        Account a = c.store.account(c.decrypt("userAccount"));
        if (a == null) {
            return r.code("5");
        }
        if (!a.password.equals(c.decrypt("password"))) {
            return r.code("2");
        }
        if (!a.emailVerified) {
            return r.code("4");
        }
        Store.Serial serial = c.store.serial(a.serialNo);
        return r.out("customerSN", enc(a.serialNo)).out("customerPSN", enc(serial == null ? "" : serial.parentSerialNo));
    }

    /** The accounts registered with this mobile number (spid 0 = of any service provider). */
    private Reply getAccountByMobileNo(Call c) {
        String mobile = c.decrypt("mobileNo");
        String spid = String.valueOf(c.integer("spid", 0));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Account a : c.store.accounts()) {
            Store.Serial serial = c.store.serial(a.serialNo);
            String accountSpid = serial == null ? "0" : serial.spid;
            if (samePhone(a.cell, mobile) && (spid.equals("0") || spid.equals(accountSpid))) {
                found.add(Collections.singletonMap("UserAccount", enc(a.name)));
            }
        }
        return c.reply().out("jsonUserAccount", Json.write(found));
    }

    /** Digits only, without a leading 0; one number may carry a country code the other lacks. */
    private static boolean samePhone(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String x = a.replaceAll("\\D", "").replaceFirst("^0+", "");
        String y = b.replaceAll("\\D", "").replaceFirst("^0+", "");
        return !x.isEmpty() && !y.isEmpty() && (x.endsWith(y) || y.endsWith(x));
    }

    /** After the app's own SMS check: sets the new password. 2 = no such account or no password. */
    private Reply resetPasswordByUsername(Call c) {
        Account a = c.store.account(c.decrypt("username"));
        String password = c.decrypt("pwd");
        if (a == null || password == null || password.isEmpty()) {
            return c.reply().code("2");
        }
        a.password = password;
        a.passwordChangedAlert = "1";
        return c.reply();
    }

    /** Mails the accounts and passwords registered with this address; the result is "true"/"false". */
    private Reply sendEmailToResetPassword(Call c) {
        String email = c.decrypt("email");
        StringBuilder text = new StringBuilder();
        for (Account a : c.store.accounts()) {
            if (email != null && !email.isEmpty() && email.equalsIgnoreCase(a.mail)) {
                text.append("Account: ").append(a.name).append("  Password: ").append(a.password).append('\n');
            }
        }
        if (text.length() == 0) {
            return c.reply().code("false");
        }
        c.store.send("mail", email, "Your account and password\n" + text);
        return c.reply().code("true");
    }

    // ---- MemberRegister.asmx ----

    /**
     * 0 registered; 50 account taken, 60 serial unknown or expired, 51 (with Message) no account
     * or password. V3 accounts must open the e-mail link before they can log in.
     */
    private Reply createUser(Call c, boolean needsEmailVerification) {
        Reply r = c.reply().out("Message", "");
        String name = c.decrypt("Username");
        String password = c.decrypt("Password");
        if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
            return r.code("51").out("Message", "Account and password are required.");
        }
        if (c.store.account(name) != null) {
            return r.code("50").out("Message", "The account " + name + " is already registered.");
        }
        String serialNo = c.decrypt("code");
        Store.Serial serial = c.store.serial(serialNo);
        if (serial == null || serial.expired) {
            return r.code("60").out("Message", "The serial number is invalid or expired.");
        }
        Account a = c.store.addAccount(name, password);
        a.serialNo = serial.serialNo;
        a.firstName = orEmpty(c.decrypt("FirstName"));
        a.displayName = orEmpty(c.decrypt("DisplayName"));
        a.isMale = orEmpty(c.decrypt("isMale"));
        a.cell = orEmpty(c.decrypt("Cell"));
        a.mail = orEmpty(c.decrypt("Mail"));
        a.birthday = orEmpty(c.decrypt("Birthday"));
        a.addSecCode = c.integer("Add_secCode", 1400);
        a.photoUrl = orEmpty(needsEmailVerification ? c.decrypt("TempPhoto") : c.text("TempPhoto"));
        a.emailVerified = !needsEmailVerification;
        for (Map<String, Object> o : Json.objects(c.text("JsonData"))) {
            if (o.get("MobileIsVerified") != null) {
                a.mobileVerification = String.valueOf(o.get("MobileIsVerified"));
            }
        }
        return r;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Keeps the picture; the result is its https URL on this server ("" when it cannot be read). */
    private Reply uploadProfileImage(Call c) {
        String base64 = c.decrypt("pic");
        if (base64 == null || base64.isEmpty()) {
            return c.reply().code("");
        }
        byte[] image = Base64.getMimeDecoder().decode(base64);
        String name = c.store.nextId() + "_" + c.string("fileName").replaceAll("[^A-Za-z0-9._-]", "");
        c.store.images.put(name, image);
        return c.reply().code(c.base + "/ProfileImage/" + name);
    }

    private Routes.Answer profileImage(Call c) {
        byte[] image = c.store.images.get(c.service.substring(c.service.lastIndexOf('/') + 1));
        return image == null ? Routes.Answer.text(404, "no such picture") : new Routes.Answer(200, "image/jpeg", image);
    }

    /** Mails the account's address a link that marks the account verified. 5 = no account or address. */
    private Reply sendVerificationEmail(Call c) {
        Account a = c.store.account(c.decrypt("userAccount"));
        if (a == null || a.mail.isEmpty()) {
            return c.reply().code("5");
        }
        String link = c.base + "/VerifyEmail?account=" + URLEncoder.encode(enc(a.name), StandardCharsets.UTF_8);
        c.store.send("mail", a.mail, "Please verify your e-mail address: " + link);
        return c.reply();
    }

    private Routes.Answer verifyEmail(Call c) {
        Account a = c.store.account(c.decrypt("account"));
        if (a == null) {
            return Routes.Answer.text(404, "No such account.");
        }
        a.emailVerified = true;
        return Routes.Answer.text(200, "Your e-mail address is verified.");
    }

    /** 0 the whole profile; 4 birthday only (the member has no plan yet); 2 bad credentials. */
    private Reply getUserInfo(Call c) {
        Reply r = c.reply();
        for (String out : new String[]{"Username", "birthday", "FirstName", "DisplayName", "isMale", "Cell", "Mail",
                "imgProfileUrl", "imgProfileFile", "SerialNo", "add_secCode"}) {
            r.out(out, "");
        }
        r.out("JsonData", "[]");
        Account a = c.account("userAccount", "password");
        if (a == null) {
            return r.code("2");
        }
        if (a.plan == null) {
            return r.code("4").out("birthday", enc(a.birthday));
        }
        int slash = a.photoUrl.lastIndexOf('/') + 1;
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("PasswordChangedAlert", a.passwordChangedAlert);
        flags.put("MobileVerification", a.mobileVerification);
        return r.out("Username", enc(a.name)).out("birthday", enc(a.birthday)).out("FirstName", enc(a.firstName))
                .out("DisplayName", enc(a.displayName)).out("isMale", enc(a.isMale)).out("Cell", enc(a.cell))
                .out("Mail", enc(a.mail)).out("imgProfileUrl", enc(a.photoUrl.substring(0, slash)))
                .out("imgProfileFile", enc(a.photoUrl.substring(slash))).out("SerialNo", enc(a.serialNo))
                .out("add_secCode", a.addSecCode).out("JsonData", Json.write(Collections.singletonList(flags)));
    }

    /** Checked against the old password; a new picture or password replaces the old one. */
    private Reply updateUser(Call c) {
        Account a = c.account("Username", "oldPwd");
        if (a == null) {
            return c.reply().code("2");
        }
        a.firstName = orEmpty(c.decrypt("FirstName"));
        a.displayName = orEmpty(c.decrypt("DisplayName"));
        a.isMale = orEmpty(c.decrypt("isMale"));
        a.cell = orEmpty(c.decrypt("Cell"));
        a.mail = orEmpty(c.decrypt("Mail"));
        a.birthday = orEmpty(c.decrypt("Birthday"));
        a.addSecCode = c.integer("Add_sec", a.addSecCode);
        a.mobileVerification = String.valueOf(c.integer("CellVerify", 0));
        String password = c.decrypt("Password");
        if (password != null && !password.isEmpty() && !password.equals(a.password)) {
            a.password = password;
            a.passwordChangedAlert = "0";
        }
        String photo = c.decrypt("TempPhoto");
        if (photo != null && !photo.isEmpty()) {
            a.photoUrl = photo;
        }
        return c.reply();
    }

    private Reply deleteUser(Call c) {
        Account a = c.account("userAccount", "password");
        if (a == null) {
            return c.reply().code("2");
        }
        c.store.removeAccount(a);
        return c.reply();
    }

    private static final String[] MEASURE_TIMES = {"bpMeasureTimes", "bgMeasureTimes", "bwMeasureTimes",
            "btMeasureTimes", "ecgMeasureTimes"};

    private Reply getMeasureTimes(Call c) {
        Reply r = c.reply();
        Account a = c.account();
        for (int i = 0; i < MEASURE_TIMES.length; i++) {
            r.out(MEASURE_TIMES[i], a == null ? "" : String.valueOf(a.measureTimes[i]));
        }
        return a == null ? r.code("2") : r;
    }

    private Reply setMeasureTimes(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        for (int i = 0; i < MEASURE_TIMES.length; i++) {
            a.measureTimes[i] = c.integer(MEASURE_TIMES[i], a.measureTimes[i]);
        }
        return c.reply();
    }

    // ---- SpidPrefixWord.asmx, Application.asmx ----

    /** 0 with the row, 4 expired, 5 unknown. */
    private Reply getSpidPreword(Call c) {
        Reply r = c.reply().out("jsonSpidPreword", enc("[]"));
        Store.Serial s = c.store.serial(c.decrypt("shNameSN"));
        if (s == null) {
            return r.code("5");
        }
        if (s.expired) {
            return r.code("4");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("SPID", s.spid);
        row.put("SerialNo", s.serialNo);
        row.put("PrefixWord", s.prefixWord);
        row.put("SPShortName", s.spShortName);
        return r.out("jsonSpidPreword", enc(Json.write(Collections.singletonList(row))));
    }

    /** The versions the store holds for the package; 2 = a package it does not know. */
    private Reply appVersion(Call c) {
        Reply r = c.reply().out("Version", enc("{}"));
        Store.App app = c.store.apps.get(orEmpty(c.decrypt("PackageName")));
        if (app == null) {
            return r.code("2");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("MinVerName", app.minVerName);
        v.put("MinVerCode", app.minVerCode);
        v.put("RelVerName", app.relVerName);
        v.put("RelVerCode", app.relVerCode);
        v.put("Size", app.size);
        v.put("AppStore", app.appStore);
        v.put("ApkLink", app.apkLink);
        return r.out("Version", enc(Json.write(v)));
    }

    // ---- Measurement.asmx, Plan.asmx ----

    /** The plan's first (Ft) or target (Tg) weight, body fat (a fraction), waistline and buttocks. */
    private Reply planWeight(Call c, String prefix) {
        Reply r = c.reply().out("weight", "").out("bodyFat", "").out("waistline", "").out("buttocks", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        if (a.plan != null) {
            r.out("weight", a.plan.get(prefix + "Weight")).out("bodyFat", a.plan.get(prefix + "BodyFat"))
                    .out("waistline", a.plan.get(prefix + "Waistline")).out("buttocks", a.plan.get(prefix + "Buttocks"));
        }
        return r;
    }

    private static final String[] UNITS = {"SetBloodPressure", "SetGlucose", "SetWeight", "SetHeight", "SetTemperature"};

    /** The units last set, or [] when never set. */
    private Reply getUserSetting(Call c) {
        Reply r = c.reply().out("jsonUserSetData", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        if (a.settings != null) {
            Map<String, Object> units = new LinkedHashMap<>();
            for (String unit : UNITS) {
                units.put(unit, a.settings.getOrDefault(unit, "0"));
            }
            r.out("jsonUserSetData", Json.write(Collections.singletonList(units)));
        }
        return r;
    }

    /** Keeps every Set* value sent. */
    private Reply setUserSetting(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Map<String, String> settings = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : c.params().entrySet()) {
            if (e.getKey().startsWith("Set")) {
                settings.put(e.getKey(), String.valueOf(c.integer(e.getKey(), 0)));
            }
        }
        a.settings = settings;
        return c.reply();
    }

    /** 0 with the plan, 3 plan ended, 4 no plan. */
    private Reply getMemberPlan(Call c) {
        Reply r = c.reply().out("memberPlan", enc(Reply.rows("NewDataSet", "Table0", Collections.emptyList())));
        Account a = c.account("userAccount", "password");
        if (a == null) {
            return r.code("2");
        }
        if (a.plan == null) {
            return r.code("4");
        }
        String end = a.plan.getOrDefault("EndDate", "");
        if (end.length() >= 10 && LocalDate.parse(end.substring(0, 10)).isBefore(LocalDate.now())) {
            return r.code("3");
        }
        Map<String, String> row = new LinkedHashMap<>(a.plan);
        row.put("SerialNo", a.serialNo);
        row.put("UserId", String.valueOf(a.userId));
        return r.out("memberPlan", enc(Reply.rows("NewDataSet", "Table0", Collections.singletonList(row))));
    }

    /**
     * Makes or replaces the plan. Dates come as ISO dateTimes and are kept as yyyy-MM-ddTHH:mm:ss;
     * the current weight values start as the first ones.
     */
    private Reply updateMemberPlan(Call c) {
        Account a = c.account("Username", "Password");
        if (a == null) {
            return c.reply().code("2");
        }
        Map<String, String> old = a.plan;
        String gender = orEmpty(c.decrypt("gender"));
        if (!gender.isEmpty()) {
            a.isMale = gender;
        }
        int planId = c.integer("memberPlanId", 0);
        Map<String, String> p = a.setPlan("MemberPlanId", String.valueOf(Math.max(planId, 0)),
                "Age", number(c.decrypt("age")), "Height", orEmpty(c.decrypt("height")),
                "StartDate", time(c, "startDate"), "EndDate", time(c, "endDate"),
                "SportCount", number(c.text("sportCount")), "SportOneMin", number(c.text("sportOneMin")),
                "Activity", number(c.text("activity")), "ReducingCalorie", number(c.text("reducingCalorie")),
                "BreakfristST", time(c, "breakfristST"), "BreakfristET", time(c, "breakfristET"),
                "LunchST", time(c, "lunchST"), "LunchET", time(c, "lunchET"),
                "DinnerST", time(c, "dinnerST"), "DinnerET", time(c, "dinnerET"),
                "ForbiddenST", time(c, "forbiddenST1"), "ForbiddenET", time(c, "forbiddenET2"));
        for (String part : new String[]{"Weight", "BodyFat", "Waistline", "Buttocks"}) {
            p.put("Ft" + part, number(c.text("Ft" + part)));
            p.put("Tg" + part, number(c.text("Tg" + part)));
            p.put("Cur" + part, old != null ? old.get("Cur" + part) : p.get("Ft" + part));
        }
        return c.reply();
    }

    /** The client parses the plan's numbers, so an empty one is sent as 0. */
    private static String number(String s) {
        return s == null || s.trim().isEmpty() ? "0" : s.trim();
    }

    private static String time(Call c, String name) {
        String s = c.string(name);
        return s.length() >= 19 ? s.substring(0, 19) : s;
    }

    private Reply getGender(Call c) {
        Account a = c.account("userAccount", "password");
        return a == null ? c.reply().code("2").out("isMale", "") : c.reply().out("isMale", enc(a.isMale));
    }

    // ---- ErrorLog.asmx, AndroidDeviceToken.asmx, Device.asmx ----

    /** Kept in the store's appLogs, ProgramID and UserName decrypted. */
    private Reply addAppLog(Call c) {
        Map<String, String> log = new LinkedHashMap<>(c.params());
        log.put("ProgramID", c.decrypt("ProgramID"));
        log.put("UserName", c.decrypt("UserName"));
        log.remove("Password");
        c.store.appLogs.add(log);
        return c.reply();
    }

    private Reply updateToken(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        a.tokens.put(c.string("token"), c.string("language"));
        return c.reply();
    }

    /** Forgets the token (also when it was never sent). */
    private Reply deleteToken(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        a.tokens.remove(c.string("token"));
        return c.reply();
    }

    private Reply storePhoneInfo(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Map<String, String> info = new LinkedHashMap<>();
        for (String key : new String[]{"phoneBrand", "phoneModel", "osVersion", "appVersion", "appName"}) {
            info.put(key, c.string(key));
        }
        a.phoneInfo = info;
        return c.reply();
    }

    // ---- Shop.asmx, FunctionBoard.asmx (the main page on opening) ----

    private Reply getShopUrl(Call c) {
        return c.account() == null ? c.reply().code("2").out("url", "") : c.reply().out("url", c.store.shopUrl);
    }

    /** message = {"13": "<the DNA report list as JSON text>"}. */
    private Reply getButtonList(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("message", "{}");
        }
        return c.reply().out("message", Json.write(Collections.singletonMap("13", Json.write(a.dnaReports))));
    }
}
