/*
 * Drives the app's payment screens under Robolectric against a StubServer started for each test,
 * and checks both what each screen shows and what the server recorded. Each test logs in through
 * Start.login, opens an activity with open, acts on views by id, then waits with Start.settle so
 * HTTP replies run on the main looper before anything is asserted. Server state (clients, phones,
 * notes, statements, offers and the list of called methods) is read and changed only inside
 * synchronized(server), the lock the helpers share. The nested Contacts provider is registered
 * under the contacts authority so the app's contact queries get fixed rows.
 */
package velvetor.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Notes, statements, report, transfer with contacts, landline/ADSL, mobile balance and packages. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * Set in setUp and stopped in tearDown, so each test begins from the server's initial data;
     * every read of its fields goes through a synchronized block on this object.
     */
    private StubServer server;

    /** The phone's contacts, as the host's contacts provider serves them: name, number. */
    public static class Contacts extends Start.HostProvider {
        /**
         * Each row is name then number; row ids are the 1-based positions, so data/phones/3 is the
         * third row. The numbers mix spaces, dashes and a country prefix, so screens that show
         * them must strip those themselves.
         */
        static final String[][] ROWS = {{"Sara M", "+967 733-222-111"}, {"Omar K", "711000222"},
                {"Sami N", "777 999 888"}, {"Yemen code", "+967"}};

        /** All phones (data/phones), one picked row (data/phones/<n>) or a number (phone_lookup/<number>). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The order here matches the row built below (id, name, number), so indexOf turns a
            // requested column name into its slot in that row.
            List<String> columns = Arrays.asList("_id", Phone.DISPLAY_NAME, Phone.NUMBER);
            // A null projection means every column, in the order above.
            String[] shown = projection != null ? projection : columns.toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(shown);
            String path = uri.getPath();
            String last = uri.getLastPathSegment();
            for (int i = 0; i < ROWS.length; i++) {
                Object[] row = {i + 1, ROWS[i][0], ROWS[i][1]};
                // The && binds tighter than the ||, so the digit check applies only to
                // phone_lookup paths. Example: a lookup of 733222111 keeps the first row, whose
                // digits 967733222111 end with it.
                if (path.equals("/data/phones") || path.equals("/data/phones/" + (i + 1))
                        || path.startsWith("/phone_lookup/") && ROWS[i][1].replaceAll("[^0-9]", "").endsWith(last)) {
                    // Values are copied in the projection's order, not the row's, so callers may
                    // ask for columns in any order or a subset.
                    Object[] values = new Object[shown.length];
                    for (int c = 0; c < shown.length; c++) {
                        values[c] = row[columns.indexOf(shown[c])];
                    }
                    cursor.addRow(values);
                }
            }
            // A path that matches no row gives an empty cursor, never null.
            return cursor;
        }

    }

    @Before
    public void setUp() throws Exception {
        // host points the app's base URL at this server's port, grants the permissions and sets
        // the device id; registering Contacts afterwards routes the app's contact queries here.
        server = Start.host();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's start gets a fresh one.
        server.stop();
    }

    /**
     * setup runs the create, start and resume steps; settling afterwards lets requests sent while
     * the screen opens finish before the test reads it.
     */
    private static <T extends Activity> T open(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type).setup().get();
        Start.settle();
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText fires text watchers but moves no focus, so code that reacts to focus leaving a field
     * does not run; the transfer test moves focus by hand for that.
     */
    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /**
     * Settles after the click for actions that send a request; where only a local alert is
     * expected the tests call performClick directly.
     */
    private static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        Start.settle();
    }

    /** Presses the latest dialog's OK button and lets the request it sends finish. */
    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle sleeps 100 ms and idles the main looper 20 times, about two seconds for the
        // request sent from the OK button to come back.
        Start.settle();
    }

    /**
     * Reads the message of the newest dialog, which is how local field-check alerts are asserted
     * without any request.
     */
    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search returning the first view whose text equals the given text exactly, or
     * null; it finds tabs and buttons the tests know only by their label.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * getChildAt indexes the laid-out rows, which match adapter positions only while the list sits
     * at its top, as it does in these tests.
     */
    private static String rowText(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textnote)).getText().toString();
    }

    private double balance(int clientId) {
        synchronized (server) {
            // optDouble gives NaN when the client has no balance field, which would fail any
            // assertEquals with a delta.
            return server.client(clientId).optDouble("balance");
        }
    }

    private JSONObject phone(String number) {
        synchronized (server) {
            return server.phone(number);
        }
    }

    private boolean called(String method) {
        synchronized (server) {
            // The server records each method name it serves, so this proves whether a screen sent
            // a given request at all.
            return server.calls.contains(method);
        }
    }

    @Test
    public void notesListOpensDetailOfTypeFourAndDeletes() throws Exception {
        Start.login("ali", "1234");
        NotesActivity notes = open(NotesActivity.class);
        ListView list = notes.findViewById(R.id.listnotes);
        // The logged-in client starts with three notes on the server.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("تم تنفيذ العملية رقم 2: شحن رصيد بالمبلغ", rowText(list, 0));

        list.getChildAt(1).findViewById(R.id.imgdeletenote).performClick();
        // Deleting asks first; the row goes from the list only after the OK button sends the
        // request and its reply is back.
        confirm();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("مرحباً بكم في خدمات الوكلاء، يمكنكم الآن تقديم العمليات من التطبيق", rowText(list, 1));
        synchronized (server) {
            // The server keeps the deleted note and flags it, so its list index stays 3.
            assertEquals("2", server.notes.get(3).optString("notes_id"));
            assertTrue(server.notes.get(3).optBoolean("deleted"));
        }

        list.getChildAt(1).findViewById(R.id.textnote).performClick();
        // Tapping the plain note starts nothing, while the note at row 0 opens DetailActivity for
        // operation 2, which then asks the server for getData.
        assertNull(shadowOf(notes).getNextStartedActivity());
        list.getChildAt(0).findViewById(R.id.textnote).performClick();
        Activity detail = Start.follow(notes);
        assertTrue(detail instanceof DetailActivity);
        assertEquals("2", detail.getIntent().getStringExtra("opitem_id"));
        assertTrue(called("getData"));
    }

    @Test
    public void statementsListShowsNewestFirst() throws Exception {
        Start.login("ali", "1234");
        DailyActivity daily = open(DailyActivity.class);
        ListView list = daily.findViewById(R.id.listnotes);
        // All eight statements arrive in one page here, newest at row 0, with the date shown
        // beside each row.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("عليكم:1000. البيان:شراء وحدات - عملية رقم 5. ", rowText(list, 0));
        assertEquals("2024-01-11 16:40:00", ((TextView) list.getChildAt(0).findViewById(R.id.datenote)).getText().toString());
        assertEquals("لكم:500. البيان:استرجاع مبلغ العملية الملغية رقم 3. ", rowText(list, 2));
    }

    @Test
    public void reportShowsTotals() throws Exception {
        Start.login("ali", "1234");
        ReportActivity report = open(ReportActivity.class);
        assertEquals("61260 ريال", text(report, R.id.lblsumforclient));
        assertEquals("11260 ريال", text(report, R.id.lblsummustclient));
        // The loader is hidden once the totals reply has been handled.
        assertEquals(View.GONE, report.findViewById(R.id.loadergifreport).getVisibility());
    }

    @Test
    public void transferToClientPickedFromContacts() throws Exception {
        Start.login("ali", "1234");
        TransferActivity transfer = open(TransferActivity.class);
        // Client 5 starts with 50000; the id field is filled only when focus leaves it, which
        // triggers the recipient's name lookup.
        assertEquals("50000", text(transfer, R.id.txtbalance));
        EditText to = transfer.findViewById(R.id.toclient_id);
        to.requestFocus();
        to.setText("9");
        transfer.findViewById(R.id.amount).requestFocus();
        Start.settle();
        assertEquals("عمر خالد", text(transfer, R.id.txtname));

        // The contacts screen is built from the intent the tab click started, since the app does
        // not bring it forward on its own.
        withText(transfer.getWindow().getDecorView(), "المشتركين").performClick();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class,
                shadowOf(transfer).getNextStartedActivity()).setup().get();
        Start.settle();
        LinearLayout rows = contacts.findViewById(R.id.lincontent);
        // All four provider rows are listed, and only the first two can be tapped.
        assertEquals(4, rows.getChildCount());
        assertTrue(rows.getChildAt(0).hasOnClickListeners());
        assertTrue(rows.getChildAt(1).hasOnClickListeners());
        assertFalse(rows.getChildAt(2).hasOnClickListeners());
        assertFalse(rows.getChildAt(3).hasOnClickListeners());
        withText(contacts.getWindow().getDecorView(), "العملاء").performClick();
        // The second tab narrows the list to two rows; the search text then keeps two rows, the
        // second being the third contact.
        assertEquals(2, rows.getChildCount());
        type(contacts, R.id.fieldtxtsearchnums, "Sa");
        assertEquals(2, rows.getChildCount());
        assertEquals("Sami N", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        Start.settle();
        assertTrue(contacts.isFinishing());
        // Tapping a row closes the contacts screen and writes that contact's client id, 7, back
        // into the transfer form with the name fetched for it.
        assertEquals("7", to.getText().toString());
        assertEquals("سارة محمد علي", text(transfer, R.id.txtname));

        type(transfer, R.id.amount, "1500");
        transfer.findViewById(R.id.btntransfer).performClick();
        assertTrue(alertMessage().contains("1500 الى حساب العميل: سارة محمد علي"));
        confirm();
        // 50000 minus 1500 leaves 48500 for the sender, and the recipient's balance rises to
        // 21500.
        assertEquals("تم تحويل مبلغ 1500 ريال الى سارة محمد علي. رصيدك الحالي: 48500", text(transfer, R.id.txtresult));
        assertEquals(48500, balance(5), 0.001);
        assertEquals(21500, balance(7), 0.001);
        synchronized (server) {
            // The statement before the last is the sender's debit of 1500.
            JSONObject row = server.statements.get(server.statements.size() - 2);
            assertEquals(5, row.optInt("client_id"));
            assertEquals("1500", row.optString("daily_mustyou"));
        }

        // the id edited in place and transfer tapped at once: the confirmation names the new recipient
        to.requestFocus();
        // No focus change happens this time, so the confirmation must still pick up the edited id
        // before the name lookup would have run.
        to.setText("9");
        click(transfer, R.id.btntransfer);
        assertTrue(alertMessage().contains("الى حساب العميل: عمر خالد"));
    }

    @Test
    public void landlineAndAdslQueryAndBill() throws Exception {
        Start.login("ali", "1234");
        AdslActivity adsl = open(AdslActivity.class);
        // ADSL query shows a due amount of 6000; paying 2000 leaves 4000 due and the client's
        // balance at 48000.
        assertEquals("50000", text(adsl, R.id.txtbalance));
        click(adsl, R.id.radioadsl);
        type(adsl, R.id.numbertel, "01555555");
        click(adsl, R.id.btnquery);
        assertEquals("الرقم: 01555555 - الاسم: مقهى النت الحديث - المبلغ المستحق: 6000 ريال", text(adsl, R.id.txtresult));
        type(adsl, R.id.amount, "2000");
        adsl.findViewById(R.id.btnbill).performClick();
        confirm();
        assertEquals("تم تسديد مبلغ 2000 ريال للرقم 01555555. المبلغ المستحق: 4000 ريال", text(adsl, R.id.txtresult));
        assertEquals(48000, balance(5), 0.001);

        click(adsl, R.id.radiolocal);
        type(adsl, R.id.numbertel, "01444444");
        // The amount field still holds 2000 from the ADSL payment, so the landline bill is paid
        // with it and the balance drops to 46000.
        adsl.findViewById(R.id.btnbill).performClick();
        confirm();
        assertEquals(500, phone("01444444").optDouble("bill"), 0.001);
        assertEquals(46000, balance(5), 0.001);
    }

    @Test
    public void mobileBalanceOffersAndPackages() throws Exception {
        Start.login("ali", "1234");
        PaidActivity paid = open(PaidActivity.class);
        assertEquals("50000", text(paid, R.id.txtbalance));
        withText(paid.getWindow().getDecorView(), "جهات الاتصال").performClick();
        // Answers the picker as the contacts app would, with the URI of the third row; the app
        // then reads that row from Contacts.
        shadowOf(paid).receiveResult(shadowOf(paid).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "3")));
        Start.settle();
        // The number is shown with its spaces removed, and the contact's name is shown beside it.
        assertEquals("777999888", text(paid, R.id.numbertel));
        assertEquals("Sami N", text(paid, R.id.txtnametel));
        // Typing a new number makes the app fetch the name for it from the server's phone-name
        // URL.
        type(paid, R.id.numbertel, "771234567");
        Start.settle();
        assertEquals("علي أحمد صالح", text(paid, R.id.txtnametel));

        click(paid, R.id.btnQuery);
        assertEquals("الرقم: 771234567 - الرصيد: 1500 - نوع الدفع:prepaid", text(paid, R.id.txtStatusMobile));
        Spinner offers = paid.findViewById(R.id.listOffers);
        // The spinner holds four entries; entry 1 is a package whose price, 1500, is written to
        // the amount field in double form.
        assertEquals(4, offers.getCount());
        LinearLayout current = paid.findViewById(R.id.listQueryBagat);
        assertEquals(1, current.getChildCount());
        offers.setSelection(1);
        Start.settle();
        assertEquals("1500.0", text(paid, R.id.amount));
        click(paid, R.id.btnConfirmpaid);
        confirm();
        assertEquals(". تم تسديد باقة فورجي 1 جيجا للرقم 771234567 بمبلغ 1500 ريال", text(paid, R.id.txtResponsebaga));
        type(paid, R.id.amount, "300");
        paid.findViewById(R.id.btnBillBalance).performClick();
        confirm();
        // Topping up 300 raises the line's balance from 1500 to 1800; the client paid 1500 plus
        // 300, leaving 48200.
        assertEquals(1800, phone("771234567").optDouble("balance"), 0.001);
        assertEquals(48200, balance(5), 0.001);

        withText(current, "الغاء").performClick();
        Start.settle();
        assertEquals("تم الغاء الباقة مكالمات 300 دقيقة من الرقم 771234567. ", text(paid, R.id.txtResponsebaga));
        // Cancelling hides the row in place rather than removing it, and activating a package
        // already on the line shows a refusal.
        assertEquals(View.GONE, current.getChildAt(0).getVisibility());
        click(paid, R.id.btnActive);
        assertEquals("الباقة مفعلة مسبقاً على الرقم", text(paid, R.id.txtResponsebaga));
        withText(paid.getWindow().getDecorView(), "الباقات الحالية").performClick();
        Start.settle();
        assertEquals(1, current.getChildCount());
        assertEquals(View.VISIBLE, current.getChildAt(0).getVisibility());
        String row = ((TextView) ((ViewGroup) current.getChildAt(0)).getChildAt(0)).getText().toString();
        // After refreshing, the list holds one visible row, the package just bought, and the
        // server lists it under its offer id.
        assertTrue(row, row.startsWith("فورجي 1 جيجا/ start date:"));
        JSONArray packages = phone("771234567").optJSONArray("packages");
        assertEquals(1, packages.length());
        assertEquals("PRE4G1", packages.optJSONObject(0).optString("offerId"));

        type(paid, R.id.numbertel, "775550000");
        click(paid, R.id.btnCheckSolfa);
        assertTrue(((android.widget.CheckBox) paid.findViewById(R.id.checksolfa)).isChecked());
        // The check ticks the box and sets the amount field to 1620.0 for this number.
        assertEquals("1620.0", text(paid, R.id.amount));

        // the company offers this line nothing today and it has no packages: the earlier number's
        // offers and rows go, and activate, the surcharge box and pay answer without a crash
        synchronized (server) {
            server.bagat.clear();
        }
        click(paid, R.id.btnQuery);
        // With the offers cleared, the re-query leaves one spinner entry and no package rows,
        // dropping those of the earlier number.
        assertEquals(1, offers.getCount());
        assertEquals(0, current.getChildCount());
        // A screen opened fresh has never loaded offers, so the activate, box and pay actions run
        // with empty lists and must only show the select-a-package message.
        PaidActivity fresh = open(PaidActivity.class);
        type(fresh, R.id.numbertel, "775550000");
        click(fresh, R.id.btnQuery);
        click(fresh, R.id.btnActive);
        click(fresh, R.id.checksolfa);
        click(fresh, R.id.btnConfirmpaid);
        assertEquals("من فضلك اختر الباقة المطلوبة", text(fresh, R.id.txtResponsebaga));
    }

    @Test
    public void packagesScreenListsAndActs() throws Exception {
        Start.login("ali", "1234");
        ProductsActivity products = open(ProductsActivity.class);
        type(products, R.id.numbertel, "771234567");
        click(products, R.id.btnQuery);
        assertEquals("الرقم: 771234567 - الرصيد: 1500 - نوع الدفع:prepaid", text(products, R.id.txtStatusMobile));
        RadioGroup radios = products.findViewById(R.id.radibagats);
        // Four radio buttons: the first is a title that can't be chosen and raises an alert, the
        // others are packages shown as name / price.
        assertEquals(4, radios.getChildCount());
        assertEquals("فورجي 1 جيجا / 1500", ((TextView) radios.getChildAt(1)).getText().toString());
        radios.getChildAt(0).performClick();
        assertEquals("لا يمكن الاختيار! هـذا عنوان اختر باقة اخرى", alertMessage());
        radios.getChildAt(1).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Start.settle();
        assertEquals("تم تفعيل الباقة فورجي 1 جيجا على الرقم 771234567", text(products, R.id.txtResponsebaga));
        assertEquals(0, phone("771234567").optDouble("balance"), 0.001);

        LinearLayout current = products.findViewById(R.id.listQueryBagat);
        withText(current, "الغاء").performClick();
        Start.settle();
        assertEquals(View.GONE, current.getChildAt(0).getVisibility());
        // Cancelling here hides the row, but the server still lists the package for the line.
        assertEquals("PRE4G1", phone("771234567").optJSONArray("packages").optJSONObject(0).optString("offerId"));

        // a lookup of another number, which has no packages, leaves none of this number's rows
        click(products, R.id.btnQuery);
        // Re-querying the same number shows the row again, and a number with no packages clears
        // every row.
        assertEquals(View.VISIBLE, current.getChildAt(0).getVisibility());
        type(products, R.id.numbertel, "775550000");
        click(products, R.id.btnQuery);
        assertEquals(0, current.getChildCount());
    }

    @Test
    public void fieldChecksStopTransferLandlineAndMobileRequests() throws Exception {
        Start.login("ali", "1234");
        TransferActivity transfer = open(TransferActivity.class);
        transfer.findViewById(R.id.btntransfer).performClick();
        // Each press stops at the first failed check: empty id, empty amount, then an amount with
        // a letter.
        assertEquals("من فضلك اكتب رقم العميل!", alertMessage());
        type(transfer, R.id.toclient_id, "7");
        transfer.findViewById(R.id.btntransfer).performClick();
        assertEquals("من فضلك اكتب المبلغ المراد تحويله!", alertMessage());
        type(transfer, R.id.amount, "12a");
        transfer.findViewById(R.id.btntransfer).performClick();
        assertEquals("المبلغ غير صحيح!", alertMessage());

        AdslActivity adsl = open(AdslActivity.class);
        type(adsl, R.id.amount, "100");
        adsl.findViewById(R.id.btnbill).performClick();
        // With no type chosen, billing is refused; with a type but no number, the query is
        // refused.
        assertEquals("اختر من فضلك النوع!", alertMessage());
        click(adsl, R.id.radiolocal);
        adsl.findViewById(R.id.btnquery).performClick();
        assertEquals("اكتب رقم الهاتف من فضلك!", alertMessage());

        PaidActivity paid = open(PaidActivity.class);
        // Eight digits are rejected as a phone number, and an amount of 0 is rejected for a
        // top-up.
        type(paid, R.id.numbertel, "77123456");
        click(paid, R.id.btnQuery);
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", text(paid, R.id.txtResponsebaga));
        type(paid, R.id.numbertel, "771234567");
        type(paid, R.id.amount, "0");
        click(paid, R.id.btnBillBalance);
        assertEquals("المبلغ غير صحيح", text(paid, R.id.txtResponsebaga));
        // None of these checks may reach the server, so each method name must be missing from its
        // call list.
        for (String method : new String[]{"daily", "post", "queryBalance", "billBalance"}) {
            assertFalse(method, called(method));
        }
    }

    @Test
    public void errorRepliesAreShownAndChangeNothing() throws Exception {
        // This user has only 500, so a transfer of 1000 is refused; the reply is shown, the button
        // is enabled again and neither balance moves.
        Start.login("omar", "0000");
        TransferActivity transfer = open(TransferActivity.class);
        type(transfer, R.id.toclient_id, "5");
        type(transfer, R.id.amount, "1000");
        click(transfer, R.id.btntransfer);
        confirm();
        assertEquals("رصيدك غير كافٍ لاتمام العملية، رصيدك الحالي: 500 ريال والمطلوب: 1000 ريال",
                text(transfer, R.id.txtresult));
        assertTrue(transfer.findViewById(R.id.btntransfer).isEnabled());
        assertEquals(500, balance(9), 0.001);
        assertEquals(50000, balance(5), 0.001);

        AdslActivity adsl = open(AdslActivity.class);
        click(adsl, R.id.radioadsl);
        type(adsl, R.id.numbertel, "01444444");
        click(adsl, R.id.btnquery);
        // The ADSL lookup of a landline-only number comes back as not found.
        assertEquals("الرقم 01444444 غير موجود في سجلات الانترنت الارضي", text(adsl, R.id.txtresult));

        // This user's account does not have the packages service, so the query shows that refusal
        // and builds no radio buttons.
        Start.login("sara", "5678");
        ProductsActivity products = open(ProductsActivity.class);
        type(products, R.id.numbertel, "771234567");
        click(products, R.id.btnQuery);
        assertEquals("خدمة الباقات غير مفعلة لحسابك", text(products, R.id.txtResponsebaga));
        assertEquals(0, ((RadioGroup) products.findViewById(R.id.radibagats)).getChildCount());
    }

    @Test
    public void notesAndStatementsPageByLastId() throws Exception {
        synchronized (server) {
            // Two rows per page, so each list must ask again with its last id as the user scrolls
            // down.
            server.pageSize = 2;
        }
        Start.login("ali", "1234");
        DailyActivity daily = open(DailyActivity.class);
        ListView statements = daily.findViewById(R.id.listnotes);
        NotesActivity notes = open(NotesActivity.class);
        ListView noteList = notes.findViewById(R.id.listnotes);
        // Each pass scrolls both lists to their last row, which requests the next page; four
        // passes are enough to reach the empty page past the end.
        for (int i = 0; i < 4; i++) {
            statements.setSelection(statements.getCount() - 1);
            noteList.setSelection(noteList.getCount() - 1);
            Start.settle();
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < statements.getCount(); i++) {
            ids.append(((HashMap<?, ?>) statements.getItemAtPosition(i)).get("daily_id")).append(' ');
        }
        // Eight statements over four pages of two, newest first; the ids skip numbers the server
        // does not give this client.
        assertEquals("11 10 9 8 6 5 4 1 ", ids.toString());
        // the empty page past the end keeps each cursor on the last row
        assertEquals("1", daily.lastId);
        assertEquals(((HashMap<?, ?>) noteList.getItemAtPosition(2)).get("notes_id"), notes.lastId);
        // Notes end at three rows, the last loaded row's id being the notes cursor.
        assertEquals(3, noteList.getCount());
        assertEquals("2", ((HashMap<?, ?>) noteList.getItemAtPosition(1)).get("notes_id"));
        assertEquals("2024-01-01 08:00:00", ((HashMap<?, ?>) noteList.getItemAtPosition(2)).get("notes_date_posted"));
    }
}
