/*
 * Robolectric tests that drive the app's screens against a StubServer and check both what the
 * screens show and what the server recorded or changed. Each test gets a new host in setUp,
 * usually logs in through Start, then taps views, drawer and menu items and dialog buttons.
 * Start.settle() is called after each step before anything is asserted. The tests read or change
 * the server's items, messages, page size and call log inside synchronized(server) blocks. The
 * helpers at the end turn started intents, list rows and chat rows into plain strings, so the
 * assertions compare lists of ids or texts.
 */
package velvetor.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import velvetor.yemoney.mClassess.MySQLiteHelper;

/** Main screen, groups and services, the operations list, an operation's detail and its chat. */
@RunWith(RobolectricTestRunner.class)
public class OperationsListTest {
    /**
     * A new stub per test, made in setUp and stopped in tearDown; calls() and the synchronized
     * blocks read its state.
     */
    private StubServer server;
    /**
     * The Robolectric application, used for system services, shared preferences, intents and the
     * SQLite cache.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test talks to this host; the login and list calls below go to it.
        server = Start.host();
        // the host plays the app's notification sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // a new process: the lists' filters start empty
        OpsActivity.operation_id = OpsActivity.isactive = OpsActivity.isseen = OpsActivity.typeoperation = "";
        OpsActivity.dtfrom = OpsActivity.dtto = "";
        // MainActivity keeps its own copies of the same filter fields, and they are cleared the
        // same way.
        MainActivity.operation_id = MainActivity.isactive = MainActivity.isseen = MainActivity.typeoperation = "";
        MainActivity.dtfrom = MainActivity.dtto = "";
    }

    @After
    public void tearDown() {
        // Stopping the host here lets the next setUp start a new one with its starting data.
        server.stop();
    }

    // ------------------------------------------------------------------ job 6: main screen

    @Test
    public void mainScreenLoadsSessionAdsPlacesGroupsStartsAlarmAndGridOpensScreens() throws Exception {
        // The cast means a good login of this user must land on MainActivity.
        MainActivity main = (MainActivity) Start.login("ali", "1234");
        // containsAll checks only that these four requests were made, not their order or whether
        // other calls were made.
        assertTrue(calls().containsAll(Arrays.asList("getSession", "getAds", "getPlaces", "getOpsGroup")));
        // startsWith is used because the widget shows the ad's text followed by "@ " and further
        // text.
        assertTrue(text(main, R.id.adswidget).startsWith("خصم 10% على عمولة الحوالات طوال هذا الشهر@ "));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // 60000 ms is a repeating one-minute alarm, and its pending intent must target
        // AlarmReceiver.
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // two fixed entries, the server's four groups, the transfer entry
        AdapterView<?> grid = main.findViewById(R.id.gridview);
        // 2 fixed entries + 4 groups + 1 transfer entry = 7, so the server's groups sit at
        // positions 2 to 5 and the transfer entry at 6.
        assertEquals(7, grid.getCount());
        assertEquals("الشرائح", grid.getItemAtPosition(2));
        assertEquals("تحويل رصيد من التأمين", grid.getItemAtPosition(6));
        // opens and positions are parallel arrays. Index 2 pairs position 3, a server group, with
        // ServiceActivity, and that is why only i == 2 checks the ids and name extras.
        Class<?>[] opens = {PaidActivity.class, AdslActivity.class, ServiceActivity.class, TransferActivity.class};
        int[] positions = {0, 1, 3, 6};
        for (int i = 0; i < positions.length; i++) {
            // A null view is enough, because the click listener is chosen by position.
            grid.performItemClick(null, positions[i], positions[i]);
            // next() takes one started intent off the queue, so each click's intent is used up
            // before the next click.
            Intent next = next();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            if (i == 2) {
                assertEquals("114,140", next.getStringExtra("ids"));
                assertEquals("الحوالات المالية", next.getStringExtra("name"));
            }
        }
        // back with the drawer open closes the drawer and keeps the screen
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, with no animation to run.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // The screen not finishing shows that back only closed the drawer.
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainSearchFillsListAndDeleteRemovesTheRow() throws Exception {
        MainActivity main = (MainActivity) Start.login("ali", "1234");
        // The search menu item opens a dialog; settle() runs before the latest dialog is read.
        shadowOf(main).clickMenuItem(R.id.action_search);
        Start.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner ops = dialog.findViewById(R.id.spinopssearch);
        // Position 0 is the prompt entry, so the spinner offers nine operation types.
        assertEquals(10, ops.getCount());
        assertEquals("اختر نوع العملية", ops.getItemAtPosition(0));
        // position() finds the entry by its label, so the test does not depend on the order of the
        // types.
        ops.setSelection(position(ops, "شراء وحدات"));
        dialog.findViewById(R.id.btnsearchmain).performClick();
        Start.settle();
        ListView list = main.findViewById(R.id.list_main);
        // Only operation 5 has the chosen type.
        assertEquals(Arrays.asList("5"), ids(list));
        // the empty page after it keeps the cursor, so the next scroll asks past item 5 again
        assertEquals("5", MainActivity.lastid);
        // Neither hint row is visible once the search result is shown.
        assertEquals(View.GONE, main.findViewById(R.id.txtrunback).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txtloadmore).getVisibility());

        // The row's delete control has the row position as its view id: id 0 in the first row
        // here, id 1 in the second row in the error test.
        list.getChildAt(0).findViewById(0).performClick();
        // confirm() presses the positive button of the latest alert and waits for the delete
        // reply.
        confirm();
        assertEquals(new ArrayList<String>(), ids(list));
        // The toast reports the 1000 that was returned to the balance.
        assertEquals("تم حذف العملية واسترجاع 1000 ريال الى رصيدك ", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertTrue(server.item(5).optBoolean("deleted"));
            // The server's balance for client 5 must already include the refund.
            assertEquals(51000, server.client(5).optDouble("balance"), 0.001);
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndExitLogsOut() throws Exception {
        MainActivity main = (MainActivity) Start.login("ali", "1234");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // items and screens are parallel arrays of 13 entries each: each drawer item must start
        // exactly its paired activity.
        int[] items = {R.id.nav_ops, R.id.nav_notes, R.id.nav_daily, R.id.nav_report, R.id.nav_device,
                R.id.nav_profile, R.id.nav_place, R.id.nav_manage, R.id.nav_info, R.id.nav_verify, R.id.nav_web,
                R.id.nav_update, R.id.nav_about};
        Class<?>[] screens = {OpsActivity.class, NotesActivity.class, DailyActivity.class, ReportActivity.class,
                ProductsActivity.class, EditProfile.class, PlaceActivity.class, InfoBank.class, InfoActivity.class,
                NumberDevice.class, WebAccessActivity.class, UpdateActivity.class, AbountActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the same selection listener that a tap on the item
            // would.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // Exit is checked apart from the loop, because it logs out instead of opening a listed
        // screen.
        nav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(Start.follow(main) instanceof LoginActivity);
        // The stored client_id in the "name_shared" preferences is cleared on logout.
        assertEquals("", app.getSharedPreferences("name_shared", 0).getString("client_id", ""));
        synchronized (server) {
            // The server also dropped client 5's session, so the logout request reached it.
            assertEquals("", server.client(5).optString("session"));
        }
    }

    // ------------------------------------------------------------------ job 7: groups and services

    @Test
    public void groupsListOpensAGroupsServicesAndAServiceOpensTheForm() throws Exception {
        MainActivity main = (MainActivity) Start.login("ali", "1234");
        // The floating button opens the groups list.
        main.findViewById(R.id.fab).performClick();
        Activity groups = Start.follow(main);
        ListView list = groups.findViewById(R.id.listview);
        // It has the same 7 entries as the main grid, with the server's groups at 2 to 5.
        assertEquals(7, list.getCount());
        assertEquals("الحوالات المالية", list.getItemAtPosition(3));
        // Position 0 only needs its intent checked. Position 3 goes through follow() because the
        // services screen it opens is examined next.
        list.performItemClick(null, 0, 0);
        assertEquals(PaidActivity.class.getName(), next().getComponent().getClassName());
        list.performItemClick(null, 3, 3);
        Activity services = Start.follow(groups);
        assertTrue(services instanceof ServiceActivity);
        AdapterView<?> grid = services.findViewById(R.id.gridview);
        // The chosen group holds two services.
        assertEquals(2, grid.getCount());
        assertEquals("استلام حوالة", grid.getItemAtPosition(1));
        // a service without an icon shows none, also in a cell that showed another's icon
        Adapter cells = grid.getAdapter();
        // A new cell is built for position 0 and then passed back as the recycled view for
        // position 1. The adapter must clear the icon text instead of keeping position 0's icon.
        View cell = cells.getView(0, null, grid);
        assertEquals("", ((TextView) cells.getView(1, cell, grid).findViewById(R.id.txticon)).getText().toString());
        grid.performItemClick(null, 0, 0);
        Intent form = next();
        assertEquals(OperationActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("114", form.getStringExtra("op_id"));
        assertEquals("حوالة مالية", form.getStringExtra("op_name"));
        // The form gets its field names as one comma-separated string.
        assertEquals("sender,receiver,address,tel,anothersum,txt_notes", form.getStringExtra("op_fields"));
    }

    // ------------------------------------------------------------------ job 9: operations list

    @Test
    public void opsListFiltersRefreshesAndRowActionsOpenTheirScreens() throws Exception {
        OpsActivity ops = openOps();
        ListView list = ops.findViewById(R.id.list_main);
        // Rows arrive newest first, operations 5 down to 1.
        assertEquals(Arrays.asList("5", "4", "3", "2", "1"), ids(list));

        ops.findViewById(R.id.fab).performClick();
        Start.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner ready = dialog.findViewById(R.id.spinactivesearch);
        // Position 2 of the state spinner leaves only operations 2 and 1.
        ready.setSelection(2);
        dialog.findViewById(R.id.btnsearchmain).performClick();
        Start.settle();
        assertEquals(Arrays.asList("2", "1"), ids(list));

        // meanwhile the shop finishes operation 4; a pull reloads the list from its first page
        synchronized (server) {
            server.item(4).put("opitem_isDone", "1");
        }
        // The filter set above stays in force through the pull, so operation 4 shows up only
        // because it now matches.
        pull(ops.findViewById(R.id.swiperefresh));
        assertEquals(Arrays.asList("4", "2", "1"), ids(list));

        // Child 0 is now operation 4, the first row of the filtered list.
        View row = list.getChildAt(0);
        row.findViewById(R.id.imgeditItem).performClick();
        Intent edit = next();
        assertEquals(OperationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("4", edit.getStringExtra("opitem_id"));
        assertEquals("114", edit.getStringExtra("op_id"));
        row.findViewById(R.id.imgmsgItem).performClick();
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("حوالة مالية", chat.getStringExtra("operation_name"));
        row.findViewById(R.id.imgprintItem).performClick();
        Intent detail = next();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The print control hands on the whole row map as the serializable "listData" extra.
        assertEquals("772000111", ((Map<?, ?>) detail.getSerializableExtra("listData")).get("opitem_tel"));
    }

    @Test
    public void opsListPagesByLastidAndDeleteRemovesTheRow() throws Exception {
        synchronized (server) {
            // With 2 items per page, the five operations come as pages {5,4}, {3,2} and {1},
            // followed by an empty page.
            server.pageSize = 2;
        }
        OpsActivity ops = openOps();
        ListView list = ops.findViewById(R.id.list_main);
        // the first page and the page after it, which fills the screen
        assertEquals(Arrays.asList("5", "4", "3", "2"), ids(list));
        // lastid holds the opitem_id of the last row loaded, and the next page is asked for after
        // it.
        assertEquals("2", OpsActivity.lastid);
        // a pull while the next page is still on its way: the fresh first page, answered last, replaces the list
        synchronized (server) {
            // Scrolling to the last row asks for the next page. The refresh below is fired while
            // this thread still holds the server's monitor.
            list.setSelection(list.getCount() - 1);
            Start.settle();
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(ops.findViewById(R.id.swiperefresh), "mListener")).onRefresh();
        }
        Start.settle();
        assertEquals(Arrays.asList("5", "4", "3", "2"), ids(list));
        list.setSelection(list.getCount() - 1);
        Start.settle();
        // Scrolling to the end again adds the last page, operation 1.
        assertEquals(Arrays.asList("5", "4", "3", "2", "1"), ids(list));
        // the empty page past the end keeps the cursor
        list.setSelection(list.getCount() - 1);
        Start.settle();
        assertEquals("1", OpsActivity.lastid);
        // Scrolling back to the top makes child 0 operation 5 before its delete control is tapped.
        list.setSelection(0);
        Start.settle();

        list.getChildAt(0).findViewById(0).performClick();
        confirm();
        assertEquals(Arrays.asList("4", "3", "2", "1"), ids(list));
        synchronized (server) {
            assertTrue(server.item(5).optBoolean("deleted"));
        }
    }

    // ------------------------------------------------------------------ job 10: detail

    @Test
    public void detailFromTheRowOrTheServerDeletesEditsAndChats() throws Exception {
        OpsActivity ops = openOps();
        ListView list = ops.findViewById(R.id.list_main);
        synchronized (server) {
            // The log is cleared so that only the calls made by the detail screens below are
            // counted.
            server.calls.clear();
        }
        // the row's text hands its map on: shown without asking the server
        list.getChildAt(2).findViewById(R.id.item_spans).performClick();
        Activity fromRow = Start.follow(ops);
        assertTrue(fromRow instanceof DetailActivity);
        // An empty log proves the detail was built from the row's map alone.
        assertTrue(calls().isEmpty());
        // texts() looks only at the direct TextView children of detailLay.
        assertTrue(texts(fromRow.findViewById(R.id.detailLay)).contains("الزبون: فاطمة حسن "));
        // Child 2 is operation 3, and its detail shows the cancelled-operation notice.
        assertEquals("العملية ملغية! راجع سبب الالغاء", text(fromRow, R.id.txtevents));

        // the row's title hands on the id only: loaded from the server
        list.getChildAt(1).findViewById(R.id.item_title).performClick();
        Activity detail = Start.follow(ops);
        // Exactly one getData request is made to load operation 4.
        assertEquals(Arrays.asList("getData"), calls());
        assertEquals("حوالة مالية", detail.getTitle().toString());
        assertTrue(texts(detail.findViewById(R.id.detailLay)).contains(" رقم التلفون: 772000111 "));
        // The edit, chat and delete actions are shown for the client's own operation.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linactionsd).getVisibility());
        detail.findViewById(R.id.imgeditItemd).performClick();
        Intent edit = next();
        assertEquals(OperationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("4", edit.getStringExtra("opitem_id"));
        assertEquals("114", edit.getStringExtra("op_id"));
        detail.findViewById(R.id.imgmsgItemd).performClick();
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("4", chat.getStringExtra("opitem_id"));
        assertEquals("حوالة مالية", chat.getStringExtra("operation_name"));

        // operation 5 from the server, deleted there: the list is shown again
        Activity five = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("opitem_id", "5")).setup().get();
        Start.settle();
        five.findViewById(R.id.imgdeleteItemd).performClick();
        confirm();
        // After the delete the detail closes and starts OpsActivity.
        assertTrue(five.isFinishing());
        assertEquals(OpsActivity.class.getName(), next().getComponent().getClassName());
        synchronized (server) {
            assertTrue(server.item(5).optBoolean("deleted"));
        }
    }

    // ------------------------------------------------------------------ job 11: chat

    @Test
    public void chatLoadsMarksSeenSendsPollsDeletesAndReadsTheCacheOffline() throws Exception {
        Start.login("ali", "1234");
        // This intent is reused later to reopen the chat offline.
        Intent open = new Intent(app, ChatActivity.class).putExtra("opitem_id", "4").putExtra("operation_name", "حوالة مالية");
        ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = opened.get();
        Start.settle();
        assertEquals(Arrays.asList("متى تصل الحوالة؟", "جاري التنفيذ، ستصل خلال ساعة"), messages(chat));
        assertEquals(View.GONE, chat.findViewById(R.id.txterrorchat).getVisibility());
        // the second tick shows on the client's own seen message only, also in a recycled row
        Adapter rows = chat.listchat.getAdapter();
        View row = rows.getView(0, null, chat.listchat);
        // Row 0 is the client's own message that has been seen, so its second tick has a
        // background.
        assertNotNull(row.findViewById(R.id.singlerrormsgd).getBackground());
        // Row 0's view is recycled for position 1, and the tick background must be cleared there.
        assertNull(rows.getView(1, row, chat.listchat).findViewById(R.id.singlerrormsgd).getBackground());
        synchronized (server) {
            // Opening the chat marked the shop's message at index 1 as seen on the server.
            assertEquals("1", server.messages.get(1).optString("isseen"));
        }

        ((EditText) chat.findViewById(R.id.messagechatinput)).setText("هل وصلت؟");
        chat.findViewById(R.id.imgsendchat).performClick();
        Start.settle();
        assertEquals("هل وصلت؟", messages(chat).get(2));
        assertEquals(3, messages(chat).size());
        // The input is emptied after a send.
        assertEquals("", text(chat, R.id.messagechatinput));
        JSONObject sent;
        synchronized (server) {
            // The sent record is kept so that its server id can be compared with the phone cache
            // at the end.
            sent = server.messages.get(3);
            assertEquals("هل وصلت؟", sent.optString("msg_text"));
            // The shop's reply is placed straight into the server's store; only a poll can bring
            // it to the screen.
            server.messages.add(shopMessage("9", "نعم"));
        }
        // the poll every 20 s brings the shop's answer and marks it seen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Start.settle();
        assertEquals(Arrays.asList("متى تصل الحوالة؟", "جاري التنفيذ، ستصل خلال ساعة", "هل وصلت؟", "نعم"), messages(chat));
        synchronized (server) {
            assertEquals("1", server.messages.get(4).optString("isseen"));
        }

        // a tap on the first message offers to delete it
        chat.listchat.setSelection(0);
        Start.settle();
        chat.listchat.getChildAt(0).findViewById(R.id.contentWithBackground).performClick();
        // the dialog's delete entry carries the message's id
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        Start.settle();
        // Only the deleted first message leaves the list; the others keep their order.
        assertEquals(Arrays.asList("جاري التنفيذ، ستصل خلال ساعة", "هل وصلت؟", "نعم"), messages(chat));
        synchronized (server) {
            assertTrue(server.messages.get(0).optBoolean("deleted"));
        }

        // the shop answers just before the next send: the poll after the send still brings it
        synchronized (server) {
            server.messages.add(shopMessage("10", "لحظة من فضلك"));
        }
        ((EditText) chat.findViewById(R.id.messagechatinput)).setText("شكراً");
        chat.findViewById(R.id.imgsendchat).performClick();
        Start.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Start.settle();
        // subList(2, …) skips the two messages still above this exchange.
        assertEquals(Arrays.asList("نعم", "شكراً", "لحظة من فضلك"), messages(chat).subList(2, messages(chat).size()));
        // a poll's reply that comes before the send's reply keeps its rows and the sent one once
        synchronized (server) {
            server.messages.add(shopMessage("12", "تم"));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The loop sleeps up to 100 × 50 ms = 5 s while the main looper stays idle, which means
        // until the poll's reply is queued. The send is then clicked, so the poll reply is handled
        // before the send reply.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        ((EditText) chat.findViewById(R.id.messagechatinput)).setText("ممتاز");
        chat.findViewById(R.id.imgsendchat).performClick();
        Start.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Start.settle();
        // subList(4, …) starts at the shop's message sent before the previous send.
        assertEquals(Arrays.asList("لحظة من فضلك", "ممتاز", "تم"), messages(chat).subList(4, messages(chat).size()));

        // leaving the chat ends its polls
        opened.pause().stop().destroy();
        // The polls counted before 60 s pass, which is three 20 s intervals, must equal those
        // counted after.
        int polls = Collections.frequency(calls(), "getMsgs");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Start.settle();
        assertEquals(polls, Collections.frequency(calls(), "getMsgs"));

        // offline the chat is read from the phone's cache
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ChatActivity offline = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        Start.settle();
        // The cached order differs from the live screen's order: each shop message sent before a
        // client's send sits before that send's message. The deleted first message is missing.
        assertEquals(Arrays.asList("جاري التنفيذ، ستصل خلال ساعة", "هل وصلت؟", "نعم", "لحظة من فضلك", "شكراً", "تم", "ممتاز"),
                messages(offline));
        // The cache holds the server's msg_id for the sent message, so the phone's stored row
        // matches the server's record.
        assertEquals(sent.optString("msg_id"), new MySQLiteHelper(app).getAllmsgs(0, 4).get(1).get("msg_id"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aSessionTheServerRefusesLogsOutToTheLoginScreen() throws Exception {
        Start.login("ali", "1234");
        synchronized (server) {
            // A different session on the server makes the phone's stored session no longer match.
            server.client(5).put("session", "signed-in-elsewhere");
        }
        // A new main screen checks the session and ends on the login screen.
        Activity front = Start.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(front instanceof LoginActivity);
        assertEquals("", app.getSharedPreferences("name_shared", 0).getString("client_id", ""));
        // Besides clearing the stored client_id, the app sent a logout request.
        assertTrue(calls().contains("logout"));
    }

    @Test
    public void errorRepliesShowOnTheListsAndARefusedDeleteKeepsTheRow() throws Exception {
        OpsActivity ops = openOps();
        ListView list = ops.findViewById(R.id.list_main);
        // operation 4 is being carried out: the server refuses to delete it
        list.getChildAt(1).findViewById(1).performClick();
        confirm();
        assertEquals("لا يمكن حذف عملية قيد التنفيذ ", ShadowToast.getTextOfLatestToast());
        // All 5 rows stay after the refused delete.
        assertEquals(5, list.getCount());

        ops.findViewById(R.id.fab).performClick();
        Start.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.datefrom)).setText("أمس");
        dialog.findViewById(R.id.btnsearchmain).performClick();
        Start.settle();
        String refused = "صيغة التأريخ غير صحيحة، اكتبه بالشكل 2024-01-31";
        assertEquals(refused, text(ops, R.id.txt_main_error));
        assertEquals(View.VISIBLE, ops.findViewById(R.id.txt_main_error).getVisibility());
        // The error leaves the list with no adapter; ids() treats that as an empty list.
        assertEquals(null, list.getAdapter());

        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Start.settle();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dateto)).setText("31-13-2024");
        dialog.findViewById(R.id.btnsearchmain).performClick();
        Start.settle();
        assertEquals(refused, text(main, R.id.txt_main_error));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_main_error).getVisibility());

        // another client's operation: the detail shows the server's refusal
        Activity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("opitem_id", "6")).setup().get();
        Start.settle();
        assertEquals("العملية غير موجودة", text(detail, R.id.txt_detail_error));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.txt_detail_error).getVisibility());
        // With the server's refusal, no action buttons are shown.
        assertEquals(View.GONE, detail.findViewById(R.id.linactionsd).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private OpsActivity openOps() throws Exception {
        // Logs in, then opens the operations list through the drawer, like a user would.
        MainActivity main = (MainActivity) Start.login("ali", "1234");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ops, 0);
        return (OpsActivity) Start.follow(main);
    }

    private Intent next() {
        // Each call takes one started intent off the application's queue and returns null once it
        // is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static JSONObject shopMessage(String id, String text) throws Exception {
        // A message as the stub stores it: from user 28 to client 5 on operation 4, not yet seen.
        return new JSONObject().put("msg_id", id).put("msg_post_id", "4").put("msg_from", "28").put("msg_to", "5")
                .put("type", "u_28").put("msg_text", text).put("msg_date_posted", "2024-01-10 11:00:00").put("isseen", "0");
    }

    private List<String> calls() {
        synchronized (server) {
            // The log is copied under the server's lock, so callers work on a snapshot that the
            // server cannot change.
            return new ArrayList<>(server.calls);
        }
    }

    private static void confirm() throws InterruptedException {
        // The latest alert is the confirmation that the last delete tap opened.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle() waits for the reply that the confirmation sets off.
        Start.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(android.view.ViewGroup group) {
        List<String> out = new ArrayList<>();
        // Only direct children are read; TextViews nested in inner layouts are left out.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                out.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return out;
    }

    private static int position(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                return i;
            }
        }
        // A missing label fails the test and names the label.
        throw new AssertionError(label);
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(ListView list) {
        List<String> out = new ArrayList<>();
        // The adapter check makes a list with no adapter give an empty result instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            // Each item is the row's map of fields, and the row is identified by its opitem_id.
            out.add(((HashMap<String, String>) list.getItemAtPosition(i)).get("opitem_id"));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<String> messages(ChatActivity chat) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < chat.listchat.getCount(); i++) {
            // Chat rows are compared by their msg_text only.
            out.add(((HashMap<String, String>) chat.listchat.getItemAtPosition(i)).get("msg_text"));
        }
        return out;
    }

    /**
     * A finger pulls the list down from its top and lets go. The spinner then animates to its
     * place and its end calls the refresh listener; Robolectric runs no view animation, so the
     * host ends it here.
     */
    private static void pull(SwipeRefreshLayout swipe) throws InterruptedException {
        // All events share the base time t, and each event's time is offset by its position so
        // that the layout sees a steady drag.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The moves go y = 60, 160, … 1160: twelve steps of 100, ending before 1200, where the
        // finger lifts.
        for (int y = 60; y <= 1200; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // Refreshing must be true here, showing that the drag went far enough to trigger a
        // refresh.
        assertTrue(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        Start.settle();
        // Once the listener's reload has settled, the spinner must be hidden again.
        assertFalse(swipe.isRefreshing());
    }
}
