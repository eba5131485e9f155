/*
 * Turns each incoming push message into a local notification, taking title and message from the
 * data payload, an id from Generic.generateNumber(4) and the "notes" tag; any exception is
 * swallowed.
 */
package velvetor.yemoney;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import velvetor.yemoney.mClassess.Generic;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            String id = Generic.generateNumber(4);
            Generic.showNotification(this,id,(remoteMessage.getData()).get("title"),(remoteMessage.getData()).get("message"),"","notes");
        }catch (Exception ex){ }
    }
}
