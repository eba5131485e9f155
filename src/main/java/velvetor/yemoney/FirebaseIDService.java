package velvetor.yemoney;

import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;

import java.util.HashMap;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseIDService";

    /**
     * Called if InstanceID token is updated. This is also called when the
     * InstanceID token is initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The token is stored locally before being sent. Any exception from either step is
        // swallowed so the refresh callback never throws.
        try {
        Generic.setDta(this, refreshedToken);
        sendRegistrationToServer(refreshedToken);
        } catch (Exception E) {

        }

    }

    /**
     * Sends the device token to the app's server.
     *
     * @param token
     *            The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Only the token is sent; no client id or API key is added.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("deviceToken", token);
        String[] params = Generic.paramsPost("android/regDeviceAndroid",
                "POST");
        getData get = new getData(this, map, null, null, "regdeviceandroid");
        // From SDK 11 the serial executor is named explicitly; older versions use plain execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            get.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        else
            get.execute(params);

    }
}
