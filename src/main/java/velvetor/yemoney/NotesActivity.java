/*
 * Shows the logged-in client's notifications as a paged list. sendRequestData posts the client id,
 * API key and lastId cursor to android/getDataNotes through a getData task whose delegate is this
 * activity, and proccessFinish parses the reply. Each note becomes a map of string fields; the
 * first page gets a new adapter and later pages are appended, with lastId advanced to the last
 * note's notes_id. A response tagged deletenote removes the row at the static position. Without a
 * session the activity only opens LoginActivity.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import velvetor.yemoney.mClassess.AdapterItemNote;
import velvetor.yemoney.mClassess.EndScrollList;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesActivity extends AppCompatActivity implements intefraceAsync {

    public ListView mlist;
    /**
     * Static row index, held as text, of the note to remove when a deletenote reply arrives;
     * shared by every instance and parsed with Integer.parseInt.
     */
    public static String position="0";
    public AdapterItemNote adapterset;
    public ArrayList<HashMap<String, String>> dataset;
    public String success="",error="";
    public TextView txterror;
    public TextView txtlmore,txtlnotes;
    /**
     * Cursor sent as lastid: it stays empty until a non-empty page arrives, and while empty each
     * reply replaces the list instead of extending it.
     */
    public String lastId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        lastId="";
        setTitle("الاشعارات");

        // When not logged in, the views stay unbound and no request is sent; this activity is not
        // finished.
        if (!(Generic.isLogin(this))) {
            Intent in = new Intent();
            in.setClass(this, LoginActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(in);
        } else {
            this.position = "0";
            mlist=(ListView) findViewById(R.id.listnotes);
            txterror=(TextView)findViewById(R.id.txt_error_notes);
            txtlmore=(TextView)findViewById(R.id.txtloadmorenotes);
            txtlnotes=(TextView)findViewById(R.id.txtloadnotes);
            sendRequestData("load");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void proccessFinish(String response,String otherdata) {
        JSONObject jb;
        // Connectivity is checked when the reply arrives; without it the reply is ignored and the
        // no-connection message is shown.
        if (Generic.isNetworkAvailable(this)) {
            try {
                jb = new JSONObject(response);
                // getString throws when success or error is absent, so a reply missing either key
                // ends in the catch below.
                String getsuccess = jb.getString("success");
                String geterror = jb.getString("error");
                success = getsuccess;
                error = geterror;

                if (error.equals("")) {

                    if (otherdata.equals("getdatanotes")) {

                        JSONArray jr = jb.getJSONArray("data");

                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        String lastid="";
                        for (int idata = 0; idata < jr.length(); idata++) {

                            JSONObject jodata = jr.getJSONObject(idata);

                            HashMap<String, String> map = new HashMap<String, String>();

                            // notes_id is required: a note without it throws, and the whole page
                            // is dropped as a read error.
                            String notes_id=jodata.getString("notes_id");

                            // Every field is copied as its toString text, so nested objects keep
                            // their JSON text and a JSON null becomes the string null.
                            Iterator iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();

                                try {
                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());

                                } catch (JSONException e) {
                                }
                            }

                            list.add(map);

                            // Only the last note's id is kept; for notes with ids 12, 9 and 7 in
                            // that order, lastid ends as 7.
                            if(idata== jr.length()-1)
                            {
                                lastid=notes_id;

                            }


                        }

                        // the first page replaces the list, later pages are appended
                        if(lastId.equals("")) {
                            loadItems(list);
                        }else{
                            loadMoreItems(list);
                        }

                        // An empty page keeps lastId, so the next scroll asks again for the page
                        // after the last note rather than the first page.
                        if(!lastid.equals("")) {
                            lastId=lastid;
                        }

                    }
                    if (otherdata.equals("deletenote")) {
                        Toast.makeText(this, success + " ", Toast.LENGTH_LONG).show();
                        // A non-numeric position throws NumberFormatException, which the catch
                        // reports as a read error.
                        int pos = Integer.parseInt(NotesActivity.position);
                        adapterset.remove(adapterset.getItem(pos));
                        adapterset.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                error = "خطأ اثناء قراءة البيانات";
            }
        }else{
            error="لا يوجد اتصال بالانترنت";
        }
        // On failure the message appears both as a toast and in the error label; either way both
        // loading labels are hidden.
        if (!error.equals("")) {
            Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
            txterror.setText(error);
            txterror.setVisibility(View.VISIBLE);
            txtlmore.setVisibility(View.GONE);
            txtlnotes.setVisibility(View.GONE);
        }
        else{
            txterror.setVisibility(View.GONE);
            txtlmore.setVisibility(View.GONE);
            txtlnotes.setVisibility(View.GONE);
        }

    }


    /**
     * dataset and adapterset keep this list and adapter so that loadMoreItems can append to them
     * and refresh them.
     */
    public  void loadItems(ArrayList<HashMap<String, String>> data){
        AdapterItemNote adapter=new AdapterItemNote(this,R.layout.item_adapter_note,data,this);
        dataset=data;
        adapterset=adapter;
        mlist.setAdapter(adapter);
        // Each onLoadMore callback requests the page after the current lastId.
        mlist.setOnScrollListener(new EndScrollList() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequestData("loadmore");
            }
        });
    }

    public void loadMoreItems(ArrayList<HashMap<String, String>> data){
        dataset.addAll(data);
        adapterset.notifyDataSetChanged();
        // A new EndScrollList replaces the previous listener after every appended page.
        mlist.setOnScrollListener(new EndScrollList() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequestData("loadmore");
            }
        });
    }

    /**
     * otherdata only picks which loading label to show; the task is always tagged getdatanotes, so
     * its reply takes the page branch of proccessFinish.
     */
    public void sendRequestData(String otherdata) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("client_id",Generic.getInfoClient(this)
                .get("client_id"));
        map.put("key",Generic.keyApi);
        map.put("load","1");
        map.put("lastid",lastId);

        String[] params=Generic.paramsPost("android/getDataNotes","POST");

        getData getDataAsync=new getData(this, map, null,null, "getdatanotes");

        if(otherdata.equals("load")) {
            txtlnotes.setVisibility(View.VISIBLE);
        }else{
            txtlmore.setVisibility(View.VISIBLE);
        }
        getDataAsync.delegate=this;

        // From API 11 onward, plain execute queues tasks on one serial executor, so the thread
        // pool lets this request run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

            getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);

        else

            getDataAsync.execute(params);

    }
}
