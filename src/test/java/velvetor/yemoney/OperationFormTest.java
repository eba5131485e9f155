/*
 * Drives OperationActivity under Robolectric against a stub server created for each test. It
 * checks the form's views, the requests the server recorded, the client balances it keeps and the
 * local SQLite cache read through MySQLiteHelper. Each test logs in, then either opens the form
 * through open, which copies an operation's id, name and field list from the server's list into
 * the intent, or builds it with an item id for editing. It then types or picks values, clicks
 * submit and calls Start.settle before reading results. Server state is only read inside
 * synchronized (server) blocks. The nested providers answer the contact and media queries the form
 * makes for picked contacts and images.
 */
package velvetor.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import velvetor.yemoney.mClassess.MySQLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class OperationFormTest {
    /**
     * Image bytes written to a temp file and registered as the camera shot's stream, so every
     * attached picture has non-empty content to upload.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Created in setUp and stopped in tearDown for each test; its items, clients, operations,
     * files and calls are what the assertions read.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Start.host();
        // Used for the content resolver shadow, the MySQLiteHelper cache and the application's
        // queue of started activities.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Submitting units for a 73 number: units by prefix, name lookup, charge, cache, OpsActivity once. */
    @Test
    public void unitsSubmitIsChargedCachedAndOpensOpsOnce() throws Exception {
        Start.login("ali", "1234");
        OperationActivity a = open("126");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.radiounits).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAddContact).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.name_c).getVisibility());
        // The balance is the logged-in client's account: 50000 here, which the 1000 unit charge
        // below brings to 49000.
        assertEquals("50000", text(a, R.id.txtbalance));

        // Prefix 73 yields three unit choices and shows the pay-type group; the full number then
        // brings the owner's name from the name service.
        type(a, R.id.tel, "73");
        Start.settle();
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.radiounits)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.radiotypepay).getVisibility());
        type(a, R.id.tel, "733222111");
        Start.settle();
        assertEquals("سارة محمد علي", text(a, R.id.txtnametel));

        // 202 is the id of the unit radio button made for that choice, and the server records it
        // as opitem_unit_id.
        a.findViewById(202).performClick();
        a.findViewById(R.id.radioautopay2).performClick();
        a.findViewById(R.id.btnaddop).performClick();
        Start.settle();

        assertEquals("تم تقديم العملية بنجاح، تم خصم 1000 ريال من رصيدك", text(a, R.id.lbldisplayrsubmitop));
        // Item 7 is the id the server gives the new item; client 5 is the logged-in account whose
        // balance drops by the unit price.
        synchronized (server) {
            JSONObject it = server.item(7);
            assertEquals("733222111", it.getString("opitem_tel"));
            assertEquals("202", it.getString("opitem_unit_id"));
            assertEquals("2", it.getString("opitem_paytype"));
            assertEquals(49000, server.client(5).getDouble("balance"), 0.001);
        }
        // The cached row is stored with isDone 0, so it counts as an unfinished operation in the
        // cache.
        HashMap<String, String> cached = cached("7");
        assertEquals("1000", cached.get("opitem_price"));
        assertEquals("733222111", cached.get("opitem_tel"));
        assertEquals("0", cached.get("opitem_isDone"));
        // Exactly one OpsActivity launch and a finishing form show that a successful submit hands
        // over to the operations list.
        assertEquals(1, opsStarted());
        assertTrue(a.isFinishing());
    }

    /** A picked contact fills the phone, its prefix's units and the contact's name. */
    @Test
    public void contactPickFillsPhoneUnitsAndName() throws Exception {
        // Registers ContactsHost under the contacts authority, so the picked data URI and the
        // phone lookup both resolve to its rows.
        Robolectric.setupContentProvider(ContactsHost.class, ContactsContract.AUTHORITY);
        Start.login("ali", "1234");
        OperationActivity a = open("126");
        a.findViewById(R.id.btnAddContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The returned number "+967 77-888-9999" reaches the phone field as 778889999, so the
        // country code and separators are dropped before the prefix 77 chooses units.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        Start.settle();
        assertEquals("778889999", text(a, R.id.tel));
        ViewGroup units = a.findViewById(R.id.radiounits);
        assertEquals(3, units.getChildCount());
        assertEquals("200 وحدة-400YER", ((RadioButton) units.getChildAt(0)).getText().toString());
        // the name service knows no such number, so the contact's name stays
        assertEquals("خالد الحميري", text(a, R.id.txtnametel));
    }

    /** Units follow the phone's prefix (126) and offers come with their headers (135, 162). */
    @Test
    public void unitsAndOffersFollowThePhonePrefix() throws Exception {
        Start.login("ali", "1234");
        OperationActivity a = open("126");
        ViewGroup units = a.findViewById(R.id.radiounits);
        // Each pair is a two-digit prefix and the text of the first unit it yields; typing "7"
        // alone first empties the group, so units from the previous prefix cannot linger.
        String[][] cases = {{"71", "150 وحدة-300YER"}, {"77", "200 وحدة-400YER"}, {"70", "250 وحدة-500YER"}};
        for (String[] c : cases) {
            type(a, R.id.tel, "7");
            assertEquals(0, units.getChildCount());
            type(a, R.id.tel, c[0]);
            Start.settle();
            assertEquals(c[0], c[1], ((RadioButton) units.getChildAt(0)).getText().toString());
        }
        // A prefix with no units, 55, leaves the group empty.
        type(a, R.id.tel, "55");
        assertEquals(0, units.getChildCount());

        a = open("135");
        units = a.findViewById(R.id.radiounits);
        type(a, R.id.tel, "73");
        Start.settle();
        // For 135 the group holds a header TextView followed by radio buttons, so child 1 rather
        // than child 0 carries the first offer's id, 301.
        assertEquals(5, units.getChildCount());
        assertFalse(units.getChildAt(0) instanceof RadioButton);
        assertEquals("عروض يومية", ((TextView) units.getChildAt(0)).getText().toString());
        assertEquals(301, units.getChildAt(1).getId());

        a = open("162");
        units = a.findViewById(R.id.radiounits);
        // For 162 a single digit already yields its two offers.
        type(a, R.id.tel, "7");
        Start.settle();
        assertEquals(2, units.getChildCount());
        assertEquals("اسبوعي 500 ميجا/ 700YER", ((RadioButton) units.getChildAt(0)).getText().toString());
    }

    /** A new SIM: scan, SIM search, dates, tariff and camera/gallery/custom gallery images, posted with files. */
    @Test
    public void newSimWithScanSearchAndImagesIsPostedWithFiles() throws Exception {
        // The temp file's path is what MediaHost returns for every media query and what the custom
        // gallery hands back.
        File image = File.createTempFile("pic", ".png");
        Files.write(image.toPath(), PNG);
        MediaHost.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
        Start.login("ali", "1234");
        OperationActivity a = open("101");
        // Operation 101 shows every SIM field at once, including the scan button and both date
        // rows.
        for (int id : new int[]{R.id.typeoperation, R.id.name_c, R.id.number_reg, R.id.tel, R.id.number_sim,
                R.id.btnScanNumberSim, R.id.date_e, R.id.date_p, R.id.typetarif, R.id.photo_reg, R.id.txt_notes}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        a.findViewById(R.id.radioSim).performClick();
        type(a, R.id.name_c, "منى سعيد");
        type(a, R.id.number_reg, "01099887766");
        type(a, R.id.tel, "771234567");

        a.findViewById(R.id.btnScanNumberSim).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // The scanner returns the SIM number in the SCAN_RESULT extra, and the form copies it into
        // number_sim unchanged.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "8996701000000000045").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("8996701000000000045", text(a, R.id.number_sim));

        // Clearing the field and clicking it opens the SIM search dialog with four numbers; the
        // filter 1118 narrows it to one, and choosing that one closes the dialog and fills the
        // field.
        type(a, R.id.number_sim, "");
        a.findViewById(R.id.number_sim).performClick();
        Start.settle();
        Dialog search = ShadowDialog.getLatestDialog();
        ViewGroup sims = search.findViewById(R.id.linallsimnumbers);
        assertEquals(4, sims.getChildCount());
        ((TextView) search.findViewById(R.id.findsiminput)).setText("1118");
        Start.settle();
        assertEquals(1, sims.getChildCount());
        sims.getChildAt(0).performClick();
        assertFalse(search.isShowing());
        assertEquals("8996701000000001118", text(a, R.id.number_sim));

        // Day 5, month 3 and year 2019 are sent as 2019-03-05 but cached as 2019-3-5; the birth
        // date 1, 7, 1990 is sent as 1990-07-01.
        pick(a, R.id.dis, "5");
        pick(a, R.id.mis, "3");
        pick(a, R.id.yis, "2019");
        pick(a, R.id.dbd, "1");
        pick(a, R.id.mbd, "7");
        pick(a, R.id.ybd, "1990");
        // The tariff item "700 - 200MB" reaches the server as 700.
        pick(a, R.id.typetarif, "700 - 200MB");

        a.findViewById(R.id.btncamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names an output URI built by MediaHost.insert; registering the image
        // bytes for that URI lets the form read the shot back.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(shot, new ByteArrayInputStream(PNG));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        a.findViewById(R.id.btnopengallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        // The gallery result reuses the shot's URI and the custom gallery passes a file path in
        // its data extra, so three images end up in the grid.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(shot));
        a.findViewById(R.id.btnselectimagesop).performClick();
        ShadowActivity.IntentForResult custom = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(custom_gallery.class.getName(), custom.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(custom.intent, Activity.RESULT_OK, new Intent().putExtra("data", MediaHost.path));
        assertEquals(3, ((GridView) a.findViewById(R.id.grddisplayimgsop)).getAdapter().getCount());

        a.findViewById(R.id.btnaddop).performClick();
        Start.settle();
        synchronized (server) {
            JSONObject it = server.item(7);
            assertEquals("1", it.getString("opitem_typeoperation"));
            assertEquals("منى سعيد", it.getString("opitem_name"));
            assertEquals("8996701000000001118", it.getString("opitem_number_sim"));
            assertEquals("2019-03-05", it.getString("opitem_date_issue"));
            assertEquals("1990-07-01", it.getString("opitem_date_bd"));
            assertEquals("700", it.getString("opitem_typetarif"));
            // opitem_path_img joins the uploaded names with "@", and each name must map to a
            // non-empty uploaded file on the server.
            assertEquals(3, it.getString("opitem_path_img").split("@").length);
            for (String p : it.getString("opitem_path_img").split("@")) {
                assertTrue(server.files.get(p).length() > 0);
            }
            // 50000 minus 1700 leaves 48300, the same 1700 the cached row keeps as its price.
            assertEquals(48300, server.client(5).getDouble("balance"), 0.001);
        }
        assertEquals("1700", cached("7").get("opitem_price"));
        assertEquals("2019-3-5", cached("7").get("opitem_date_issue"));
        assertEquals(1, opsStarted());
    }

    /** 114/117 show amount + 1 % at once; 131 asks the server, which charges the same total. */
    @Test
    public void feesAreShownAndChargedAsShown() throws Exception {
        Start.login("ali", "1234");
        OperationActivity a = open("117");
        // For 117 the fee is shown from the amount alone: 2500 plus 1 % gives 2525.0.
        type(a, R.id.anothersum, "2500");
        assertEquals(" سيتم خصم مبلغ 2525.0ريــال من رصيدك.", text(a, R.id.txtprocent));

        a = open("131");
        // For 131 the fee needs the phone number, so an amount typed before it raises an alert
        // instead.
        type(a, R.id.anothersum, "1");
        assertEquals("يجب كتابة رقم التلفون اولاً", alertMessage());
        type(a, R.id.tel, "733222111");
        type(a, R.id.anothersum, "1000");
        Start.settle();
        // With the number set, the server's answer gives a fee of 20 on 1000, which is shown as
        // 1020 with no decimal part.
        assertEquals(" سيتم خصم مبلغ 1020ريــال من رصيدك.", text(a, R.id.txtprocent));

        a.findViewById(R.id.btnaddop).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm alert repeats the number and the amount; only its positive button sends the
        // request.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("سيتم تسديد الرقم:733222111. بمبلغ:1000"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        synchronized (server) {
            // The charge equals the shown total: 50000 less 1020 is 48980.
            assertEquals("20", server.item(7).getString("opitem_fee"));
            assertEquals(48980, server.client(5).getDouble("balance"), 0.001);
        }
        assertEquals(1, opsStarted());
    }

    /** Editing item 4 as the list's edit action starts it: fields and data load, the change is charged. */
    @Test
    public void editLoadsTheItemAndSubmitsTheChange() throws Exception {
        Start.login("ali", "1234");
        // Only opitem_id and op_id are given, so the form must fetch the item and its operation's
        // fields itself.
        Intent in = new Intent(app, OperationActivity.class).putExtra("opitem_id", "4").putExtra("op_id", "114");
        // Toasts are reset before the build, so any toast counted afterwards comes from this
        // form's replies.
        ShadowToast.reset();
        OperationActivity a = Robolectric.buildActivity(OperationActivity.class, in).setup().get();
        Start.settle();
        assertEquals(0, ShadowToast.shownToastCount()); // every reply was read without error
        assertEquals(View.VISIBLE, a.findViewById(R.id.sender).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.name_c).getVisibility());
        assertEquals("محمد علي سعيد", text(a, R.id.receiver));
        assertEquals("تعز - شارع جمال", text(a, R.id.address));
        assertEquals("772000111", text(a, R.id.tel));
        assertEquals("5000", text(a, R.id.anothersum));

        // Raising the amount from 5000 to 6000 gives a total of 6060, and the balance drops by
        // 1010, which is the 1000 increase plus 1 % of it.
        type(a, R.id.anothersum, "6000");
        a.findViewById(R.id.btnaddop).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("للمستفيد:محمد علي سعيد"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // After the edit the receiver still shows the loaded name, and no new item 7 appears on
        // the server.
        assertEquals("تم تعديل العملية رقم 4 بنجاح", text(a, R.id.lbldisplayrsubmitop));
        assertEquals("محمد علي سعيد", text(a, R.id.receiver));
        synchronized (server) {
            assertEquals("6060", server.item(4).getString("opitem_total"));
            assertEquals(50000 - 1010, server.client(5).getDouble("balance"), 0.001);
            assertNull(server.item(7));
        }
        assertEquals("6000", cached("4").get("opitem_price"));
        assertEquals(1, opsStarted());

        // sent back unchanged, a SIM item (tariff 700) and a units item keep total, unit and balance;
        // a new tariff charges the difference only
        synchronized (server) {
            // Item 1's done flag is cleared on the server before it is edited again below.
            server.item(1).put("opitem_isDone", "0");
        }
        // Each row is an item id, its operation id and a tariff to pick, empty for none; the first
        // two rows are submitted unchanged and the third moves item 1 from tariff 700 to 3000.
        for (String[] edit : new String[][] {{"1", "101", ""}, {"5", "126", ""}, {"1", "101", "3000 1GB"}}) {
            a = Robolectric.buildActivity(OperationActivity.class, new Intent(app, OperationActivity.class)
                    .putExtra("opitem_id", edit[0]).putExtra("op_id", edit[1])).setup().get();
            Start.settle();
            if (!edit[2].isEmpty()) {
                pick(a, R.id.typetarif, edit[2]);
            }
            a.findViewById(R.id.btnaddop).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Start.settle();
        }
        synchronized (server) {
            // Only the tariff change is charged, 2300, which brings item 1's total to 4000, while
            // item 5 keeps total 1000 and unit 202.
            assertEquals("4000", server.item(1).getString("opitem_total"));
            assertEquals("1000", server.item(5).getString("opitem_total"));
            assertEquals("202", server.item(5).getString("opitem_unit_id"));
            assertEquals(50000 - 1010 - 2300, server.client(5).getDouble("balance"), 0.001);
        }
    }

    /** Each missing required field alerts and sends nothing; a balance too small is refused and not cached. */
    @Test
    public void submitRefusals() throws Exception {
        // This account's balance is 500, and the last case below relies on it.
        Start.login("omar", "0000");
        OperationActivity a = open("101");
        // Each step names the field filled before submitting and the alert expected next, so the
        // row order is the order in which the form checks 101's fields.
        String[][] steps = {{"", "من فضلك اختر نوع الباقة"}, {"typetarif", "من فضلك اختر نوع الشريحة"},
                {"radioPro", "من فضلك اكتب اسم الزبون"}, {"name_c", "من فضلك اكتب رقم البطاقة"},
                {"number_reg", "من فضلك اكتب رقم الهاتف"}, {"tel", "من فضلك اكتب رقم الشريحة/ البرمجة"},
                {"number_sim", "من فضلك اختر اليوم من تأريخ الاصدار"}, {"dis", "من فضلك اختر الشهر من تأريخ الاصدار"},
                {"mis", "من فضلك اختر السنة من تأريخ الاصدار"}, {"yis", "من فضك اختر اليوم من تأريخ الميلاد"},
                {"dbd", "من فضك اختر الشهر من تأريخ الميلاد"}, {"mbd", "من فضك اختر السنة من تأريخ الميلاد"},
                {"ybd", "من فضلك قم باختيار صورة الجواز او البطاقة"}};
        // fill adds one field per step on top of those already filled, so each submit stops at the
        // first field still empty.
        for (String[] step : steps) {
            fill(a, step[0]);
            a.findViewById(R.id.btnaddop).performClick();
            assertEquals(step[0], step[1], alertMessage());
        }
        a = open("140");
        // The transfer operation 140 checks the phone, the receiver, the transfer number and the
        // company, in that order.
        String[][] transfer = {{"", "من فضلك اكتب رقم الهاتف"}, {"tel", "من فضلك اكتب اسم المستلم الرباعي"},
                {"receiver", "من فضلك اكتب رقم الحوالة"}, {"transno", "من فضلك اكتب اسم شركة الحوالة"}};
        for (String[] step : transfer) {
            fill(a, step[0]);
            a.findViewById(R.id.btnaddop).performClick();
            assertEquals(step[0], step[1], alertMessage());
        }
        Start.settle();
        synchronized (server) {
            // None of the alerted submits produced an addEditOp request.
            assertFalse(server.calls.contains("addEditOp"));
        }

        // For 114 every field is filled, so the request is sent, and the server refuses the 1000
        // amount against a balance of 500.
        a = open("114");
        for (String f : new String[]{"sender", "receiver", "address", "tel"}) {
            fill(a, f);
        }
        type(a, R.id.anothersum, "1000");
        a.findViewById(R.id.btnaddop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(text(a, R.id.lbldisplayrsubmitop).startsWith("رصيدك غير كافٍ لاتمام العملية"));
        synchronized (server) {
            assertTrue(server.calls.contains("addEditOp"));
            assertEquals(500, server.client(9).getDouble("balance"), 0.001);
        }
        // A refused submit leaves the cache empty, starts no OpsActivity and keeps the form open.
        assertTrue(new MySQLiteHelper(app).getAllOps(0).isEmpty());
        assertEquals(0, opsStarted());
        assertFalse(a.isFinishing());
    }

    /** The local cache: insert, update of an existing id, done flag, delete with its messages. */
    @Test
    public void cacheInsertUpdateDoneAndDelete() {
        MySQLiteHelper db = new MySQLiteHelper(app);
        HashMap<String, String> item = new HashMap<>();
        item.put("opitem_id", "50");
        item.put("operation_id", "101");
        item.put("opitem_price", "1700");
        item.put("yis", "2019");
        item.put("mis", "3");
        item.put("dis", "5");
        item.put("ybd", "السنة");
        item.put("mbd", "7");
        item.put("dbd", "1");
        // The second argument chooses update over insert: with id 50 absent the first call
        // inserts, and the second replaces the price.
        db.addEditOpItem(item, db.isExistsOpItem(50));
        item.put("opitem_price", "2000");
        db.addEditOpItem(item, db.isExistsOpItem(50));
        List<HashMap<String, String>> rows = db.getAllOps(0);
        assertEquals(1, rows.size());
        assertEquals("2000", rows.get(0).get("opitem_price"));
        // The issue date is joined from yis, mis and dis without padding, giving 2019-3-5.
        assertEquals("2019-3-5", rows.get(0).get("opitem_date_issue"));
        // With ybd holding non-numeric text, the row comes back with no birth date.
        assertNull(rows.get(0).get("opitem_date_bd"));
        assertTrue(db.isExistOpsunDone());

        // setOpItemSeenifDone is false while the item is undone and true after setOpItemDone;
        // setOpItemDone returns false for an id that is not cached, such as 51.
        assertFalse(db.setOpItemSeenifDone(50));
        assertTrue(db.setOpItemDone(50));
        assertFalse(db.isExistOpsunDone());
        assertTrue(db.setOpItemSeenifDone(50));
        assertFalse(db.setOpItemDone(51));

        HashMap<String, String> msg = new HashMap<>();
        for (String k : new String[]{"msg_id", "msg_from", "msg_to", "msg_post_id", "msg_date_posted", "msg_text", "type", "isseen"}) {
            msg.put(k, k.equals("msg_post_id") ? "50" : "1");
        }
        // A message posted under item 50 is removed together with the item by delOpItem.
        db.addMsg(msg);
        db.delOpItem(50);
        assertTrue(db.getAllOps(0).isEmpty());
        assertTrue(db.getAllmsgs(0, 50).isEmpty());

        // a later page holds the 30 items just below the cursor, newest first
        for (int id = 1; id <= 65; id++) {
            item.put("opitem_id", String.valueOf(id));
            db.addEditOpItem(item, false);
        }
        rows = db.getAllOps(40);
        assertEquals(30, rows.size());
        assertEquals("39", rows.get(0).get("opitem_id"));
        assertEquals("10", rows.get(29).get("opitem_id"));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the form with the extras ServiceActivity puts for this operation of the server's list. */
    private OperationActivity open(String opId) throws Exception {
        // The intent gets op_id, op_name and op_fields only when opId appears in
        // server.operations; otherwise the form starts with no extras.
        Intent in = new Intent(app, OperationActivity.class);
        synchronized (server) {
            for (JSONObject op : server.operations) {
                if (op.getString("operation_id").equals(opId)) {
                    in.putExtra("op_id", opId).putExtra("op_name", op.getString("operation_name"))
                            .putExtra("op_fields", op.getString("operation_fields"));
                }
            }
        }
        // setup takes the activity through create, start and resume before the settle.
        OperationActivity a = Robolectric.buildActivity(OperationActivity.class, in).setup().get();
        Start.settle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /**
     * Selects the first item whose text equals the given one, and fails the test when none
     * matches.
     */
    private static void pick(Activity a, int id, String item) {
        Spinner s = a.findViewById(id);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(item)) {
                s.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** Fills one field (by its view id name) with a valid value, as a user would. */
    private void fill(Activity a, String field) {
        // An empty name means fill nothing, which is used for the first step of each refusal
        // sequence.
        if (field.isEmpty()) {
            return;
        }
        // The id is looked up by resource name, so the names in the steps must match view ids in
        // the layout.
        View v = a.findViewById(a.getResources().getIdentifier(field, "id", a.getPackageName()));
        // Spinners take position 2 and radio buttons are clicked; text fields get 771234567 for
        // tel, and otherwise "1" followed by the name's length, so name_c gives 16.
        if (v instanceof Spinner) {
            ((Spinner) v).setSelection(2);
        } else if (v instanceof RadioButton) {
            v.performClick();
        } else {
            ((TextView) v).setText(field.equals("tel") ? "771234567" : "1" + field.length());
        }
    }

    /** The latest alert's message; the alert is dismissed. */
    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        String message = shadowOf(alert).getMessage().toString();
        // Dismissing and resetting means a later call sees only an alert raised after this one.
        alert.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    private HashMap<String, String> cached(String opitemId) {
        // Each call opens a new helper and scans getAllOps(0) for the id, failing the test when
        // the id is absent.
        for (HashMap<String, String> row : new MySQLiteHelper(app).getAllOps(0)) {
            if (opitemId.equals(row.get("opitem_id"))) {
                return row;
            }
        }
        throw new AssertionError("opitem " + opitemId + " not in the cache");
    }

    private int opsStarted() {
        int n = 0;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // a later call counts only later starts.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            n += next.getComponent() != null && next.getComponent().getClassName().equals(OpsActivity.class.getName()) ? 1 : 0;
        }
        return n;
    }

    /** The phone's contacts, as the host's contacts provider gives them. */
    public static class ContactsHost extends Start.HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A phone lookup gives a display name only for 778889999; any other number yields an
            // empty cursor, which leaves the contact's own name in place.
            if (uri.getPath().startsWith("/phone_lookup/")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
                if (uri.getLastPathSegment().equals("778889999")) {
                    c.addRow(new Object[]{"خالد الحميري"});
                }
                return c;
            }
            // Every other query returns one contact row whose number carries the country code and
            // separators.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"خالد الحميري", "+967 77-888-9999"});
            return c;
        }

    }

    /** The host's media store: one picture row, whose file is at path. */
    public static class MediaHost extends ContactsHost {
        /**
         * Set by the test before the provider is registered; every query answers with this path in
         * the DATA column.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given URI with "1" appended, which the form uses as the camera's output
            // location.
            return Uri.withAppendedPath(uri, "1");
        }
    }
}
