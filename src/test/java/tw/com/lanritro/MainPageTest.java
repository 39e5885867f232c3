/*
 * Exercises the main page and the screens around it: the tile grid, the QR dialog, changing
 * account, the theme given at login, the Me progress page, the points pages and the shop. Most
 * tests create an account on the server, log it in locally through mainPage and then click views,
 * reading what was started through the shadow of the activity. Tiles are found by the tag of each
 * adapter item, so clickTile and tags always agree on order. Two tests build old database files by
 * hand and reopen them at a newer version to run the upgrade steps. The @After hook clears the
 * server's shop URL, which shopOnServer sets for the tests that need the shop tile.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zendarel.entity.MainMenuEntity;
import com.zendarel.utility.MainMenuHelper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import server.HomeFamily;
import server.PointsFamily;
import server.ShopFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.PointRecord;

/** The main page, the tab and title bars, the theme, Me / progress, points and the shop. */
public class MainPageTest extends AppTest {

    private static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    /** The main page of a stored user, once the services it starts have answered. */
    private static MyMainPage mainPage(Account a) {
        // Waits both for the account to receive its phone info and for no service to be pending,
        // so the page's startup calls are finished before a test reads or clicks anything.
        storeLoggedInUser(a.name, a.password);
        MyMainPage main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        waitUntil(() -> a.phoneInfo != null && shadowOf(app()).peekNextStartedService() == null);
        return main;
    }

