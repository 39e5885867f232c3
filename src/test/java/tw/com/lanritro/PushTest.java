/*
 * Feeds data messages straight into WghFirebaseMessagingService and checks the notification it
 * posts, the screen that tapping it opens, how a push token is registered and dropped, and what
 * the main page's opening services do. push builds the Bundle a Firebase delivery would carry,
 * clears earlier notifications and returns the first one posted, or null; tap fires that
 * notification's content intent and takes the activity it started. The shop URL set on the shared
 * server store is cleared after every test.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.GridView;

import com.google.firebase.messaging.RemoteMessage;
import com.zendarel.entity.MainMenuEntity;
import com.zendarel.service.WghFirebaseMessagingService;
import com.zendarel.utility.MainMenuHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Account;
import server.ShopFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;

/** Pushes, the push token, and the services the main page starts on opening. */
public class PushTest extends AppTest {

    private static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    @After
    public void noShop() {
        // Clears the shop URL that openingServicesAddShopAndDnaTilesAndAskForAPlan sets, so no
        // later test starts with a shop.
        server.store().shopUrl = "";
    }

    /** Hands the service a data message the way Firebase does; returns the notification posted, or null. */
    private static Notification push(String collapseKey, String... data) {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle bundle = new Bundle();
        bundle.putString("from", "000000000000");
        // With a null key the bundle has no collapse_key, the case whose notification opens
        // nothing.
        if (collapseKey != null) {
            bundle.putString("collapse_key", collapseKey);
        }
        bundle.putString("msg", "You have a new message");
        // Extras come as key and value pairs; a trailing key with no value is skipped by the i + 1
        // bound. For example "serverID", "31" adds serverID=31.
        for (int i = 0; i + 1 < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        nm.cancelAll();
        Robolectric.buildService(WghFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Null means the service posted nothing, as when the advice thread is open or the ringtone
        // flag is N.
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** Taps the notification: the activity it starts. */
    private static Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void pushBecomesANotificationThatOpensMe() throws Exception {
        Account a = account("pushed", "pass1234");
        storeLoggedInUser(a.name, a.password);
        // The 0/ key opens me_main, whose page content the wait below finds stored for the user.
        Notification n = push("0/");
        assertEquals("You have a new message", shadowOf(n).getContentText().toString());
        Intent opened = tap(n);
        assertEquals(me_main.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(me_main.class, opened).setup();
        int userId = db().getLoginUserInfo().getUserId();
        waitUntil(() -> db().GetHtmlData(userId, "ol_MeHtml").contains("Target weight"));
    }

    @Test
    public void eachPushKindOpensItsScreen() throws Exception {
        storeLoggedInUser(account("kinds", "pass1234").name, "pass1234");
        List<String> opened = new ArrayList<>();
        for (String kind : new String[] {"1/", "2/", "3/", "5/", "7/", "8/", "9/"}) {
            Intent intent = tap(push(kind));
            opened.add(intent.getComponent().getClassName().replace("tw.com.lanritro.", "") + " " + intent.getStringExtra("PageNumber"));
        }
        // Both 7/ and 8/ open SPNewMainPage, on page 1 and page 0.
        assertEquals(List.of("NewOrEditBloodPressure null", "NewOrEditBloodglucose2 null", "wgt_add null",
                "UrgeSettingPage null", "SPNewMainPage 1", "SPNewMainPage 0", "me_main null"), opened);

        // With isWeekComment 1 the serverID passes through unchanged as serverId, and the intent
        // is marked as coming from the service.
        Intent weekComment = tap(push("8/", "isWeekComment", "1", "serverID", "31"));
        assertEquals(SPSuggestion.class.getName(), weekComment.getComponent().getClassName());
        assertEquals(31, weekComment.getIntExtra("serverId", 0));
        assertEquals("WghFirebaseMessagingService", weekComment.getStringExtra("from"));

        // With isWeekComment 0 the serverID names a stored question, 78; the screen opens on 77,
        // taken from that row rather than from the push.
        db().addOrUpdateNurseQA(new NurseQAEntity(78, "q", "", "a", "", "", "", "Nurse", "", "77", "0", "77", "0"));
        Intent reply = tap(push("8/", "isWeekComment", "0", "serverID", "78"));
        assertEquals(SPSuggestion.class.getName(), reply.getComponent().getClassName());
        assertEquals(77, reply.getIntExtra("serverId", 0));

        // The advice thread is open on the same question: no notification, the screen is told to refresh.
        app().getSharedPreferences("prefSPSuggestion", 0).edit().putBoolean("prefIsSPSuggestionInForeground", true)
                .putString("prefHeaderServerId", "77").commit();
        // Cleared so that index 0 below is the broadcast sent for this push.
        shadowOf(app()).clearBroadcastIntents();
        assertNull(push("8/", "isWeekComment", "0", "serverID", "78"));
        assertEquals(SPSuggestion.NotificationMsgService, shadowOf(app()).getBroadcastIntents().get(0).getAction());

        // A push without a collapse key is still shown but opens nothing when tapped.
        assertNull(push(null).contentIntent);
        // With the ringtone flag at N, no notification is posted at all.
        db().InsertC2DMRingtoneActive("N");
        assertNull(push("0/"));
    }

    @Test
    public void newTokenIsKeptByTheServerUntilLogout() {
        Account a = account("tokened", "pass1234");
        storeLoggedInUser(a.name, a.password);
        // The server keeps the token with the app's language, and the local database stores it as
        // the registration id.
        Robolectric.buildService(WghFirebaseMessagingService.class).create().get().onNewToken("tok-1");
        assertEquals("en", a.tokens.get("tok-1"));
        assertEquals("tok-1", db().GetC2DMRegId());

        // Opening the main page with goRegister shows a dialog; accepting it starts the next
        // screen with goRegister passed on and drops the token both on the server and locally.
        Intent register = new Intent(app(), MyMainPage.class).putExtra("goRegister", "true").putExtra("serialNumber", "62167687");
        MyMainPage main = Robolectric.buildActivity(MyMainPage.class, register).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("true", shadowOf(main).getNextStartedActivity().getStringExtra("goRegister"));
        assertTrue(a.tokens.isEmpty());
        assertEquals("", db().GetC2DMRegId());
    }

    @Test
    public void openingServicesAddShopAndDnaTilesAndAskForAPlan() {
        Account a = server.store().addAccount("winnoplan", "pass1234");
        // The one DNA report is for product SB, so only that button is enabled on the DNA screen.
        a.dnaReports.add(Map.of("dnaurl", server.baseUrl() + "/DNA", "mappingId", "m1", "product", "SB", "ts", "1", "token", "t1"));
        server.store().shopUrl = server.baseUrl() + ShopFamily.PATH;
        storeLoggedInUser(a.name, a.password);
        MyMainPage main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        // The wait covers three opening services: phone info reaching the server, the DNA tile
        // appearing, and the plan screen being started because this account has no plan.
        waitUntil(() -> a.phoneInfo != null && tags(main).contains(MainMenuHelper.TAG_DNA)
                && shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Build.MODEL, a.phoneInfo.get("phoneModel"));
        assertTrue(tags(main).contains(MainMenuHelper.TAG_SHOP));
        Intent plan = shadowOf(main).getNextStartedActivity();
        assertEquals(NewOrEditMemberPlan.class.getName(), plan.getComponent().getClassName());
        assertEquals("Please set up your plan first.", ShadowToast.getTextOfLatestToast());

        GridView grid = main.findViewById(R.id.mainGridView);
        grid.getAdapter().getView(tags(main).indexOf(MainMenuHelper.TAG_DNA), null, grid).performClick();
        Activity dna = next(main);
        assertTrue(dna.findViewById(R.id.btn_SB).isEnabled());
        assertFalse(dna.findViewById(R.id.btn_SO).isEnabled());

        // After a second opening has run all its services, the phone info is still null, so it is
        // not sent again.
        a.phoneInfo = null;
        Robolectric.buildActivity(MyMainPage.class).setup();
        waitUntil(() -> shadowOf(app()).peekNextStartedService() == null);
        runStartedServices();
        assertNull(a.phoneInfo);
    }

    /**
     * Tile tags in grid order, so an index here is the adapter position of that tile.
     */
    private static List<Integer> tags(Activity main) {
        GridView grid = main.findViewById(R.id.mainGridView);
        List<Integer> tags = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            tags.add(((MainMenuEntity) grid.getAdapter().getItem(i)).getTag());
        }
        return tags;
    }
}
