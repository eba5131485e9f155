/*
 * Drives the sign-in side of the app in Robolectric against a StubServer started per test. It
 * covers starting logged out or without permissions, login, and registration with images picked
 * from a gallery. It also covers choosing a place, the about, info, bank, profile, verify, update
 * and web sign-in screens, logout, and the refusals of bad input. Screens are opened by clicks or
 * drawer items, Start.follow brings forward what they start, and settle waits for server replies
 * before asserting. Results are read from views, the name_shared preferences and, under the
 * server's monitor, the server's records and call list; the seeded clients used are ali (5), sara
 * (7) and omar (9).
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import velvetor.yemoney.mClassess.Generic;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Start.host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences shared() {
        // The preferences file where the app keeps its login and the chosen customer.
        return app.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** The message of the newest alert, which is then dismissed. */
    private static String alert() {
        // The cast expects the newest dialog to be an AlertDialog; dismissing it leaves the next
        // validation alert as the newest one.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.dismiss();
        return message;
    }

    /** Picks a drawer item on the main screen as the user does, and brings forward what it opens. */
    private static Activity drawer(Activity main, int item) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Fires the item's action as a tap would; follow then returns the Activity it started.
        nav.getMenu().performIdentifierAction(item, 0);
        return Start.follow(main);
    }

    /** The device's gallery (the host's media provider) with these image files. */
    public static class Gallery extends Start.HostProvider {
        /**
         * Static so a test can set it before Robolectric creates the provider; every query sees
         * this same list, which is empty unless a test fills it.
         */
        static String[] paths = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, selection and order and answers with one row per path; each row has
            // one value, so this only fits a one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

    }

    @Test
    public void startLoggedOutBringsLoginAndEmptyLoginAlerts() throws Exception {
        // A fresh MainActivity with nobody logged in is expected to hand over to LoginActivity.
        Activity front = Start.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(front instanceof LoginActivity);
        // Clicking with both fields empty shows the first validation alert, the one about the
        // login name.
        front.findViewById(R.id.btnlogin).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("من فضلك قم بكتابة اسم الدخول",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void startWithoutPermissionsRequestsThemAndCloses() throws Exception {
        // Denying every permission in Start.PERMISSIONS makes MainActivity ask for the whole list
        // at once.
        shadowOf(app).denyPermissions(Start.PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList(Start.PERMISSIONS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertEquals("من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!", alert());
        // MainActivity finishes right after showing the alert.
        assertTrue(main.isFinishing());
        Start.settle();
        // After settle exactly one Activity start is queued, the system's permission request; the
        // null that follows shows nothing else was started, the login screen included.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void goodLoginStoresClientAndOpensMain() throws Exception {
        Activity front = Start.login("ali", "1234");
        assertTrue(front instanceof MainActivity);
        // Client 5's id, name and isbagat flag come from the server's login reply.
        assertEquals("5", shared().getString("client_id", ""));
        assertEquals("علي أحمد صالح", shared().getString("client_name", ""));
        assertEquals("1", shared().getString("isbagat", ""));
        synchronized (server) {
            // The session and token stored locally must equal what the server now holds for client
            // 5.
            assertEquals(server.client(5).getString("session"), shared().getString("session", ""));
            assertEquals(server.client(5).getString("token"), shared().getString("token", ""));
        }
    }

    @Test
    public void registerFromLoginWithPickedImages() throws Exception {
        // Writes three small files whose contents, image 0 to image 2, later identify which ones
        // the server received.
        File dir = Files.createTempDirectory("gallery").toFile();
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            File f = new File(dir, "img" + i + ".png");
            Files.write(f.toPath(), ("image " + i).getBytes());
            paths[i] = f.getPath();
        }
        Gallery.paths = paths;
        // Registers Gallery under MediaStore's authority, so the app's gallery query reads these
        // paths.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        // a client record read earlier in this process, without notes or images, fills the form
        // and leaves its id to no new registration
        Activity earlier = Robolectric.buildActivity(registerActivity.class).setup().get();
        HashMap<String, String> record = new HashMap<>();
        String[] fields = {"client_id", "7", "email", "sara", "client_pass", "", "name", "سارة محمد علي",
                "name_f", "مكتبة الأمل", "tel", "733222111"};
        // fields holds a key then its value, so stepping by two builds the record.
        for (int i = 0; i < fields.length; i += 2) {
            record.put(fields[i], fields[i + 1]);
        }
        registerActivity.fillFrm(earlier, record);
        // Checks that the form took the record before the registration screen reached from login
        // is used.
        assertEquals("مكتبة الأمل", text(earlier, R.id.name_f));

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register link on the login screen starts registerActivity, which follow returns.
        login.findViewById(R.id.lblgotoregister).performClick();
        Activity reg = Start.follow(login);
        assertTrue(reg instanceof registerActivity);
        type(reg, R.id.email, "nour");
        type(reg, R.id.pass, "4321");
        type(reg, R.id.name_u, "نور سالم");
        type(reg, R.id.name_f, "محل نور");
        type(reg, R.id.tel, "770555666");
        ((CheckBox) reg.findViewById(R.id.chboxagreeterms)).setChecked(true);

        // the gallery screen: tap images 0, 1, 2, then 1 again (unchecked), then done
        reg.findViewById(R.id.btnselectimages).performClick();
        // The select-images button starts the gallery Activity; its Intent is used both to build
        // custom_gallery and to hand the result back.
        Intent pick = shadowOf(app).getNextStartedActivity();
        custom_gallery gallery = Robolectric.buildActivity(custom_gallery.class, pick).setup().get();
        // The content view's root holds the grid as child 0 and the done control as child 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());
        for (int position : new int[]{0, 1, 2, 1}) {
            // Each tap toggles a selection: 0, 1, 2 and then 1 again leave 0 and 2 selected.
            grid.performItemClick(null, position, position);
        }
        root.getChildAt(1).performClick();
        assertTrue(gallery.isFinishing());
        // Delivers the gallery's result code and Intent to the register screen as the system
        // would.
        shadowOf(reg).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // The two picked images, 0 and 2, are shown on the register screen.
        assertEquals(2, ((GridView) reg.findViewById(R.id.grddisplayimgs)).getAdapter().getCount());

        reg.findViewById(R.id.btnreg).performClick();
        Start.settle();
        // Success shows this message, and the button's label returns to its idle text.
        assertEquals("تم التسجيل بنجاح، يمكنك الدخول الآن باسم الدخول وكلمة المرور", text(reg, R.id.lblresultRegister));
        assertEquals("تسجيل", text(reg, R.id.btnreg));
        synchronized (server) {
            JSONObject nour = server.clientByLogin("nour");
            assertEquals("4321", nour.getString("password"));
            assertEquals("نور سالم", nour.getString("name"));
            assertEquals("محل نور", nour.getString("name_f"));
            assertEquals("770555666", nour.getString("tel"));
            // path_img joins the stored file names with @; the two entries lead through
            // server.files to the uploads, in the order image 0 then image 2.
            String[] stored = nour.getString("path_img").split("@");
            assertEquals(2, stored.length);
            assertEquals("image 0", new String(Files.readAllBytes(server.files.get(stored[0]).toPath())));
            assertEquals("image 2", new String(Files.readAllBytes(server.files.get(stored[1]).toPath())));
        }
        // The new account can log in at once.
        assertTrue(Start.login("nour", "4321") instanceof MainActivity);
        assertEquals("نور سالم", shared().getString("client_name", ""));
    }

    @Test
    public void placeTapStoresCustomer() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.gotoplaces).performClick();
        Activity places = Start.follow(login);
        assertTrue(places instanceof PlaceActivity);
        LinearLayout list = places.findViewById(R.id.linplaces);
        // The seeded server has one place, and its row shows the name, a slash, then the address.
        assertEquals(1, list.getChildCount());
        assertEquals("مركز الوفاء للاتصالات / صنعاء - شارع الزبيري", ((TextView) list.getChildAt(0)).getText().toString());
        // A tap stores the place as the customer in name_shared, finishes the screen and starts
        // MainActivity.
        list.getChildAt(0).performClick();
        assertEquals("48", shared().getString("customer_id", ""));
        assertEquals("مركز الوفاء للاتصالات", shared().getString("customer_name", ""));
        assertEquals("01234567", shared().getString("customer_tel", ""));
        // customer_txt joins the name, address, English name and phone with spaces.
        assertEquals("مركز الوفاء للاتصالات صنعاء - شارع الزبيري Alwafa Telecom Center 01234567",
                shared().getString("customer_txt", ""));
        assertTrue(places.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutInfoAndBankShowStoredCustomer() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Picks the place first, since the about screen shows the stored customer.
        login.findViewById(R.id.gotoplaces).performClick();
        LinearLayout list = Start.follow(login).findViewById(R.id.linplaces);
        list.getChildAt(0).performClick();
        // Follows the MainActivity the place tap started, so that the next follow returns the
        // about screen.
        Start.follow(login);

        login.findViewById(R.id.gotoabout).performClick();
        Activity about = Start.follow(login);
        assertTrue(about instanceof AbountActivity);
        assertEquals("مركز الوفاء للاتصالات", text(about, R.id.nameabout));
        assertEquals("Alwafa Telecom Center", text(about, R.id.enameabout));
        assertEquals("01234567", text(about, R.id.telabout));
        assertEquals("صنعاء - شارع الزبيري", text(about, R.id.addressabout));
        assertEquals("خدمات الاتصالات والتحويلات على مدار الساعة", text(about, R.id.noteabout));
        assertEquals("1- يلتزم الوكيل بصحة البيانات المدخلة.\n2- لا تسترجع المبالغ بعد تنفيذ العملية.\n3- يتحمل الوكيل مسؤولية الصور المرفوعة.", text(about, R.id.txtdescription));
        // The app's version code is shown as 1.
        assertEquals("اصدار التطبيق: 1", text(about, R.id.lblvcabout));
        about.findViewById(R.id.lblgotositeabout).performClick();
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site link opens Generic.baseUrl through a view Intent.
        assertEquals(Uri.parse(Generic.baseUrl), site.getData());

        // Logs in so that the drawer's info, bank and about items can be tried from the main
        // screen.
        Activity main = Start.login("ali", "1234");
        Activity info = drawer(main, R.id.nav_info);
        assertTrue(info instanceof InfoActivity);
        assertEquals("نقدم خدمات الشرائح والرصيد والباقات وسداد الفواتير والحوالات لوكلائنا في جميع المحافظات.", text(info, R.id.infobank));
        Activity bank = drawer(main, R.id.nav_manage);
        assertTrue(bank instanceof InfoBank);
        assertEquals("بنك التضامن: 1002003004\nبنك الكريمي: 7788990011", text(bank, R.id.infobank));
        assertTrue(drawer(main, R.id.nav_about) instanceof AbountActivity);
    }

    @Test
    public void profileLoadsUpdatesAndChangesPassword() throws Exception {
        // sara is client 7; her profile, notes included, is loaded from the server.
        Activity main = Start.login("sara", "5678");
        Activity profile = drawer(main, R.id.nav_profile);
        assertTrue(profile instanceof EditProfile);
        assertEquals("sara", text(profile, R.id.email));
        assertEquals("سارة محمد علي", text(profile, R.id.name_u));
        assertEquals("مكتبة الأمل", text(profile, R.id.name_f));
        assertEquals("733222111", text(profile, R.id.tel));
        assertEquals("وكيل منذ 2023", text(profile, R.id.txt_notes));

        type(profile, R.id.name_f, "مكتبة الأمل الجديدة");
        type(profile, R.id.tel, "733999888");
        // The update must keep the password as it was; only name_f and tel change on the server.
        profile.findViewById(R.id.btnreg).performClick();
        Start.settle();
        assertEquals("تم تحديث البيانات بنجاح", text(profile, R.id.lblresultRegister));
        assertEquals("تحديث", text(profile, R.id.btnreg));
        synchronized (server) {
            assertEquals("مكتبة الأمل الجديدة", server.client(7).getString("name_f"));
            assertEquals("733999888", server.client(7).getString("tel"));
            assertEquals("5678", server.client(7).getString("password"));
        }

        type(profile, R.id.currentpass, "5678");
        type(profile, R.id.pass, "9999");
        type(profile, R.id.confirmpass, "9999");
        // The current password must match, and the new one must be typed twice, before the server
        // takes 9999.
        profile.findViewById(R.id.btnupdatepass).performClick();
        Start.settle();
        assertEquals("تم تغيير كلمة المرور بنجاح", text(profile, R.id.lblupdatepass));

        // Logging out from the drawer returns to the login screen, where the old password is now
        // refused.
        Activity login = drawer(main, R.id.nav_exit);
        type(login, R.id.clientlogin, "sara");
        type(login, R.id.clientpass, "5678");
        login.findViewById(R.id.btnlogin).performClick();
        Start.settle();
        assertEquals("اسم الدخول او كلمة المرور غير صحيحة", text(login, R.id.lblresultlogin));
        type(login, R.id.clientpass, "9999");
        login.findViewById(R.id.btnlogin).performClick();
        // The new password opens the main screen and stores client 7 again.
        assertTrue(Start.follow(login) instanceof MainActivity);
        assertEquals("7", shared().getString("client_id", ""));
    }

    @Test
    public void verifyShowsAndCopiesDeviceNumber() throws Exception {
        Activity verify = drawer(Start.login("ali", "1234"), R.id.nav_verify);
        assertTrue(verify instanceof NumberDevice);
        // The device number shown is the id the host sets.
        assertEquals("356938035643809", text(verify, R.id.txtdevicenumber));
        // getString falls back to "?" when no customer phone is stored.
        assertTrue(text(verify, R.id.txttosend).endsWith(shared().getString("customer_tel", "?")));
        ViewGroup box = (ViewGroup) ((ViewGroup) verify.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) box.getChildAt(0)).getChildAt(2).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("356938035643809", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateShowsVersionAndLinks() throws Exception {
        Activity update = drawer(Start.login("ali", "1234"), R.id.nav_update);
        assertTrue(update instanceof UpdateActivity);
        assertEquals("اصدار التطبيق: 1", text(update, R.id.versioncodetext));
        update.findViewById(R.id.txtgotoappstore).performClick();
        // The store link uses the market scheme with the app's package name.
        assertEquals(Uri.parse("market://details?id=velvetor.yemoney"), shadowOf(app).getNextStartedActivity().getData());
        update.findViewById(R.id.txtgotosite).performClick();
        assertEquals(Uri.parse(Generic.baseUrl), shadowOf(app).getNextStartedActivity().getData());
    }

    /** Taps the scan button; the host's scanner hands back code (or a cancel when code is null). */
    private static void scan(Activity web, String code) throws Exception {
        // The scan button is the content root's second child.
        ViewGroup box = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        box.getChildAt(1).performClick();
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // A null code comes back as RESULT_CANCELED with an empty Intent; any other code comes
        // back with RESULT_OK under Intents.Scan.RESULT.
        shadowOf(web).receiveResult(scan, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? new Intent() : new Intent().putExtra(Intents.Scan.RESULT, code));
        Start.settle();
    }

    @Test
    public void webSignInByScannedCode() throws Exception {
        // omar is client 9, and the web session is expected to carry that id.
        Activity web = drawer(Start.login("omar", "0000"), R.id.nav_web);
        assertTrue(web instanceof WebAccessActivity);
        // The scanned code is sent to the server, which records one web session for it.
        scan(web, "WEB-7731");
        assertEquals("تم السماح بالدخول الى حسابك من المتصفح", text(web, R.id.txtresult));
        synchronized (server) {
            assertEquals(1, server.webSessions.size());
            assertEquals("WEB-7731", server.webSessions.get(0).getString("code"));
            assertEquals(9, server.webSessions.get(0).getInt("client_id"));
        }
    }

    @Test
    public void logoutFromDrawer() throws Exception {
        Activity front = drawer(Start.login("ali", "1234"), R.id.nav_exit);
        assertTrue(front instanceof LoginActivity);
        // The toast text ends with a space, and the test matches it exactly.
        assertEquals("تم تسجيل الخروج ", ShadowToast.getTextOfLatestToast());
        // Logout empties client_id and session in name_shared.
        assertEquals("", shared().getString("client_id", ""));
        assertEquals("", shared().getString("session", ""));
        synchronized (server) {
            // The last call the server saw is the logout, which clears its session for client 5.
            assertEquals("logout", server.calls.get(server.calls.size() - 1));
            assertEquals("", server.client(5).getString("session"));
        }
    }

    @Test
    public void loginAndRegisterRefuseBadInput() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the login name is typed, so the password alert comes next.
        type(login, R.id.clientlogin, "ali");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة كلمة المرور", alert());
        // A wrong password reaches the server and is refused there.
        type(login, R.id.clientpass, "9999");
        login.findViewById(R.id.btnlogin).performClick();
        Start.settle();
        assertEquals("اسم الدخول او كلمة المرور غير صحيحة", text(login, R.id.lblresultlogin));
        // The button is enabled again after the refusal, and nothing is stored or started.
        assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
        assertEquals("", shared().getString("client_id", ""));
        assertNull(shadowOf(app).getNextStartedActivity());

        login.findViewById(R.id.lblgotoregister).performClick();
        Activity reg = Start.follow(login);
        // fields, alerts and values line up by index: each click with the next field empty shows
        // that field's alert before the field is filled, so the checks must run in this order.
        int[] fields = {R.id.email, R.id.pass, R.id.name_u, R.id.name_f, R.id.tel};
        String[] alerts = {"من فضلك اكتب اسم الدخول", "من فضلك اكتب كلمة المرور", "من فضلك اكتب الاسم الثلاثي للعميل",
                "من فضلك اكتب اسم المحل", "من فضلك اكتب رقم التلفون"};
        String[] values = {"ali", "1", "اسم", "محل", "770111222"};
        for (int i = 0; i < fields.length; i++) {
            reg.findViewById(R.id.btnreg).performClick();
            assertEquals(alerts[i], alert());
            type(reg, fields[i], values[i]);
        }
        // With every field filled, the unchecked terms box is the last check.
        reg.findViewById(R.id.btnreg).performClick();
        assertEquals("من فضلك يجب الموافقة على الشروط والتعليمات لاستخدام النظام", alert());
        Start.settle();
        synchronized (server) {
            // None of the refusals above reached the server.
            assertFalse(server.calls.contains("register.php"));
        }
        ((CheckBox) reg.findViewById(R.id.chboxagreeterms)).setChecked(true);
        // ali is already taken, so the server refuses the registration.
        reg.findViewById(R.id.btnreg).performClick();
        Start.settle();
        assertEquals("اسم الدخول مستخدم من قبل، اختر اسماً آخر", text(reg, R.id.lblresultRegister));
        synchronized (server) {
            assertEquals("علي أحمد صالح", server.client(5).getString("name"));
            // Client 5 is unchanged and the three seeded clients remain, so no record was added.
            assertEquals(3, server.clients.size());
        }
    }

    @Test
    public void profileAndWebSignInRefuseBadInput() throws Exception {
        Activity main = Start.login("sara", "5678");
        Activity profile = drawer(main, R.id.nav_profile);
        // Emptying the name stops the update with the name alert before any request.
        type(profile, R.id.name_u, "");
        profile.findViewById(R.id.btnreg).performClick();
        assertEquals("من فضلك اكتب الاسم الثلاثي للعميل", alert());
        type(profile, R.id.pass, "1111");
        type(profile, R.id.confirmpass, "2222");
        // The current-password check comes before the check that the new passwords match.
        profile.findViewById(R.id.btnupdatepass).performClick();
        assertEquals("من فضلك اكتب كلمة المرور الحالية", alert());
        type(profile, R.id.currentpass, "5678");
        profile.findViewById(R.id.btnupdatepass).performClick();
        assertEquals("تأكيد كلمة المرور الجديدة غير متطابقة!", alert());
        // Now the new passwords match but the current one is wrong, so the request reaches the
        // server and is refused.
        type(profile, R.id.currentpass, "0000");
        type(profile, R.id.confirmpass, "1111");
        profile.findViewById(R.id.btnupdatepass).performClick();
        Start.settle();
        assertEquals("كلمة المرور الحالية غير صحيحة", text(profile, R.id.lblupdatepass));
        synchronized (server) {
            // Nothing changed on the server.
            assertEquals("5678", server.client(7).getString("password"));
            assertEquals("سارة محمد علي", server.client(7).getString("name"));
            assertFalse(server.calls.contains("register.php"));
        }

        Activity web = drawer(main, R.id.nav_web);
        // A cancelled scan leaves the result empty and sends nothing.
        scan(web, null);
        assertEquals("", text(web, R.id.txtresult));
        scan(web, "WEB-1");
        // Sending the same code a second time is refused as already used.
        scan(web, "WEB-1");
        assertEquals("تم استخدام هذا الرمز من قبل", text(web, R.id.txtresult));
        synchronized (server) {
            assertEquals(1, server.webSessions.size());
            // Only the two scans that carried a code reached registerWebApp, and just one session
            // was stored.
            assertEquals(2, server.calls.stream().filter("registerWebApp"::equals).count());
        }
    }
}
