/*
 * Shows the chat for one operation item, whose id comes from the intent extras. Requests go out as
 * getData tasks, and each reply comes back to proccessFinish tagged with a type string that picks
 * what to do with it. lastIdMsg is the shared cursor: each parsed batch sets it to its last
 * msg_id, and the next request sends it as lastidmsg. Messages arrive from a first load, from a
 * 20-second poll and from the scroll listener's onLoadMore, and sendMessage adds the user's own
 * message. Fetched messages are cached in SQLite, and a "nointernet" reply reads that cache from
 * the cursor instead.
 */
package velvetor.yemoney;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import velvetor.yemoney.mClassess.AdapterItemChat;
import velvetor.yemoney.mClassess.EndScrollListt;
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
 * Acts as the delegate of every getData task it starts, so all replies, whatever their type,
 * arrive in proccessFinish.
 */
public class ChatActivity extends AppCompatActivity implements intefraceAsync{

    /**
     * Static, so these view references are shared by every instance of this activity.
     */
    public static TextView txterrorchat;
    public ListView listchat;
    public static TextView loadergifchat;
    public static TextView loadmorechat;
    public static ImageView imgsendchat;
    public EditText messagechatinput;
    /**
     * Stays empty unless the extras carry it, and onCreate finishes the activity when it is empty.
     * It is parsed with Integer.parseInt for SQLite calls, so a non-numeric value throws there.
     */
    public String opitem_id = "";
    /**
     * Refers to the same map object that sendMessage added to dataset, so the sendmsg reply can
     * update that row in place or remove it.
     */
    public HashMap<String, String> mapInfoData;
    public AdapterItemChat adapterset;
    /**
     * Backs adapterset. loadMsgs replaces it with the incoming list, while loadmoreMsgs and
     * sendMessage append to it.
     */
    ArrayList<HashMap<String, String>> dataset;

    public static Dialog dialog;
    public MySQLiteHelper mysqlite;


    public static int posRow = -1;
    public static int idRow = -1;

    /**
     * Fields rather than locals, so a value stays until a later reply overwrites it.
     */
    public String success = "";
    public String error = "";
    /**
     * Holds the msg_id of the last message in the latest batch and is empty before any load. Its
     * emptiness also decides which kind of poll runs.
     */
    public String lastIdMsg = "";
    public String message = "";
    /**
     * Created with the activity on the main thread, so the polling runnable runs there and may
     * touch views.
     */
    final Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // LoginActivity is started with REORDER_TO_FRONT, which brings an existing instance
        // forward instead of stacking a new one.
        if (!Generic.isLogin(this)) {
            Intent in = new Intent();
            in.setClass(this,LoginActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(in);
        } else {
            listchat = (ListView) findViewById(R.id.listchat);
            loadergifchat = (TextView) findViewById(R.id.loadergifchat);
            loadmorechat = (TextView) findViewById(R.id.loadergifchatmore);
            txterrorchat = (TextView) findViewById(R.id.txterrorchat);
            imgsendchat = (ImageView) findViewById(R.id.imgsendchat);
            messagechatinput = (EditText) findViewById(R.id.messagechatinput);
            mysqlite = new MySQLiteHelper(this);
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("opitem_id"))
                    opitem_id = (String) bundle.get("opitem_id"); //opitemId


                if(bundle.containsKey("operation_name")) {
                    String nameop = (String) bundle.get("operation_name");
                    setTitle(nameop);
                }
            }

            // Checked after the extras are read: with no opitem_id there is nothing to fetch.
            if (!Generic.isLogin(this) || opitem_id.equals("")) {
                finish();
            }
            else{
                // The first load runs while lastIdMsg is still empty, so lastidmsg is sent empty.
                sendRequestToGetMsgs("getmsgs");
                // Polls every 20000 ms (20 s). The runnable reposts itself after each run, even
                // when the network check fails, so the check repeats on that interval until
                // onDestroy removes it.
                final int delay = 20000;
                h.postDelayed(new Runnable() {
                    public void run() {
                        if(Generic.isNetworkAvailable(ChatActivity.this)) {
                            // Until a batch has set the cursor, the poll is a full getmsgst load.
                            // After that it is getmoremsgst, which asks from lastIdMsg.
                            if (lastIdMsg.equals("")) {
                                sendRequestToGetMsgst("getmsgst");
                            } else {
                                sendRequestToGetMsgst("getmoremsgst");
                            }
                        }
                        h.postDelayed(this, delay);
                    }
                }, delay);
            }

            imgsendchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });


            if(!opitem_id.equals("")){
                Integer.parseInt(opitem_id);

            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message on h, which stops the
        // self-reposting poll.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on SERIAL_EXECUTOR, unlike the fetches, so it queues behind other serial tasks. Its
     * "setmsgseen" reply matches no type branch in proccessFinish and only overwrites success and
     * error.
     */
    public void setMsgSeenonServer(){
        HashMap<String,String> map = new HashMap<String,String >();
        map.put("client_id", Generic.getInfoClient(this).get("client_id"));
        map.put("key", Generic.keyApi);
        map.put("opitem_id",opitem_id);
        String[] url = Generic.paramsPost("android/setMsgSeen", "POST");
        getData getDataAsync = new getData(this, map, null, null, "setmsgseen");
        getDataAsync.delegate = this;
        // executeOnExecutor exists from API 11 (HONEYCOMB); older versions fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getDataAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, url);
        else
            getDataAsync.execute(url);
    }

    /**
     * Used for the user-driven types getmsgs and getmoremsgs. proccessFinish shows errors and
     * hides the loaders only for these two.
     */
    public void sendRequestToGetMsgs(String type){
        HashMap<String,String> map = new HashMap<String,String >();
        map.put("client_id", Generic.getInfoClient(this).get("client_id"));
        map.put("key", Generic.keyApi);
        map.put("opitem_id",opitem_id);
        map.put("lastidmsg",lastIdMsg);
        String[] url = Generic.paramsPost("android/getMsgs", "POST");
        getData getDataAsync = new getData(this, map, null, null, type);
        getDataAsync.delegate = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            getDataAsync.execute(url);
    }

    /**
     * Same request as sendRequestToGetMsgs; only the type differs. The poll uses getmsgst or
     * getmoremsgst, whose errors stay silent.
     */
    public void sendRequestToGetMsgst(String type){
        HashMap<String,String> map = new HashMap<String,String >();
        map.put("client_id", Generic.getInfoClient(this).get("client_id"));
        map.put("key", Generic.keyApi);
        map.put("opitem_id", opitem_id);
        map.put("lastidmsg", lastIdMsg);
        String[] url = Generic.paramsPost("android/getMsgs", "POST");
        getData getDataAsync = new getData(this, map, null, null, type);
        getDataAsync.delegate = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            getDataAsync.execute(url);
    }

    /**
     * The message is shown right away, pending (no msg_id yet), with an empty date. The "sendmsg"
     * reply later fills in the server's id and date. When offline, only a Toast is shown and the row
     * stays in the list.
     */
    public void sendMessage(){
        // One map serves both as the POST body and as the row shown in the list.
        HashMap<String,String> map = new HashMap<String,String >();
        map.put("client_id", Generic.getInfoClient(this).get("client_id"));
        map.put("key", Generic.keyApi);
        map.put("opitem_id",opitem_id);
        message = messagechatinput.getText().toString();
        map.put("msg_text", message);
        map.put("isseen", "0");
        map.put("type", "c_"+Generic.getInfoClient(this).get("client_id"));
        map.put("msg_date_posted", "");
        map.put("msg_post_id", opitem_id);

        map.put("msg_to","28");
        map.put("msg_from", Generic.getInfoClient(this).get("client_id"));

        // A missing or empty dataset gets a fresh list and adapter; otherwise the row is appended
        // and the current adapter is refreshed.
        if(dataset!=null && dataset.size()>0){
            dataset.add(map);
            adapterset.notifyDataSetChanged();
        }else{
            dataset = new ArrayList<HashMap<String, String>>();
            dataset.add(map);
            adapterset = new AdapterItemChat(this, R.layout.item_chat, dataset);
            listchat.setAdapter(adapterset);
            adapterset.notifyDataSetChanged();
        }

        mapInfoData = map;
        // Scrolls to the new row before the request starts.
        setSelectionList();
        String[] url = Generic.paramsPost("android/addMsg", "POST");
        getData getDataAsync = new getData(this, map, null, null, "sendmsg");
        getDataAsync.delegate = this;
        if (Generic.isNetworkAvailable(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            else
                getDataAsync.execute(url);
        }else{
            Toast.makeText(this,"يجب الاتصال بالانترنت",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The incoming list becomes dataset itself, so later appends go into it. A new scroll listener
     * asks for getmoremsgs from the current cursor.
     */
    public void loadMsgs(ArrayList<HashMap<String, String>> data){
        AdapterItemChat adapter = new AdapterItemChat(ChatActivity.this, R.layout.item_chat, data);
        dataset = data;
        adapterset = adapter;
        listchat.setAdapter(adapter);

        listchat.setOnScrollListener(new EndScrollListt(){
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequestToGetMsgs("getmoremsgs");
            }
        });
    }

    /**
     * Needs dataset and adapterset from an earlier loadMsgs or sendMessage. A fresh listener
     * instance is installed after every batch.
     */
    public void loadmoreMsgs(ArrayList<HashMap<String, String>> data){
        dataset.addAll(data);
        adapterset.notifyDataSetChanged();
        listchat.setOnScrollListener(new EndScrollListt(){
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequestToGetMsgs("getmoremsgs");
            }
        });
    }


    /**
     * Selects the last index, the newest message, since batches are appended at the end. With 5
     * rows it selects index 4; with none it does nothing.
     */
    public void setSelectionList(){
        if (dataset.size()>0){
            listchat.setSelection(dataset.size() - 1);
        }
    }

    /**
     * Each call makes its own MediaPlayer, which releases itself in onCompletion.
     */
    public void playSound(){
        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.sound);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mPlayer.start();
    }

    @Override
    public void proccessFinish(String response, String type) {
        // getData's offline marker. The cache is read with the cursor, using 0 when it is empty,
        // together with the item id.
        if(response.equals("nointernet")) {
            String lmid = lastIdMsg;
            if(lmid.equals(""))
                lmid = "0";
            ArrayList<HashMap<String, String>> list = mysqlite.getAllmsgs(Integer.parseInt(lmid),Integer.parseInt(opitem_id));
            if(list.size()>0){
                HashMap<String,String> mapm = list.get(list.size()-1);
                // Moves the cursor to the last cached row so the next request continues after it.
                lastIdMsg = mapm.get("msg_id");
                // Only getmsgs replaces the list; every other type, polls included, appends.
                if (type.equals("getmsgs")) {
                    loadMsgs(list);
                } else {
                    loadmoreMsgs(list);
                }
            }else{
                // With no cached rows this text is shown. Otherwise error keeps its earlier value,
                // and any non-empty value is shown below.
                error = "لا توجد رسائل بعد";
            }

            if(!error.equals("")) {
                txterrorchat.setText(error);
                txterrorchat.setVisibility(View.VISIBLE);
            }
            // In the offline branch the loaders are hidden for every type.
            loadmorechat.setVisibility(View.GONE);
            loadergifchat.setVisibility(View.GONE);
        }
        else {
            try {
                // The reply is parsed here only for its status keys. Invalid JSON or a missing key
                // sets the read error, and success keeps its old value.
                JSONObject jb = new JSONObject(response);
                String getsuccess = jb.getString("success");
                String geterror = jb.getString("error");
                success = getsuccess;
                error = geterror;
            } catch (Exception e) {
                error = "خطأ اثناء قراءة البيانات";
            }

            // Handles only replies with a non-empty success and an empty error.
            if(!success.equals("") && error.equals("")){
                if(type.equals("getmsgs") || type.equals("getmoremsgs") || type.equals("getmsgst") || type.equals("getmoremsgst")){
                    try {
                        JSONObject jb = new JSONObject(response);
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
                        for (int i = 0; i < jr.length(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            JSONObject jsdata = jr.getJSONObject(i);
                            Iterator<String> iter = jsdata.keys();
                            // getString throws if msg_id is missing. The outer catch then ends the
                            // batch, leaving the cursor unchanged unless the last element was
                            // reached.
                            String lastidmsg = jsdata.getString("msg_id");

                            // Copies every key as a string, so the row mirrors the server object.
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = jsdata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }
                            // A message goes into SQLite only if it is not cached yet, so repeated
                            // polls add no duplicate rows. The initial types list every message;
                            // the "more" types skip a cached one, such as a message this screen
                            // sent, which is already listed.
                            boolean isnew = !mysqlite.isExistsMsg(Integer.parseInt(lastidmsg));
                            if (isnew)
                                mysqlite.addMsg(map);
                            if (isnew || type.equals("getmsgs") || type.equals("getmsgst"))
                                list.add(map);
                            // The cursor takes the last element's msg_id, new or not. For ids 10,
                            // 11, 12 it becomes "12"; an empty array leaves it unchanged.
                            if (i == (jr.length() - 1)) {
                                lastIdMsg = lastidmsg;
                            }
                        }
                        // The initial types rebuild the list. The "more" types append and play a
                        // sound only when at least one uncached message came in.
                        if(type.equals("getmsgs") || type.equals("getmsgst")){
                            loadMsgs(list);
                            setSelectionList();
                        }else{
                            loadmoreMsgs(list);
                            setSelectionList();
                            if (list.size() > 0)
                                playSound();
                        }

                        //setting all this operation msgs was seen
                        mysqlite.setMsgSeen(Integer.parseInt(opitem_id));
                        // The local seen flag is set regardless of network; the server is told
                        // only when online.
                        if(Generic.isNetworkAvailable(this))
                            setMsgSeenonServer();
                    } catch (Exception e) {
                        error = "خطأ اثناء قراءة البيانات";
                    }
                }

                if(type.equals("sendmsg")) {
                    // The input is cleared only on a successful send reply.
                    messagechatinput.setText("");
                    try {
                        JSONObject jb = new JSONObject(response);
                        JSONObject jbmsg = jb.getJSONObject("data");
                        String msg_id = jbmsg.getString("msg_id");
                        String date_posted = jbmsg.getString("msg_date_posted");

                        // The cursor stays, so the next poll still brings messages posted
                        // before this one.
                        mapInfoData.put("msg_id", msg_id);
                        mapInfoData.put("msg_date_posted", date_posted);
                        // This local helper shadows the mysqlite field within this block.
                        MySQLiteHelper mysqlite = new MySQLiteHelper(this);

                        // mapInfoData is the row sendMessage added, so it now shows the server's
                        // id and date in place. A poll that came first has already cached and
                        // listed the server's copy; then the pending row goes.
                        if (mysqlite.isExistsMsg(Integer.parseInt(msg_id)))
                            dataset.remove(mapInfoData);
                        else
                            mysqlite.addMsg(mapInfoData);
                        adapterset.notifyDataSetChanged();
                        setSelectionList();

                    } catch (Exception e) {
                        error = "خطأ اثناء قراءة البيانات";
                    }
                }
            }

            // Error text appears on screen only for getmsgs and getmoremsgs. A failed send shows a
            // Toast and calls deleteEmptyMsgs.
            if(!error.equals("")){
                if(type.equals("getmsgs") || type.equals("getmoremsgs")) {
                    txterrorchat.setText(error);
                    txterrorchat.setVisibility(View.VISIBLE);
                }
                if (type.equals("sendmsg")) {
                    Toast.makeText(this,""+error,Toast.LENGTH_SHORT).show();
                    mysqlite.deleteEmptyMsgs();
                }
            }

            // The send button is re-enabled after every sendmsg reply, whether it succeeded or
            // not.
            if(type.equals("sendmsg")) {
                imgsendchat.setClickable(true);
                imgsendchat.setEnabled(true);
            }

            // The loaders are hidden here only for the user-driven load types, not for polls.
            if(type.equals("getmsgs") || type.equals("getmoremsgs")) {
                loadmorechat.setVisibility(View.GONE);
                loadergifchat.setVisibility(View.GONE);
            }
        }
    }
}
