/*
 * Runs one background request for an Android screen and sends the result back to that screen's
 * widgets or callback. Before the call, onPreExecute shows loaders and locks buttons.
 * doInBackground then either reads a plain URL or builds an encrypted multipart POST, signing it
 * with a time-based token. onPostExecute decrypts the reply and routes on two things: the type
 * string and the runtime class of the Context. Routed replies go to a delegate callback, to static
 * fields and methods of other activities, to local SQLite, or to SharedPreferences.
 */
package velvetor.yemoney.mClassess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import velvetor.yemoney.AlarmReceiver;
import velvetor.yemoney.ChatActivity;
import velvetor.yemoney.DetailActivity;
import velvetor.yemoney.EditProfile;
import velvetor.yemoney.LoginActivity;
import velvetor.yemoney.MainActivity;
import velvetor.yemoney.OperationActivity;
import velvetor.yemoney.OpsActivity;
import velvetor.yemoney.registerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first execute argument is the server method name and the second is the query kind. The
 * String result returned by doInBackground is handed to onPostExecute as the raw response.
 */
public class getData extends AsyncTask<String, String, String> {
    private ProgressDialog progress;
    private String result = "";
    /**
     * Holds the raw response text. It stays empty when there is no network or when the multipart
     * request throws before it is assigned.
     */
    private String data = "";
    /**
     * An empty string means no failure so far. Both background and UI-thread steps write into it,
     * and the block near the end of onPostExecute reads it.
     */
    private String error = "";
    private String success = "";
    private File[] files = null;
    public MySQLiteHelper mysqlite;
    private Button btnevent = null;
    /**
     * The simple name of this object's class decides most routing. A plain application context
     * would match none of the screen checks.
     */
    private Context context;
    /**
     * Holds the caller's parameters, which doInBackground fills in further. A "baseUrl" key
     * switches the whole task to a plain unencrypted read.
     */
    private HashMap<String, String> paramsPost;
    /**
     * Selects the branch taken in every lifecycle step. Compared values include "load", "login",
     * "deleteitem" and "sendmsg".
     */
    private String type = "";
    /**
     * Holds params[1]. The JSON handling in onPostExecute runs only when this equals "POST".
     */
    private String typeQuery;
    /**
     * Must be assigned before execute for every screen or type that onPostExecute forwards to
     * proccessFinish. Those calls dereference it directly.
     */
    public intefraceAsync delegate = null;
    /**
     * Copied from the "position_del" parameter during a "deleteitem" request. It later tells
     * MainActivity or OpsActivity which row to drop.
     */
    public String positionItem = "";
    /**
     * Set to "nointernet" only when no network is found. This is how onPostExecute tells that case
     * apart from other errors.
     */
    public String typeError = "";
    public MCrypt crypt;

    /**
     * Keeps the caller's map itself, not a copy, so the fields added in doInBackground also appear
     * in the caller's map. btnevent and files may be null.
     */
    public getData(Context mContext, HashMap<String, String> paramsUrl, File[] files, Button btnevent, String type) {
        context = mContext;
        paramsPost = paramsUrl;
        this.files = files;
        this.btnevent = btnevent;
        this.type = type;
        mysqlite = new MySQLiteHelper(context);
        crypt = new MCrypt();
    }

    /**
     * Returns the in-progress label at index 0 and the idle label at index 1. Later checks
     * overwrite earlier ones. For example, type "updatepass" on LoginActivity ends up with the
     * updatepass pair. Entries stay null when neither the class nor the type matches.
     */
    private String[] getTextEvent() {
        String[] txt = new String[2];
        if (context.getClass().getSimpleName().equals("registerActivity")
                || context.getClass().getSimpleName().equals("EditProfile")) {
            if (Generic.isLogin(context)) {
                txt[0] = "جاري التحديث... ";
                txt[1] = "تحديث";
            } else {
                txt[0] = "جاري التسجيل... ";
                txt[1] = "تسجيل";
            }
        }
        if (context.getClass().getSimpleName().equals("LoginActivity")) {
            txt[0] = "جاري الدخول...";
            txt[1] = "دخول";
        }
        // Type checks come after the class checks, so a matching type wins over the screen-based
        // labels.
        if (type.equals("addeditop")) {
            txt[0] = "جاري التقديم";
            txt[1] = "تقديم";
        }
        if (type.equals("updatepass")) {
            txt[0] = "جاري التحديث";
            txt[1] = "تحديث";
        }
        return txt;
    }

