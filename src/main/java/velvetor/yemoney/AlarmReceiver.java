/*
 * Polls the server from a broadcast and turns the replies into system notifications: one per
 * finished operation, one per message thread, and one summary for new notes. Tapping a
 * notification opens the chat, detail or notes screen with the item id as an extra. Finished
 * operations are also marked done in the local SQLite store. The three requests run at the same
 * time, so replies can arrive in any order, and the static fields they fill hold only the latest
 * reply. existAlarm lets callers look for a pending broadcast to this receiver.
 */
package velvetor.yemoney;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.MySQLiteHelper;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For a logged-in customer with network, fires three server checks: finished operations, messages
 * and notes. Results are parsed into static fields by setResult, setResultMsg and setResultNotes,
 * which then show their notifications; proccessFinish does nothing.
 */
public class AlarmReceiver extends BroadcastReceiver implements intefraceAsync
{

    /**
     * These are static so the static callbacks can reach them; every reply overwrites them. res is
     * written by both setResult and setResultNotes.
     */
    public static String success = "";
    public static String error = "";
    public static String res;

    public static String resmsg = "";
    public static String successmsg = "";
    public static String errormsg = "";

    public static String successnotes = "";
    public static String errornotes = "";

    /**
     * Each list is replaced only when a reply parses and carries the matching type; otherwise the
     * previous list stays.
     */
    public static ArrayList<HashMap<String, String>> mlist;
    public static ArrayList<HashMap<String, String>> mlistmsg;
    public static ArrayList<HashMap<String, String>> mlistnotes;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Nothing is sent unless the user is a customer, the network is up and the user is logged
        // in, all checked through Generic with the receiver's context.
        if(Generic.isCustomer(context)){

            if(Generic.isNetworkAvailable(context) && Generic.isLogin(context)){
                // the replies are reported by setResult, setResultMsg and setResultNotes when they arrive
                // check for finished operations

                checkNotifications(context);

                // check for any messages
                checknotesMsgs(context);

                // check for any notifications
                checkNotifyNotes(context);
            }

        }

    }
    public static void setResultMsg(Context context,String result,String type)
    {
        // for messages
        resmsg = result;
        try {
            // The reply needs "success" and "error" keys. For "notemsg" it also needs a "data"
            // array whose items have operation_name, msg_post_id and nummsgs. Any missing key
            // throws and sets the read-error message.
            JSONObject jb = new JSONObject(result);
            String getsuccess = jb.getString("success");
            String geterror = jb.getString("error");
            successmsg = getsuccess;
            errormsg = geterror;
            // The message list is rebuilt only when success is nonempty and error is empty.
            if(!successmsg.equals("") && errormsg.equals("")){

                if(type.equals("notemsg")){
                    JSONArray jbd = jb.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int ii = 0; ii < jbd.length(); ii++) {
                        JSONObject jo = jbd.getJSONObject(ii);
                        HashMap<String, String> map = new HashMap<>();
                        String operation_name = jo.getString("operation_name").toString();
                        String id = jo.getString("msg_post_id").toString();
                        String nummsgs = jo.getString("nummsgs").toString();
                        map.put("operation_name", operation_name);
                        map.put("id", id);
                        map.put("nummsgs", nummsgs);
                        list.add(map);
                    }
                    mlistmsg = list;
                }
            }

        }
        catch (Exception s){
            errormsg = "خطأ اثناء قراءة البيانات";
        }
        if(errormsg.equals("")){
            if(!successmsg.equals("")){
                // Each message thread gets its own notification carrying its post id and its
                // count, so the text reports the unread count for that thread.
                if(mlistmsg.size() > 0){
                    for (int i = 0; i< mlistmsg.size(); i++)
                    {
                        HashMap<String, String> map = mlistmsg.get(i);
                        String name = map.get("operation_name");
                        String id = map.get("id");
                        String nummsgs = map.get("nummsgs");
                        // Passing nummsgs makes showNotification offset the notification id by the
                        // count.
                        showNotification(context,id,name,"لديك رسائل "+nummsgs+" ",nummsgs,"msg");
                    }
                }
            }
        }
    }
    public static void setResult(Context context,String result,String type)
    {
        // for operations
        res = result;
        try {
            JSONObject jb = new JSONObject(result);
            String getsuccess = jb.getString("success");
            String geterror = jb.getString("error");
            success = getsuccess;
            error = geterror;
            // Here the data array is read whenever the type matches, even if error is nonempty;
            // that differs from setResultMsg.
            if(type.equals("notisops")){
                JSONArray jbd = jb.getJSONArray("data");
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                for (int i = 0; i < jbd.length(); i++) {
                    JSONObject jo = jbd.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    String operation_name = jo.getString("operation_name").toString();
                    String id = jo.getString("opitem_id").toString();
                    map.put("operation_name", operation_name);
                    map.put("id", id);
                    list.add(map);
                }
                mlist = list;
            }
        }
        catch (Exception s){
            error = "خطأ اثناء قراءة البيانات";
        }
        if(error.equals("")){
            if(!success.equals("")){
                // Every entry needs an integer id, because both showNotification and setOpItemDone
                // parse it with Integer.parseInt.
                if(mlist.size() > 0){
                    for (int i = 0; i< mlist.size(); i++)
                    {
                        HashMap<String, String> map = mlist.get(i);
                        String name = map.get("operation_name");
                        String id = map.get("id");
                        showNotification(context,id,name,"تم تجهيز العملية! انقر لمشاهدة التفاصيل","","op");
                        // The item is marked done in the local database after its notification is
                        // posted, with a new helper created for each item.
                        new MySQLiteHelper(context).setOpItemDone(Integer.parseInt(id));
                    }
                }
            }
        }
    }

    @Override
    public void proccessFinish(String result, String type) {

    }

    public static void setResultNotes(Context context,String result, String type)
    {
        // for notifications
        res = result;
        try {
            JSONObject jb = new JSONObject(result);
            String getsuccess = jb.getString("success");
            String geterror = jb.getString("error");
            successnotes = getsuccess;
            errornotes = geterror;
            if(type.equals("checknotify")){
                JSONArray jr = jb.getJSONArray("data");
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                for (int idata = 0; idata < jr.length(); idata++) {
                    JSONObject jodata = jr.getJSONObject(idata);
                    HashMap<String, String> map = new HashMap<>();
                    // Every key of each data object is copied as a string, so the maps hold
                    // whatever fields the server sends; a key whose value cannot be read is
                    // skipped.
                    Iterator<String> iter = jodata.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            Object value = jodata.get(key);
                            map.put(key,value.toString());
                        } catch (JSONException e) {
                        }
                    }
                    list.add(map);
                }
                mlistnotes = list;
            }
        }
        catch (Exception s){
            errornotes = "خطأ اثناء قراءة البيانات";
        }
        if(errornotes.equals("")){
            if(!successnotes.equals("")){
                if(mlistnotes.size() > 0){
                    // show a single notification for all new notes

                    for (int i = 0; i< 1; i++)
                    {
                        // Only the first entry supplies the id and the text, while the title
                        // carries the total count. For example, three new notes give one
                        // notification built from the first note's fields, titled with 3.
                        HashMap<String, String> map = mlistnotes.get(i);
                        String text = map.get("notes_text");
                        String id = map.get("notes_id");  // id of the notification
                        showNotification(context,id,"لديك  "+mlistnotes.size()+" اشعار جديد ",text,"","notes");
                    }
                }
            }
        }
    }

    public static void showNotification(Context context,String id,String title,String txt,String nummsgs,String type)
    {
        Intent intent = new Intent();

        // The type picks the screen opened on tap: chat for "msg", detail for "op", the notes list
        // for "notes".
        if(type.equals("msg")){
            intent.setClass(context, ChatActivity.class);
        }
        if(type.equals("op")){
            intent.setClass(context, DetailActivity.class);
        }
        if(type.equals("notes")){
            intent.setClass(context, NotesActivity.class);
        }

        // All three screens receive the same two extras: the item id under opitem_id and the
        // notification title under operation_name.
        intent.putExtra("opitem_id",id);
        intent.putExtra("operation_name",title);
        // The request code is the item's id, so each item's notification gets its own PendingIntent
        // and keeps its own extras, even when several are built in the same millisecond.
        PendingIntent pi = PendingIntent.getActivity(context,Integer.parseInt(id),intent, 0);
        // The sound is addressed as an app resource URI built from the package name and the raw
        // resource id.
        Uri sound = Uri.parse("android.resource://" +context.getPackageName() + "/" + R.raw.sound);

        // The later setTicker call replaces the empty ticker, and setAutoCancel removes the
        // notification when it is tapped.
        Notification notification = new NotificationCompat.Builder(context)
                .setTicker("")
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.logo))
                .setContentTitle(title)
                .setContentText(txt)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setSound(sound)
                .setTicker(txt)
                .build();

        int idset;
        // Message notifications use id plus count as the notification id. Id 12 with 3 messages
        // posts as 15, and a later count of 4 posts as 16 instead of replacing it. Other types use
        // the bare id, so a repeat of the same item replaces its notification.
        if(!nummsgs.equals("")) {
            idset = Integer.parseInt(id) + Integer.parseInt(nummsgs);
        }
        else{
            idset = Integer.parseInt(id);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(idset, notification);

    }

    public PendingIntent existAlarm(int id,Context context)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(Intent.ACTION_VIEW);

        // With FLAG_NO_CREATE nothing is created. The call returns the existing broadcast
        // PendingIntent for this request code and ACTION_VIEW intent, or null when none matches.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
    }

    public void checkNotifications(Context context){

        // Each check sends the client id from the stored client info plus the API key. The tag
        // passed to getData names the reply type that the matching setResult method expects.
        HashMap<String, String> map = new HashMap<>();
        map.put("client_id",Generic.getInfoClient(context).get("client_id"));
        map.put("key", Generic.keyApi);

        final String[] params = Generic.paramsPost("android/checkNotifications", "POST");
        // No delegate is assigned on these tasks, and the thread pool lets the three checks run at
        // once on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getData(context, map, null, null, "notisops").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            new getData(context, map, null, null, "notisops").execute(params);
        }


    }

    public void checkNotifyNotes(Context context){

        HashMap<String, String> map = new HashMap<>();
        map.put("client_id",Generic.getInfoClient(context).get("client_id"));
        map.put("key", Generic.keyApi);

        // Tagged "checknotify", the type setResultNotes parses into the notes list.
        final String[] params = Generic.paramsPost("android/notifyNotes", "POST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getData(context, map, null, null, "checknotify").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            new getData(context, map, null, null, "checknotify").execute(params);
        }


    }

    public void checknotesMsgs(Context context){

        HashMap<String, String> map = new HashMap<>();
        map.put("client_id",Generic.getInfoClient(context).get("client_id"));
        map.put("key", Generic.keyApi);

        // Tagged "notemsg", the type setResultMsg parses into the message list.
        final String[] params = Generic.paramsPost("android/notemsg", "POST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getData(context, map, null, null, "notemsg").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            new getData(context, map, null, null, "notemsg").execute(params);
        }


    }

}
