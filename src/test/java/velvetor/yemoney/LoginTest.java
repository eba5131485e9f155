package velvetor.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startLoggedOutBringsLoginAndEmptyLoginAlerts() throws Exception {
        Activity front = Start.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(front instanceof LoginActivity);
        front.findViewById(R.id.btnlogin).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("من فضلك قم بكتابة اسم الدخول",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