    private String getClassName() {
        return context.getClass().getSimpleName();
    }

    /**
     * startChanges disables the button and shows the busy label. endChanges re-enables it with the
     * idle label. Both do nothing without a button.
     */
    private void startChanges() {
        if (btnevent != null) {
            btnevent.setEnabled(false);
            btnevent.setText(getTextEvent()[0]);
        }
    }

    private void endChanges() {
        if (btnevent != null) {
            btnevent.setEnabled(true);
            btnevent.setText(getTextEvent()[1]);
        }
    }

    /**
     * Runs on the UI thread before doInBackground. Every widget it shows or disables must be reset
     * by onPostExecute for the same type.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // These static OperationActivity widgets are touched whenever the type matches, whichever
        // screen owns the context.
        if (type.equals("addeditop") || type.equals("getDataItem") ||
                type.equals("getoperations") || type.equals("getfieldsop")) {
            OperationActivity.loadergif.setVisibility(View.VISIBLE);
        }
        if (type.equals("getDataItem") || type.equals("getoperations") ||
                type.equals("getfieldsop"))
            OperationActivity.btnaddop.setVisibility(View.GONE);
        // The same five types call endChanges at the end of onPostExecute, so a button locked here
        // is unlocked there.
        if (type.equals("register") || type.equals("login") || type.equals("addeditop")
                || type.equals("updatepass") || type.equals("updateregister")) {
            startChanges();
        }
        // Clears any earlier error text before a fresh page or next-page load on MainActivity.
        if (getClassName().equals("MainActivity") && (type.equals("load")
                || type.equals("loadmore"))) {
            MainActivity.txtErrorMain.setVisibility(View.GONE);
            MainActivity.txtErrorMain.setText("");
        }
        if (getClassName().equals("MainActivity") && (type.equals("load"))) {
            MainActivity.txtrunback.setVisibility(View.VISIBLE);
        }
        if (getClassName().equals("MainActivity") && type.equals("loadmore")) {
            MainActivity.txtloadmore.setVisibility(View.VISIBLE);
        }
        if (type.equals("loaddetail")) {
            DetailActivity.txtrunbackDetail.setVisibility(View.VISIBLE);
        }
        // The chat types hide the old error and show a loader. "sendmsg" blocks the send image so
        // the same message cannot be sent twice while the request runs.
        if (type.equals("getmsgs")) {
            ChatActivity.loadergifchat.setVisibility(View.VISIBLE);
            ChatActivity.txterrorchat.setVisibility(View.GONE);
        }
        if (type.equals("getmoremsgs")) {
            ChatActivity.loadmorechat.setVisibility(View.VISIBLE);
            ChatActivity.txterrorchat.setVisibility(View.GONE);
        }
        if (type.equals("sendmsg")) {
            ChatActivity.imgsendchat.setClickable(false);
            ChatActivity.imgsendchat.setEnabled(false);
        }
    }

    /**
     * Derives the request token from the current millisecond string and the stored client token
     * and session. Digits are replaced in order: 1 becomes AA, then 6 becomes SS, then 4 becomes
     * LV. For example, "1460" becomes "AA460", then "AA4SS0", then "AALVSS0". The hash then covers
     * that text plus the token, the original mils and the session.
     */
    private String getToken(String mils) {
        String token = Generic.getInfoClient(context).get("token");
        String session = Generic.getInfoClient(context).get("session");
        String newSession = mils.replace("1", "AA").replace("6","SS").replace("4","LV");
        return Generic.md5(newSession + token + mils + session);
    }

