package velvetor.yemoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import velvetor.yemoney.mClassess.Generic;

/**
 * The start: plays the host's part and no more. It starts the stand-in server, grants the
 * permissions that MainActivity checks, gives the device an id, launches MainActivity, brings
 * forward each activity that the app starts, then draws the front window to target/start.png and
 * prints the texts on it. Run it with
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String[] PERMISSIONS = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET,
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.READ_CONTACTS};

    /** Starts the server and plays the host's part; returns the server. */
    static StubServer host() throws Exception {
        StubServer server = StubServer.start(0);
        Generic.baseUrl = "http://127.0.0.1:" + server.port() + "/";
        Generic.phoneNameUrl = Generic.baseUrl + "ajax.php?n=";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        return server;
    }

    /** Lets the requests in flight finish and their replies run on the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Brings forward each activity that the app has started since the last call. */
    static Activity follow(Activity front) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; settle()) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            front = Robolectric.buildActivity(type, next).setup().get();
        }
        return front;
    }

    /** Logs in through LoginActivity as a user would, and returns the screen the app brings forward. */
    static Activity login(String user, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.clientlogin)).setText(user);
        ((TextView) login.findViewById(R.id.clientpass)).setText(password);
        login.findViewById(R.id.btnlogin).performClick();
        return follow(login);
    }

    /** A content provider of the host's (contacts, media): a test answers query, the rest does nothing. */
    public abstract static class HostProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void start() throws Exception {
        StubServer server = host();
        try {
            Activity front = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
            View root = front.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Front screen: " + front.getClass().getSimpleName() + ", drawn to target/start.png");
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