    private static List<Integer> tags(Activity main) {
        GridView grid = main.findViewById(R.id.mainGridView);
        List<Integer> tags = new ArrayList<>();
        // Reads the tags in adapter order, the same order clickTile uses to turn a tag back into a
        // position.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            tags.add(((MainMenuEntity) grid.getAdapter().getItem(i)).getTag());
        }
        return tags;
    }

    private static void clickTile(Activity main, int tag) {
        GridView grid = main.findViewById(R.id.mainGridView);
        // The tag must be on the grid; its view is built through the adapter and clicked directly,
        // without the grid being laid out.
        grid.getAdapter().getView(tags(main).indexOf(tag), null, grid).performClick();
    }

    private static Class<?> started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees only the next
        // start not yet read and gives null when there is none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // A started component whose class cannot be loaded fails the test as an assertion
            // instead of a checked exception.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void shopOnServer() {
        // Points the shop at the server's shop path; the @After method resets it to "" so later
        // tests see no shop.
        server.store().shopUrl = server.baseUrl() + ShopFamily.PATH;
    }

    @Test
    public void tilesOpenTheirScreens() {
        Account a = account("tiles", "pass1234");
        shopOnServer();
        MyMainPage main = mainPage(a);
        List<Class<?>> opened = new ArrayList<>();
        // Each click's started screen is read right away, so the list pairs every tile with the
        // one activity it opened, in grid order.
        for (int tag : tags(main)) {
            clickTile(main, tag);
            opened.add(started(main));
        }
        assertEquals(List.of(wgt_add.class, NewOrEditSportRecord.class, NewOrEditMealRecord.class,
                NewOrEditBloodPressure.class, NewOrEditBloodglucose2.class, tw.CalneZa.gsh417.NewCalneZaRecord.class,
                com.meldarix.temperature.ui.TemperatureNewActivity.class, com.meldarix.ecgbox.ui.HeartRhythmNewActivity.class,
                tw.Calsanix.OximeterMainActivity.class, ShopActivity.class, UrgeSettingPage.class, SPNewMainPage.class), opened);
    }

    @Test
    public void qrDialogShowsTheUsersCode() throws Exception {
        Account a = account("qrcode1", "pass1234");
        MyMainPage main = mainPage(a);
        // The system brightness of 51 is what the dialog must restore on close: 51 / 255 = 0.2,
        // the value asserted at the end.
        Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        main.findViewById(R.id.btnTitle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The account name is shown with its middle three characters replaced by bullets:
        // "qrcode1" keeps "qr" and "e1".
        assertEquals("qr\u2022\u2022\u2022e1", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        // While the dialog is open the window is forced to full brightness, 1.0, so the code can
        // be scanned.
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.001);
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imageView_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The bitmap's pixels are decoded with ZXing's QR reader to prove the image encodes the
        // account name itself.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("qrcode1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0.2f, main.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void changeAccountLogsOutAndTheNextUserStartsClean() {
        Account a = account("olduser", "pass1234");
        account("newuser", "pass5678");
        storeLoggedInUser(a.name, a.password);
        int oldId = db().getLoginUserInfo().getUserId();
        // The old user gets a stored Me page, a points row and a shop URL, so the end of the test
        // can show that each is cleared.
        db().UpdateHtml(oldId, "ol_MeHtml", "<p>old progress</p>");
        db().addPointsRecord(oldId, "120", "150", "30", "2024-01-01 10:00");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ShopUrl", "https://shop.example/").commit();
        // The welcome screen is opened with a different account, password and serial in its
        // extras, as when launched from a link.
        Intent link = new Intent(app(), WelcomePage.class).putExtra("account", "newuser")
                .putExtra("password", "pass5678").putExtra("serial", "06239c2c");
        Activity welcome = Robolectric.buildActivity(WelcomePage.class, link).setup().get();
        waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Activity main = next(welcome);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString().startsWith("Log out"));
        // Confirming the log-out question clears the stored user and empties ShopUrl before the
        // login screen is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertNull(db().getLoginUserInfo().getUserName());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("ShopUrl", null));

        Activity login = next(main);
        assertEquals(login.class, login.getClass());
        // The login screen logs in the account from the link on its own; after it the old user's
        // Me page and all points rows are gone.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("newuser", db().getLoginUserInfo().getUserName());
        assertEquals("", db().GetHtmlData(oldId, "ol_MeHtml"));
        assertTrue(db().getPointsRecord().isEmpty());
    }

    @Test
    public void pointsRecordKeepsItsRuleAndTypeThroughTheVersion30Upgrade() {
        // A file made at version 29 and opened at 30 runs only the version 30 step, which merges the points rows.
        DatabaseHelper v29 = new DatabaseHelper(app(), "v29.db", null, 29);
        v29.insertPoints(new PointRecord(0, 7, 3, 10, "2024-05-20 10:00"));
        v29.close();
        // Reopening the same file with version 30 makes the helper run its upgrade from 29; the
        // rule and type are joined into one string so a failure shows both.
        PointRecord merged = new DatabaseHelper(app(), "v29.db", null, 30).selectLastPoints(0);
        assertEquals("rule 7 type 3", "rule " + merged.getRuleID() + " type " + merged.getTypeID());
    }

    @Test
    public void oldInstallsUpgradeThroughTheStepsThatMakeWholeTables() {
        // Version 2 had no pressure or glucose tables: the version 3 step makes them whole, and later steps must not add their columns again.
        android.database.sqlite.SQLiteDatabase v2 = app().openOrCreateDatabase("v2.db", 0, null);
        // Each entry supplies the table name and key column, e.g. "ml_MealRecord (ml_Id" becomes
        // "CREATE TABLE ml_MealRecord (ml_Id INTEGER PRIMARY KEY)".
        for (String table : new String[]{"ml_MealRecord (ml_Id", "sp_SportRecord (sp_SportRecordId", "wgt_Weight (wgt_Id", "u_User (u_UserId"}) {
            v2.execSQL("CREATE TABLE " + table + " INTEGER PRIMARY KEY)");
        }
        // Setting the file's version to 2 makes the helper treat it as an install from that
        // version and run every step from 3 on.
        v2.setVersion(2);
        v2.close();
        // The insert only succeeds if the upgrade to 27 created Blood_Pressure with its bp_UserId
        // and bp_API columns.
        new DatabaseHelper(app(), "v2.db", null, 27).getWritableDatabase().execSQL("INSERT INTO Blood_Pressure (bp_UserId, bp_API) VALUES (1, 2)");
        // Version 22 had no points table: the version 23 step makes it, and the version 24 step must not add its columns again.
        android.database.sqlite.SQLiteDatabase v22 = app().openOrCreateDatabase("v22.db", 0, null);
        v22.execSQL("CREATE TABLE wgt_Weight (wgt_Id INTEGER PRIMARY KEY)");
        v22.setVersion(22);
        v22.close();
        // Opening the version 22 file at 24 runs the steps for 23 and 24; the insert and read show
        // the points table has its rule column.
        DatabaseHelper v24 = new DatabaseHelper(app(), "v22.db", null, 24);
        v24.insertPoints(new PointRecord(0, 7, 3, 10, "2024-05-20 10:00"));
        assertEquals(7, v24.selectLastPoints(0).getRuleID());
    }

    @Test
    public void tileListFollowsTheFlavorAndTheShop() {
        MainMenuHelper helper = new MainMenuHelper();
        // The helper's tile list depends on the flavor name and on whether a shop is offered, so
        // the same tags appear in different sets and orders.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), tagsOf(helper.getMainMenuListByFlavor("elrevik", true)));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 14), tagsOf(helper.getMainMenuListByFlavor("secom", false)));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 9), tagsOf(helper.getMainMenuListByFlavor("modiv", true)));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 11, 10, 13), tagsOf(helper.getMainMenuListByFlavor("izo", false)));
        // No shop on the server: the default list without the shop tile.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11), tags(mainPage(account("noshop", "pass1234"))));
    }

    private static List<Integer> tagsOf(List<MainMenuEntity> list) {
        List<Integer> tags = new ArrayList<>();
        for (MainMenuEntity e : list) {
            tags.add(e.getTag());
        }
        return tags;
    }

    @Test
    public void tabAndTitleBarRoutingFromOtherScreens() {
        MyMainPage main = mainPage(account("router", "pass1234"));
        // The menu tab on the main page itself starts nothing, while the title bar's back button
        // opens the settings screen.
        main.findViewById(R.id.tab_menu).performClick();
        assertNull(started(main));
        main.findViewById(R.id.rl_btnback).performClick();
        assertEquals(MySetting.class, started(main));
        Activity trophy = Robolectric.buildActivity(me_trophy.class).setup().get();
        trophy.findViewById(R.id.rl_btnback).performClick();
        assertEquals(me_main.class, started(trophy));
        // Without a shop URL the shop tab starts nothing and shows a message dialog instead.
        main.findViewById(R.id.tab_shop).performClick();
        assertNull(started(main));
        assertEquals("The shop is not available for your account.",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage)).getText().toString());

        Activity points = Robolectric.buildActivity(PointDetailActivity.class).setup().get();
        // As on the main page, a tab for the screen already shown starts nothing.
        points.findViewById(R.id.tab_points).performClick();
        assertNull(started(points));
        points.findViewById(R.id.tab_me).performClick();
        assertEquals(me_main.class, started(points));

        // With a user row stored and a shop URL in preferences, the shop tab opens a browser at
        // that URL with "store/" appended.
        db().insertUser("router", "pass1234", "1a37cf30", "1a37cf30");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ShopUrl", "https://shop.example/").commit();
        points.findViewById(R.id.tab_shop).performClick();
        Intent browser = shadowOf(points).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/store/", browser.getDataString());
    }

    @After
    public void noShop() {
        server.store().shopUrl = "";
    }

    @Test
    public void tabBarOpensTheTabsScreens() {
        Account a = account("tabs", "pass1234");
        shopOnServer();
        mainPage(a);
        Activity me = Robolectric.buildActivity(me_main.class).setup().get();
        // The tab ids in the order the expected list names their screens; the Me tab on me_main
        // starts nothing, hence the leading null.
        int[] tabs = {R.id.tab_me, R.id.tab_measure, R.id.tab_sport, R.id.tab_meal, R.id.tab_points, R.id.tab_shop, R.id.tab_menu};
        List<Class<?>> opened = new ArrayList<>();
        for (int tab : tabs) {
            me.findViewById(tab).performClick();
            opened.add(started(me));
        }
        assertEquals(java.util.Arrays.asList(null, wgt_add.class, NewOrEditSportRecord.class, NewOrEditMealRecord.class,
                PointDetailActivity.class, ShopActivity.class, MyMainPage.class), opened);
    }

    @Test
    public void brareTiaCustomerGetsItsThemeAtLogin() {
        // Registers the serial on the server before the account carries it, so login finds the
        // customer for that serial.
        server.store().serials.add(new server.Store.Serial("b7a1c0de", "72", "", "", "7c994392"));
        Account a = account("brtuser", "pass1234");
        a.serialNo = "b7a1c0de";
        Activity welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
        waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Activity login = next(welcome);
        // The login screen opens with a dialog that must be answered through tvDialogSend before
        // the fields can be used.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogSend).performClick();
        ((EditText) login.findViewById(R.id.etUserName)).setText("brtuser");
        ((EditText) login.findViewById(R.id.etPwd)).setText("pass1234");
        login.findViewById(R.id.tvLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = next(login);
        // The customer's theme sets the page and title bar colours, shows the bottom logo and
        // records customer ID "1478".
        assertEquals(0xFFF3F2F0, ((ColorDrawable) main.findViewById(R.id.rootLayout).getBackground()).getColor());
        assertEquals(0xFFE0E03A, ((ColorDrawable) main.findViewById(R.id.rlTitleBarNew).getBackground()).getColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivMenuBottomLogo).getVisibility());
        assertEquals("1478", com.zendarel.utility.CustomThemeHelper.getInstance().getCustomerID());

        // What login does for every other customer.
        com.zendarel.utility.CustomThemeHelper.getInstance().clearAllData();
        // After the theme data is cleared a fresh main page falls back to a white background and
        // hides the logo.
        Activity plain = Robolectric.buildActivity(MyMainPage.class).setup().get();
        assertEquals(0xFFFFFFFF, ((ColorDrawable) plain.findViewById(R.id.rootLayout).getBackground()).getColor());
        assertEquals(View.GONE, plain.findViewById(R.id.ivMenuBottomLogo).getVisibility());
    }

    @Test
    public void meShowsTheProgressPageAndLeadsToTrophiesInstructionsAndNews() throws Exception {
        Account a = account("progress", "pass1234");
        PointsFamily.Ledger ledger = a.part(PointsFamily.Ledger.class, PointsFamily.Ledger::new);
        // Earns 120 points today expiring far ahead, and adds one news item, so the Me page and
        // the news list have data to show.
        ledger.earn(a, 1, LocalDate.now() + " 08:00:00", 120, "2099-12-31 23:59:59");
        java.util.Map<String, String> item = server.store().part(HomeFamily.News.class, HomeFamily.News::new)
                .add(server.store(), "", "Walk more", "Ten thousand steps", "Walking is good.");
        MyMainPage main = mainPage(a);
        main.findViewById(R.id.tab_me).performClick();
        Activity me = next(main);
        int userId = db().getLoginUserInfo().getUserId();
        // The points are synced in the background, so the test waits for the local row before
        // reading the page.
        waitUntil(() -> db().selectLastPoints(userId) != null);
        WebView wv = me.findViewById(R.id.wvMain);
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // The progress page must show the 120 points and a link to 'elsewhere', and the same HTML
        // is kept in ol_MeHtml.
        assertTrue(page, page.contains("<td>Points</td><td>120</td>") && page.contains("href='elsewhere'"));
        assertTrue(db().GetHtmlData(userId, "ol_MeHtml").contains("<td>Target weight</td><td>70 kg</td>"));
        assertEquals(120, db().selectLastPoints(userId).getPoints());

        // Links are routed by the WebView client: the awards asset URL opens the trophy screen
        // from Me, and the instruction screen from the trophy screen.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/awards");
        Activity trophy = next(me);
        WebView twv = trophy.findViewById(R.id.wvMain);
        waitUntil(() -> shadowOf(twv).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(twv).getLastLoadDataWithBaseURL().data.contains("Daily weigh-in × 1"));
        assertTrue(db().GetHtmlData(userId, "ol_MeAwardHtml").contains("Daily weigh-in"));
        shadowOf(twv).getWebViewClient().shouldOverrideUrlLoading(twv, "file:///android_asset/awards");
        Activity instruction = next(trophy);
        String asset = shadowOf((WebView) instruction.findViewById(R.id.wvMedalInstruction)).getLastLoadedUrl();
        assertEquals("file:///android_asset/awards_en-us.htm", asset);
        // Opening the asset throws if it is not packaged, which proves the loaded URL points at a
        // real file.
        app().getAssets().open("awards_en-us.htm").close();

        // The 'elsewhere' link opens the news list, whose first row leads to a screen that sends a
        // browser to the item's server URL.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/elsewhere");
        Activity news = next(me);
        ListView list = news.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Walk more", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        list.performItemClick(row, 0, 0);
        Activity content = next(news);
        Intent browser = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/News/" + item.get("serverId"), browser.getDataString());
    }

    @Test
    public void pointsPagesShowTheSumsRowsAndTerms() {
        Account a = account("pointsman", "pass1234");
        PointsFamily.Ledger ledger = a.part(PointsFamily.Ledger.class, PointsFamily.Ledger::new);
        String today = LocalDate.now() + " 09:00:00";
        // Four entries: 40 points in 2020 already expired, 100 last month, 50 today, and 30 used;
        // the balance is 100 + 50 - 30 = 120 and the earned total 40 + 100 + 50 = 190.
        ledger.earn(a, 3, "2020-01-05 08:00:00", 40, "2020-12-31 23:59:59");
        ledger.earn(a, 1, LocalDate.now().minusMonths(1).withDayOfMonth(10) + " 08:00:00", 100, "2099-06-30 23:59:59");
        ledger.earn(a, 2, LocalDate.now() + " 08:00:00", 50, "2099-12-31 23:59:59");
        ledger.use(a, today, 30, "SO-1");
        MyMainPage main = mainPage(a);
        main.findViewById(R.id.tab_points).performClick();
        Activity points = next(main);
        waitUntil(() -> "120".equals(text(points, R.id.tv_point_value)));
        assertEquals("190", text(points, R.id.tvEarned));
        assertEquals("30", text(points, R.id.tvUsed));

        ListView earned = points.findViewById(R.id.reward_list);
        // The earned list starts with only the current month's row.
        assertEquals(List.of("Blood pressure record|+50"), rows(earned, R.id.titleTV, R.id.pointsTV));
        // Position 1 lies past the single row; the click there loads the earlier month, after
        // which a second row appears.
        earned.performItemClick(null, 1, 1);
        waitUntil(() -> rows(earned, R.id.titleTV, R.id.pointsTV).size() == 2);
        assertEquals("Daily weigh-in|+100", rows(earned, R.id.titleTV, R.id.pointsTV).get(1));

        points.findViewById(R.id.usedBtn).performClick();
        assertEquals(List.of("Order no. SO-1|-30"), rows(points.findViewById(R.id.redeem_list), R.id.titleTV, R.id.pointsTV));
        points.findViewById(R.id.deadlineBtn).performClick();
        // The 30 used points came out of the batch ending 2099-06-30, leaving 70 there and 50 in
        // the batch ending 2099-12-31.
        assertEquals(List.of("2099-12-31|50", "2099-06-30|70"), rows(points.findViewById(R.id.EXPDate_list), R.id.deadlineTV, R.id.deadlinePointsTV));

        points.findViewById(R.id.btnUseTerms).performClick();
        Activity terms = next(points);
        WebView wv = terms.findViewById(R.id.wv_point_use_terms);
        waitUntil(() -> shadowOf(wv).getLastLoadedUrl() != null);
        // The terms page is loaded from the server with the app's language as a query parameter.
        assertEquals(server.baseUrl() + "/Loyalty/Rules?language=en-us", shadowOf(wv).getLastLoadedUrl());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows a points list's adapter shows, as "first|second" of the two text views. */
    private static List<String> rows(ListView list, int first, int second) {
        // A list with header or footer views wraps its adapter, so it is unwrapped to count and
        // build only the data rows.
        android.widget.ListAdapter adapter = list.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(first)).getText() + "|" + ((TextView) row.findViewById(second)).getText());
        }
        return rows;
    }

    @Test
    public void shopLogsInToThePortalAndShowsTheShop() {
        Account a = account("shopper", "pass1234");
        shopOnServer();
        MyMainPage main = mainPage(a);
        // Opening the shop logs in to the portal first; the test waits until the web view loads
        // the shop URL.
        clickTile(main, MainMenuHelper.TAG_SHOP);
        Activity shop = next(main);
        String url = server.store().shopUrl;
        WebView wv = shop.findViewById(R.id.wvnews_content);
        waitUntil(() -> url.equals(shadowOf(wv).getLastLoadedUrl()));
        java.util.Map<String, String> sessions = server.store().part(ShopFamily.Sessions.class, ShopFamily.Sessions::new).accounts;
        String cookie = CookieManager.getInstance().getCookie(url);
        // Extracts the hex value of the .DOTNETNUKE cookie, which must name a session the server
        // opened for this account.
        String session = cookie.replaceAll(".*\\.DOTNETNUKE=([0-9a-f]+).*", "$1");
        assertEquals("shopper", sessions.get(session));
        assertTrue(cookie.contains(".ASPXANONYMOUS="));

        // A second shop screen loads the URL straight away and starts no service, as the portal
        // session is already set.
        Activity again = Robolectric.buildActivity(ShopActivity.class).setup().get();
        assertEquals(url, shadowOf((WebView) again.findViewById(R.id.wvnews_content)).getLastLoadedUrl());
        assertNull(shadowOf(app()).peekNextStartedService());
    }
}
