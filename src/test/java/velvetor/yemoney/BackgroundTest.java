/*
 * Runs the app in Robolectric against a StubServer started before each test and stopped after it.
 * It checks the work done without the user: the repeating alarm's checks and their notifications,
 * a push message and a token refresh, and one drawer item. It also checks how the app reacts when
 * the server refuses a key, token, session or app version, or when there is no network. Tests
 * drive screens through Start's helpers and wait for replies with Start.settle before asserting.
 * The server's state is read and changed only while holding its monitor, and the static
 * Generic.keyApi is put back in tearDown.
 */
package velvetor.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.MySQLiteHelper;

/** Jobs 24-26 (background checks, push, drawer item nav_device) and the protocol's refusals. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Text the main screen's error label is expected to show when the server refuses the stored
     * token.
     */
    static final String SESSION_EXPIRED = "انتهت صلاحية الجلسة، يرجى تسجيل الدخول مرة اخرى";
    private StubServer server;
    private Application app;
    /**
     * Holds Generic.keyApi as it was when this test instance was made, so tearDown can put it back
     * even when a test that changed it fails midway.
     */
    private final String keyApi = Generic.keyApi;

    @Before
    public void setUp() throws Exception {
        server = Start.host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Generic.keyApi = keyApi;
        server.stop();
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the notification manager keeps what the app posted, so tests can
        // read notifications by id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent opens(Notification n) {
        // The Intent saved in the notification's PendingIntent, that is, the screen a tap on it
        // would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The host fires the alarm MainActivity scheduled; the receiver's requests are let finish. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the alarm's PendingIntent runs what MainActivity scheduled; settle then lets its
        // requests to the server end before the caller checks notifications.
        alarm.operation.send();
        Start.settle();
    }

    /** Opens the main menu's search dialog (its operations load) and returns it. */
    private static Dialog searchDialog(Activity main) throws Exception {
        // Selecting the search item opens the dialog, and settle lets its operations load before
        // ShadowDialog hands back the newest dialog shown.
        shadowOf(main).clickMenuItem(R.id.action_search);
        Start.settle();
        return ShadowDialog.getLatestDialog();
    }

    private void offline() {
        // Sets the active network to a disconnected Wi-Fi one, so the app's connectivity check
        // sees no network while the StubServer keeps running.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED));
    }

    // ---------------------------------------------------------------- job 24

    @Test
    public void alarmStartedByMainReportsDoneOperationMessagesAndNotesOnce() throws Exception {
        Start.login("ali", "1234");
        // the local cache holds operation 2 as pending (as a submit left it)
        HashMap<String, String> pending = new HashMap<>();
        pending.put("opitem_id", "2");
        // The row carries only opitem_id; the later getAllOps check expects this row to have
        // gained opitem_isDone 1 from the alarm's check.
        new MySQLiteHelper(app).addEditOpItem(pending, false);
        // The server runs apart from the test, so its state is changed under its monitor.
        synchronized (server) {
            server.item(4).put("opitem_isDone", "1"); // the shop finishes operation 4 too
        }

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull("MainActivity schedules the checks", alarm);
        // The checks repeat every 60000 ms, that is, once a minute.
        assertEquals(60000, alarm.interval);
        fire(alarm); // each tick shows what its own replies bring

        // seed for ali: operation 2 done, one unseen shop message on operation 4, note 3 unread
        ShadowNotificationManager nm = notifications();
        // Four notifications are expected, looked up by id: 4 and 2 for the finished operations, 4
        // + 1 = 5 for the unseen message on operation 4, and 3 for the unread note.
        assertEquals(4, nm.size());
        assertEquals("4", opens(nm.getNotification(4)).getStringExtra("opitem_id"));
        Intent op = opens(nm.getNotification(2));
        assertEquals(DetailActivity.class.getName(), op.getComponent().getClassName());
        assertEquals("2", op.getStringExtra("opitem_id"));
        Intent chat = opens(nm.getNotification(4 + 1));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("4", chat.getStringExtra("opitem_id"));
        Notification note = nm.getNotification(3);
        assertEquals(NotesActivity.class.getName(), opens(note).getComponent().getClassName());
        assertEquals("تم تنفيذ العملية رقم 2: شحن رصيد بالمبلغ",
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first cached row is expected to be operation 2, now marked done by what the check
        // brought back.
        assertEquals("1", new MySQLiteHelper(app).getAllOps(0).get(0).get("opitem_isDone"));

        // the notification opens the operation's detail, loaded from the server
        Activity detail = Robolectric.buildActivity(DetailActivity.class, op).setup().get();
        Start.settle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linactionsd).getVisibility());

        // what was reported is not reported again
        List<Notification> before = nm.getAllNotifications();
        fire(alarm);
        fire(alarm);
        List<Notification> after = nm.getAllNotifications();
        // Two more ticks must leave the same count and the very same Notification objects;
        // assertSame fails on a reposted one even if it looks equal.
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            assertSame(before.get(i), after.get(i));
        }
    }

    // ---------------------------------------------------------------- job 25

    @Test
    public void pushMessageShowsNoteAndTokenRefreshIsStoredAndSent() throws Exception {
        // A data-only push: the title and message keys are what the service is expected to show.
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "عرض جديد");
        data.put("message", "باقات مضاعفة اليوم");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("عرض جديد", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("باقات مضاعفة اليوم", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotesActivity.class.getName(), opens(shown.get(0)).getComponent().getClassName());

        // Logs in first, so the refreshed token is sent for client 5, ali.
        Start.login("ali", "1234");
        // Runs the token refresh service once; settle lets its upload reach the server.
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        Start.settle();
        // The token the Firebase instance reports here is expected both in the dta preference and
        // on the server.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("name_shared", Context.MODE_PRIVATE).getString("dta", ""));
        synchronized (server) {
            // keyed by the md5 of the device id the host set
            assertEquals(token, server.deviceTokens.get(StubServer.md5("356938035643809")));
            assertEquals(token, server.client(5).optString("dta"));
        }
    }

    // ---------------------------------------------------------------- job 26

    @Test
    public void drawerDeviceItemOpensProducts() throws Exception {
        Activity main = Start.login("ali", "1234");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction fires the item's listener as a tap would; the started Activity
        // is then read from the application's queue.
        nav.getMenu().performIdentifierAction(R.id.nav_device, 0);
        assertEquals(ProductsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- protocol and rules

    @Test
    public void wrongKeyTokenOrStaleSessionIsRefused() throws Exception {
        // a wrong API key: the login is refused with the server's error
        Generic.keyApi = "not-the-key";
        // With the wrong key set, the login request is refused, the label shows the server's
        // message and no login is stored.
        Activity login = Start.login("ali", "1234");
        assertEquals("مفتاح التطبيق غير صحيح",
                ((TextView) login.findViewById(R.id.lblresultlogin)).getText().toString());
        assertFalse(Generic.isLogin(app));
        // Puts the key back at once so the next logins in this test succeed.
        Generic.keyApi = keyApi;

        // a wrong stored token: the main list's request is refused
        Activity main = Start.login("ali", "1234");
        // The dialog opens and loads while the token is still good; only the search request after
        // the change carries 0000.
        Dialog search = searchDialog(main);
        // commit writes the preference synchronously, before the click reads it.
        app.getSharedPreferences("name_shared", Context.MODE_PRIVATE).edit().putString("token", "0000").commit();
        search.findViewById(R.id.btnsearchmain).performClick();
        Start.settle();
        TextView error = main.findViewById(R.id.txt_main_error);
        assertEquals(SESSION_EXPIRED, error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        // a session ended elsewhere: the next start checks it and logs out to the login screen
        Start.login("ali", "1234");
        synchronized (server) {
            // Changing the server's session for client 5 makes the session the app stored stale.
            server.client(5).put("session", "ended-elsewhere");
        }
        // A fresh MainActivity checks the session on start; follow brings forward the screen it
        // ends up on.
        Activity front = Start.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(front instanceof LoginActivity);
        assertFalse(Generic.isLogin(app));
    }

    @Test
    public void expiredVersionOpensUpdate() throws Exception {
        Activity main = Start.login("ali", "1234");
        Dialog search = searchDialog(main);
        synchronized (server) {
            // The about and update screens show the app as version 1, so with a minimum of 2 the
            // next request, the search, is expected to open UpdateActivity.
            server.minVersion = 2;
        }
        search.findViewById(R.id.btnsearchmain).performClick();
        Start.settle();
        assertEquals(UpdateActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkMainListAndChatReadTheLocalCache() throws Exception {
        Activity main = Start.login("ali", "1234");
        MySQLiteHelper cache = new MySQLiteHelper(app);
        // Caches operations 4 and 7 under one operation_id, so the offline list is built from
        // these two rows.
        for (String id : new String[]{"4", "7"}) {
            HashMap<String, String> item = new HashMap<>();
            item.put("opitem_id", id);
            item.put("operation_id", "101");
            item.put("opitem_name_op", "عملية " + id);
            cache.addEditOpItem(item, false);
        }
        // the chat on operation 4 is read once online, which fills its cache
        Intent toChat = new Intent(app, ChatActivity.class).putExtra("opitem_id", "4");
        // Opened while online so the chat's messages are fetched and cached for the offline check
        // below.
        Robolectric.buildActivity(ChatActivity.class, toChat).setup();
        Start.settle();

        // The dialog is opened before going offline, so its own loading still reaches the server.
        Dialog search = searchDialog(main);
        offline();
        search.findViewById(R.id.btnsearchmain).performClick();
        Start.settle();
        ListView list = main.findViewById(R.id.list_main);
        assertNotNull(list.getAdapter());
        assertEquals(2, list.getAdapter().getCount());
        // Operation 7 is expected at the top, ahead of 4.
        assertEquals("7", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("opitem_id"));

        // Counts the server's calls before the offline chat, to show that the chat sends none.
        int calls;
        synchronized (server) {
            calls = server.calls.size();
        }
        Activity chat = Robolectric.buildActivity(ChatActivity.class, toChat).setup().get();
        Start.settle();
        ListView msgs = chat.findViewById(R.id.listchat);
        // Two cached messages are expected, the second being the shop's reply as cached while
        // online.
        assertEquals(2, msgs.getAdapter().getCount());
        assertEquals("جاري التنفيذ، ستصل خلال ساعة", ((HashMap<?, ?>) msgs.getAdapter().getItem(1)).get("msg_text"));
        synchronized (server) {
            assertEquals(calls, server.calls.size());
        }
    }
}