    /**
     * Runs off the UI thread and returns data for onPostExecute. It touches no views. Failures are
     * recorded only in error and typeError.
     */
    @Override
    protected String doInBackground(String... params) {
        String fileofUrl = params[0];
        typeQuery = params[1];
        // With no network, no request is made. data stays empty, so onPostExecute skips decryption
        // and takes the nointernet paths.
        if (!Generic.isNetworkAvailable(context)) {
            error = "خطأ! يجب الاتصال بالانترنت";
            typeError = "nointernet";
        } else {
            try {
                // Lines are joined without separators. This branch sends no extra fields and no
                // encryption, so onPostExecute must not decrypt its reply.
                if (paramsPost.containsKey("baseUrl")) {
                    URL nurl = new URL(paramsPost.get("baseUrl"));
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(nurl.openStream()));
                    try {
                        String inputLine;
                        while ((inputLine = in.readLine()) != null)
                            this.data += inputLine;
                    } finally {
                        in.close();
                    }
                } else {
                    // Each encrypted request goes to the same App/action endpoint. The method name
                    // travels inside the encrypted text, not in the URL.
                    MultipartUtility multipart = new MultipartUtility(Generic.baseUrl + "App/action", "UTF-8");
                    // Fixed and per-client fields are written into the shared map, overwriting any
                    // caller values under the same keys.
                    paramsPost.put("customer_id", "48");
                    paramsPost.put("devicenumber", Generic.md5(Generic.getDeviceNumber(context)));
                    paramsPost.put("session", Generic.getInfoClient(context).get("session"));
                    paramsPost.put("client_id", Generic.getInfoClient(context).get("client_id"));
                    paramsPost.put("yemenmobile", "2");
                    paramsPost.put("key", Generic.keyApi);
                    paramsPost.put("dta", Generic.getDta(context));
                    paramsPost.put("app", "android");

                    // The same mils value feeds the token and is sent as "time", so the two always
                    // match in one request.
                    String mils = String.valueOf(System.currentTimeMillis());
                    String token = getToken(mils);
                    paramsPost.put("token", token);
                    paramsPost.put("time", mils);
                    if (paramsPost.size() > 0) {
                        // The payload is "method=<name>" followed by "&&&key=value" for each
                        // entry, in HashMap iteration order. For example, with the method "login"
                        // it starts as "method=login&&&key=...".
                        String text = "method=" + fileofUrl;
                        for (Map.Entry m : paramsPost.entrySet()) {
                            String key = (String) m.getKey();
                            String value = (String) m.getValue();
                            text += "&&&" + key + "=" + value;
                        }
                        // The whole payload is sent as a single encrypted form field named "text".
                        text = crypt.encrypt(text);
                        multipart.addFormField("text",text);
                        // The row position is captured here, in the background, so the UI-thread
                        // delete handlers can use it later.
                        if (type.equals("deleteitem")) {
                            if (paramsPost.containsKey("position_del")) {
                                this.positionItem = paramsPost.get("position_del");
                            }

                        }
                    }
                    // Each file is added as a separate "uploaded_file[]" part after the text
                    // field. A null or empty array adds nothing.
                    if (files != null) {
                        if (files.length > 0) {
                            for (int ifile = 0; ifile < files.length; ifile++) {
                                multipart.addFilePart("uploaded_file[]", files[ifile]);
                            }
                        }
                    }
                    String allresponse = "";
                    // Response lines are concatenated with no newline, matching the encrypted
                    // reply that onPostExecute decrypts as one string.
                    List<String> response = multipart.finish();
                    for (String line : response) {
                        allresponse += line;
                    }
                    this.data = allresponse;
                }
            } catch (Exception e) {
                this.error = "خطأ! اثناء محاولة الحصول على البيانات";
            }
        }
        return data;
    }

    /**
     * Runs on the UI thread with the string from doInBackground. The first few branches always
     * run. After that, only one of the screen-callback branches or the generic handler in the
     * final else runs.
     */
    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Empty responses, for example from the no-network path, are passed on undecrypted.
        if (!paramsPost.containsKey("baseUrl") && !response.isEmpty()) {
            response = crypt.decrypt(response);
        }
        if (type.equals("loaddetail")) {
            DetailActivity.txtrunbackDetail.setVisibility(View.GONE);
        }
        if (getClassName().equals("MainActivity") && (type.equals("load") || type.equals("loadmore"))) {
            MainActivity.txtrunback.setVisibility(View.GONE);
            MainActivity.txtloadmore.setVisibility(View.GONE);
        }
        // Background notification types hand the decrypted text to AlarmReceiver whatever the
        // screen is. They can also fall into the generic handling below.
        if (type.equals("notemsg")) {
            AlarmReceiver.setResultMsg(context, response, type);
        }
        if (type.equals("notisops")) {
            AlarmReceiver.setResult(context, response, type);
        }
        if (type.equals("getreport")) {
            this.delegate.proccessFinish(response, type);
        }
        if (type.equals("checknotify")) {
            AlarmReceiver.setResultNotes(context, response, type);
        }
        // Offline fallback for the main list. It reads locally stored operations past the current
        // cursor and shows them as a first page or as an appended page.
        if (typeError.equals("nointernet")) {
            if (type.equals("load") || type.equals("loadmore")) {
                String lid = MainActivity.lastid;
                // An empty cursor means the first page, so id 0 is passed to the local query.
                if (lid.equals("")) {
                    lid = "0";
                }
                ArrayList<HashMap<String, String>> list = this.mysqlite.getAllOps(Integer.parseInt(lid));
                // The cursor is still empty here, so an empty string picks loadItems (replace) and
                // any value picks loadMoreItems (append).
                if (MainActivity.lastid.equals("")) {
                    MainActivity.loadItems(this.context, list);
                } else {
                    MainActivity.loadMoreItems(this.context, list);
                }
                if (list.size() > 0) {
                    // every page comes newest first: the cursor is the lowest id, the last row
                    lid = list.get(list.size() - 1).get("opitem_id");
                    MainActivity.lastid = lid;
                }
            }
        }
        // The NotesActivity, PlaceActivity and ProductsActivity checks are separate statements,
        // not part of the else-if chain. PlaceActivity and ProductsActivity then also reach the
        // final else, and NotesActivity is kept out of JSON parsing only by the check inside it.
        if (getClassName().equals("NotesActivity")) {
            this.delegate.proccessFinish(response, type);
        }
        if (getClassName().equals("PlaceActivity") && !type.equals("logout")) {
            this.delegate.proccessFinish(response, type);
        }
        if (getClassName().equals("ProductsActivity")) {
            this.delegate.proccessFinish(response, type);
        }
        // The screens in this chain get the raw decrypted response through the delegate. The error
        // display, endChanges, loader hiding and OperationActivity callback in the final else are
        // then skipped.
        if (getClassName().equals("PaidActivity")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("WebAccessActivity")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("GroupsActivity")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("ServiceActivity")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("AdslActivity")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("TransferActivity")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("DailyActivity")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("OpsActivity") && !type.equals("deleteitem")) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("MainActivity") && (type.equals("getgroups"))) {
            this.delegate.proccessFinish(response, type);
        } else if (getClassName().equals("ContactsActivity")) {
            this.delegate.proccessFinish(response, type);
        } else {
            // Parsing is skipped once an error is already set. OperationActivity and NotesActivity
            // replies are never parsed here.
            if (error.equals("") && !getClassName().equals("OperationActivity")
                    && !getClassName().equals("NotesActivity")) {

                try {
                    // A reply counts as success only when "success" is non-empty and "error" is
                    // empty. Both keys must exist or getString throws, and the catch below turns
                    // that into the read error.
                    if ("POST".equals(typeQuery)) {
                        JSONObject jb = new JSONObject(response);
                        this.success = jb.getString("success");
                        error = jb.getString("error");
                        if (!success.equals("") && error.equals("")) {
                            if (type.equals("delmsg")) {
                                Toast.makeText(context, success + " ", Toast.LENGTH_LONG).show();
                                // The local message row is removed only after the server confirms.
                                // msg_id must be a numeric parameter.
                                this.mysqlite.deleteMsg(Integer.parseInt(this.paramsPost.get("msg_id").toString()));
                            }
                            if (type.equals("getopsmain")) {
                                this.delegate.proccessFinish(response, type);
                            }
                            if (type.equals("sendmsg")) {
                                this.delegate.proccessFinish(response, type);
                            }
                            if (type.equals("getmsgs") || type.equals("getmoremsgs") ||
                                    type.equals("getmsgst") || type.equals("getmoremsgst")) {
                                this.delegate.proccessFinish(response, type);
                            }
                            if (type.equals("addeditop")) {
                                OperationActivity.lbldisplayrsubmitop.setText(success);
                            }
                            if (type.equals("register")) {
                                registerActivity.setResultRegister(success);
                            }
                            if (type.equals("updateregister")) {
                                EditProfile.setResultRegister(success);
                            }
                            if (type.equals("updatepass")) {
                                EditProfile.lblupdatepass.setText(success);
                            }
                            if (type.equals("logout")) {
                                Toast.makeText(context, success + " ", Toast.LENGTH_LONG).show();
                                // Logout clears all keys in the "name_shared" preferences and
                                // brings the login screen forward. The error branch below does the
                                // same, so a failed logout reply also signs the user out locally.
                                Generic.sharedPreferences = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = Generic.sharedPreferences.edit();
                                editor.clear();
                                editor.apply();
                                Intent in = new Intent();
                                in.setClass(context, LoginActivity.class);
                                in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                context.startActivity(in);
                            }
                            // The client data is saved before MainActivity starts and the login
                            // activity finishes. The context must be an Activity for the cast.
                            if (type.equals("login")) {
                                LoginActivity.setResult(success);
                                JSONObject jod = jb.getJSONObject("data");
                                String client_id = String.valueOf(jod.getInt("client_id"));
                                String client_name = jod.getString("name");
                                String path_img = jod.getString("path_img");
                                String session = "";
                                String token = "";
                                String isAllowedBagat = "0";
                                // These three fields are optional in the reply. Missing ones fall
                                // back to "0" for the bagat flag and to empty strings for session
                                // and token.
                                if (jod.has("isbagat")) {
                                    isAllowedBagat = jod.getString("isbagat");
                                }
                                if (jod.has("session")) {
                                    session = jod.getString("session");
                                }
                                if (jod.has("token")) {
                                    token = jod.getString("token");
                                }
                                Generic.setShared(context, client_id, client_name, path_img, session, isAllowedBagat, token);
                                Intent in = new Intent();
                                in.setClass(context, MainActivity.class);
                                context.startActivity(in);
                                ((Activity) context).finish();
                            }
                            // A "data" value of "no" or empty forces a logout. The return skips
                            // the rest of the method, including endChanges and loader hiding.
                            if (type.equals("getsession")) {
                                String res = jb.getString("data");
                                if (res.equals("no") || res.equals("")) {
                                    Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                    Generic.logOut(context);
                                    return;
                                }
                            }
                            // Ad texts are joined with "@ " into one string for the MainActivity
                            // widget. setSelected(true) is set so the text can scroll as a
                            // marquee.
                            if (type.equals("getads")) {
                                JSONArray jr = jb.getJSONArray("data");
                                String text = "";
                                for (int idata = 0; idata < jr.length(); idata++) {
                                    JSONObject jodata = jr.getJSONObject(idata);
                                    text += jodata.getString("ad_text") + "@ ";
                                }
                                MainActivity.adswidget.setText(text);
                                MainActivity.adswidget.setSelected(true);
                            }
                            // Each customer record is saved through Generic.setCustomer. The txt
                            // argument joins name, address, English name and phone with spaces.
                            if (type.equals("getplaces")) {
                                JSONArray jr = jb.getJSONArray("data");
                                for (int idata = 0; idata < jr.length(); idata++) {
                                    JSONObject jodata = jr.getJSONObject(idata);
                                    String id = jodata.getString("customer_id");
                                    String name = jodata.getString("customer_name");
                                    String ename = jodata.getString("customer_ename");
                                    String address = jodata.getString("customer_address");
                                    String tel = jodata.getString("customer_tel");
                                    String note = jodata.getString("customer_note");
                                    String info = jodata.getString("customer_info");
                                    String terms = jodata.getString("customer_terms");
                                    String bank = jodata.getString("customer_bank");
                                    String txt = name + " " + address + " " + ename + " " + tel;
                                    Generic.setCustomer(context, id, txt, name, tel, address,
                                            note, ename, info, terms, bank);
                                }

                            }
                            // Each JSON object becomes a string map of all its keys, in reply
                            // order. The last row's opitem_id becomes the next paging cursor.
                            if (type.equals("load") || type.equals("loadmore")) {
                                JSONArray jr = jb.getJSONArray("data");
                                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                String opitem_id = "";
                                String lastid = "";
                                for (int idata = 0; idata < jr.length(); idata++) {
                                    JSONObject jodata = jr.getJSONObject(idata);
                                    HashMap<String, String> map = new HashMap<>();
                                    opitem_id = jodata.getString("opitem_id");
                                    Iterator<String> iter = jodata.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        try {
                                            map.put(key, jodata.get(key).toString());
                                        } catch (JSONException e) {
                                        }
                                    }
                                    list.add(map);
                                    // lastid takes the id of the final element only. For example,
                                    // a page with ids 50 down to 41 leaves lastid at "41".
                                    if (idata == jr.length() - 1) {
                                        lastid = opitem_id;
                                    }
                                }
                                // The current cursor decides the mode: an empty cursor replaces
                                // the list, and any other value appends the new rows.
                                if (MainActivity.lastid.equals("")) {
                                    MainActivity.loadItems(context, list);
                                } else {
                                    MainActivity.loadMoreItems(context, list);
                                }
                                // An empty page keeps the old cursor, so the next loadmore asks
                                // from the same point.
                                if (jr.length() > 0) {
                                    MainActivity.lastid = lastid;
                                }
                            }
                            // Both types read one record. loaddetail fills DetailActivity and
                            // marks the item seen locally. getDataItem fills OperationActivity's
                            // form.
                            if (type.equals("loaddetail") || type.equals("getDataItem")) {
                                JSONArray jr = jb.getJSONArray("data");
                                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                String opitem_id = "0";
                                // only the first item is used
                                int idata = 0;
                                if (idata < jr.length()) {
                                    JSONObject jodata = jr.getJSONObject(idata);
                                    HashMap<String, String> map = new HashMap<>();
                                    opitem_id = jodata.getString("opitem_id").toString();
                                    Iterator<String> iter = jodata.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        try {
                                            map.put(key, jodata.get(key).toString());
                                        } catch (JSONException e) {
                                        }
                                    }
                                    list.add(map);
                                }
                                // An empty "data" array sets the no-match message, which the error
                                // block then shows on DetailActivity for loaddetail.
                                if (list.size() > 0) {
                                    if (type.equals("loaddetail")) {
                                        DetailActivity.setData(context, list.get(0));
                                        DetailActivity.linactionsd.setVisibility(View.VISIBLE);
                                        mysqlite.setOpItemSeenifDone(Integer.parseInt(opitem_id));
                                    }
                                    if (type.equals("getDataItem")) {
                                        OperationActivity.mapDataItem = list.get(0);
                                        OperationActivity opact = new OperationActivity();
                                        opact.fillFrmData(list.get(0));
                                    }
                                } else {
                                    //show error there isn't result
                                    this.error = "لا توجد بيانات مطابقة";
                                }
                            }
                            // After a confirmed delete, the screen that asked is updated first and
                            // then the local SQLite row is removed.
                            if (type.equals("deleteitem")) {
                                Toast.makeText(context, success + " ", Toast.LENGTH_LONG).show();
                                // On the detail screen, the activity finishes. An already active
                                // OpsActivity just has its lastid cleared. Otherwise, OpsActivity
                                // is started.
                                if (getClassName().equals("DetailActivity")) {
                                    ((Activity) context).finish();
                                    if (OpsActivity.active) {
                                        OpsActivity.lastid = "";
                                    } else {
                                        Intent in = new Intent();
                                        in.setClass(context, OpsActivity.class);
                                        context.startActivity(in);
                                    }
                                }
                                if (getClassName().equals("OpsActivity")) {
                                    OpsActivity.updateListafterRemove(context, positionItem);
                                }
                                if (getClassName().equals("MainActivity")) {
                                    MainActivity.updateListafterRemove(context, positionItem);
                                }
                                // opitem_id defaults to 0 when empty. Any non-numeric value makes
                                // parseInt throw, and that becomes the read error.
                                if (paramsPost.containsKey("opitem_id")) {
                                    String opid = "0";
                                    if (!paramsPost.get("opitem_id").equals("") && paramsPost.get("opitem_id") != null) {
                                        opid = paramsPost.get("opitem_id").toString();
                                    }
                                    this.mysqlite.delOpItem(Integer.parseInt(opid));
                                }
                            }
                            // Copies every key of the client object into a string map. client_id
                            // must be present, because its toString is called before the form is
                            // filled.
                            if (type.equals("getdataclient")) {
                                JSONObject jodata = jb.getJSONObject("data");
                                HashMap<String, String> map = new HashMap<>();
                                Iterator<String> iter = jodata.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    try {
                                        map.put(key, jodata.get(key).toString());
                                    } catch (JSONException e) {
                                    }
                                }
                                if (map.size() > 0) {
                                    EditProfile.client_id = map.get("client_id").toString();
                                    EditProfile.fillFrm(context, map);

                                } else {
                                    //show error there isn't result
                                    this.error = "لا توجد بيانات مطابقة";
                                }
                            }
                        } else {
                            // Same session check on a failed reply. An empty or "no" data value
                            // logs out and returns early.
                            if (type.equals("getsession")) {
                                String res = jb.getString("data");
                                if (res.equals("no") || res.equals("")) {
                                    Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                    Generic.logOut(context);
                                    return;
                                }
                            }
                            if (type.equals("updatepass")) {
                                EditProfile.lblupdatepass.setText(error);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parsing or lookup failure here, including missing keys or non-numeric
                    // ids, becomes this generic message, which the block below shows.
                    this.error = "خطأ! اثناء قراءة البيانات";
                }

            }

            // Shows the error on the screen or label that belongs to the type. Several types also
            // pass the raw response to the delegate so the screen can stop its loader.
            if (!error.equals("")) {
                if (type.equals("register")) {
                    registerActivity.setResultRegister(error);
                }
                if (type.equals("updateregister")) {
                    EditProfile.setResultRegister(error);
                }

                if (type.equals("login")) {
                    LoginActivity.setResult(error);
                }
                if (getClassName().equals("MainActivity") && (type.equals("load")
                        || type.equals("loadmore"))) {
                    Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
                    MainActivity.txtErrorMain.setVisibility(View.VISIBLE);
                    MainActivity.txtErrorMain.setText(error);
                    // On a failed first load other than the offline case, the list is emptied and
                    // pull-to-refresh stops. Offline, the local rows loaded above stay visible.
                    if (type.equals("load") && !typeError.equals("nointernet")) {
                        MainActivity.list_main.setAdapter(null);
                        MainActivity.swiprefresh.setRefreshing(false);
                    }
                }
                if (type.equals("loaddetail")) {
                    DetailActivity.txtdetailerror.setText(error);
                    DetailActivity.txtdetailerror.setVisibility(View.VISIBLE);
                }
                if (type.equals("getfieldsop")) {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
                if (type.equals("addeditop")) {
                    OperationActivity.lbldisplayrsubmitop.setText(error);
                }
                if (type.equals("deleteitem")) {
                    Toast.makeText(context, error + " ", Toast.LENGTH_LONG).show();
                }
                if (type.equals("getdataclient")) {
                    Toast.makeText(context, error + " ", Toast.LENGTH_LONG).show();
                }
                if (type.equals("getopsmain")) {
                    this.delegate.proccessFinish(response, type);
                }
                if ((type.equals("getmsgs") || type.equals("getmoremsgs") ||
                        type.equals("getmsgst") || type.equals("getmoremsgst")) && !typeError.equals("nointernet")) {
                    this.delegate.proccessFinish(response, type);
                }
                if (type.equals("sendmsg")) {
                    this.delegate.proccessFinish(response, type);
                }
                if (type.equals("delmsg")) {
                    Toast.makeText(context, error + " ", Toast.LENGTH_LONG).show();
                }
                // Offline chat loads pass the literal "nointernet" instead of the response. The
                // earlier chat branch excludes this case, so the delegate gets one call.
                if (typeError.equals("nointernet")) {
                    if (type.equals("getmsgs") || type.equals("getmoremsgs")) {
                        this.delegate.proccessFinish("nointernet", type);
                    }
                }
                // An error field of exactly "expiredversion" from the server starts the app update
                // flow.
                if (error.equals("expiredversion")) {
                    MainActivity.updateApp(context);
                }
                if (type.equals("updatepass")) {
                    EditProfile.lblupdatepass.setText(error);
                }
                if (type.equals("logout")) {
                    Toast.makeText(context, error + " ", Toast.LENGTH_LONG).show();
                    Generic.sharedPreferences = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = Generic.sharedPreferences.edit();
                    editor.clear();
                    editor.apply();
                    Intent in = new Intent();
                    in.setClass(context, LoginActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(in);
                }
            }

            // Unlocks the buttons that onPreExecute locked for these types. It is reached only
            // when no screen callback branch above was taken.
            if (type.equals("register") || type.equals("login") || type.equals("addeditop")
                    || type.equals("updatepass") || type.equals("updateregister")) {
                endChanges();
            }
            if (type.equals("addeditop") || type.equals("getDataItem") ||
                    type.equals("getoperations") || type.equals("getfieldsop")) {
                OperationActivity.loadergif.setVisibility(View.GONE);
            }
            // OperationActivity always gets the raw response here, after the loader is hidden,
            // whether or not an error was set.
            if (getClassName().equals("OperationActivity")) {
                this.delegate.proccessFinish(response, type);
            }
        }
    }
}
