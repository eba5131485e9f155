/*
 * Shows the user's daily entries as a list that the server fills page by page. onCreate either
 * sends the user to the login screen or binds the views and asks for the first page.
 * sendRequestData posts the current lastId in the background with this activity as delegate, and
 * the reply comes back through proccessFinish. That callback turns each JSON entry into a string
 * map, then builds the list for the first page or appends later pages, and moves lastId to the
 * final entry's daily_id. Scrolling to the end of the list fires the scroll listener, which
 * requests the next page.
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

import velvetor.yemoney.mClassess.AdapterItemDaily;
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

public class DailyActivity extends AppCompatActivity implements intefraceAsync{

    public TextView txterror;
    public TextView txtlmore,txtlnotes;
    public String success="",error="",lastId="";
    public ListView mlist;
    public static  String position="0";
    public ArrayList<HashMap<String, String>> dataset;
    public AdapterItemDaily adapterset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);
        // An empty lastId means no page has loaded yet, so the first reply builds the list instead
        // of appending to it.
        lastId="";
        setTitle("اليوميات");

        // Without a login only the login screen is started; no views are bound and no request is
        // sent.
        if(!Generic.isLogin(this)) {
            Intent in=new Intent();
            in.setClass(this,LoginActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(in);
        }else {
            position="0";
            mlist=(ListView)findViewById(R.id.listnotes);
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
    public void proccessFinish(String output,String typerq)
    {
        // Connectivity is checked when the reply arrives; without a network the response is not
        // parsed and only the no-connection message is shown.
        if (Generic.isNetworkAvailable(this)){
        try {

            JSONObject jb=new JSONObject(output);
            String getsuccess =jb.getString("success");
            // getString throws if either key is missing, which lands in the catch below and shows
            // the read error.
            String geterror =jb.getString("error");

            success=getsuccess;
            error=geterror;

            if (error.equals("")){
               if (typerq.equals("getdatadaily")){


                  JSONArray jr=jb.getJSONArray("data");
                   ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                   String lastid="";
                   // Each entry becomes a map of all its keys with values as text; an entry
                   // without daily_id throws and aborts the whole page.
                   for (int idata = 0; idata < jr.length(); idata++) {
                       JSONObject jodata = jr.getJSONObject(idata);
                       // Creating a new HashMap
                       HashMap<String, String> map = new HashMap<String, String>();
                       String daily_id=jodata.getString("daily_id");
                       // Creating an Iterator
                       Iterator<?> iter = jodata.keys();
                       // Looping the Iterator
                       while (iter.hasNext()) {
                           // Getting the key
                           String key = (String) iter.next();
                           // Adding the key and value to the HashMap
                           try {
                               // Nested objects or arrays are kept as their JSON text, and a key
                               // that fails is skipped while the rest of the entry is kept.
                               Object value = jodata.get(key).toString();
                               map.put(key, value.toString());
                           }catch (JSONException e){
                           }
                       }
                       // Adding the HashMap to the ArrayList
                       list.add(map);
                       // Only the final entry's id is kept, e.g. ids 7, 8, 9 give lastid 9 for the
                       // next request.
                       if (idata==jr.length()-1){
                           lastid=daily_id;
                       }
                   }//end add to list<hashmap>
                 // add items to listview
                  if (lastId.equals("")){
                      loadItems(list);
                  }else {
                      loadMoreItems(list);
                  }
                   // The next request sends this value as "lastid". An empty next page keeps it, so
                   // the next scroll doesn't reload the first page.
                   if (!lastid.equals("")){
                       lastId=lastid;
                   }
               }//end type has been load
            } //end if error is empty
        }
        catch (Exception e) {
            error="خطأ اثناء قراءة البيانات";
        }
        } else {
            error="لا يوجد اتصال بالانترنت";
        }

        // Any error hides both loading labels and shows the message both as a toast and in the
        // error label.
        if (!error.equals("")){
            Toast.makeText(this, error+" ", Toast.LENGTH_LONG).show();
            txterror.setText(error);
            txterror.setVisibility(View.VISIBLE);
            txtlmore.setVisibility(View.GONE);
            txtlnotes.setVisibility(View.GONE);

        }
        else {
            txterror.setVisibility(View.GONE);
            txtlmore.setVisibility(View.GONE);
            txtlnotes.setVisibility(View.GONE);

        }
    }
    public void loadItems(ArrayList<HashMap<String, String>> data){
        AdapterItemDaily adapter=new AdapterItemDaily(this, R.layout.item_adapter_note, data);
        // dataset holds the same list object that was passed to the adapter, so loadMoreItems can
        // append to it and then notify the adapter.
        dataset=data;
        adapterset=adapter;
        mlist.setAdapter(adapter);

        // When the list is scrolled to its end, the listener asks for the next page using the
        // current lastId.
        mlist.setOnScrollListener(new EndScrollList() {
            @Override
            public void onLoadMore(int i, int i1) {
                // load your items here
                sendRequestData("loadmore");
            }
        });
    }
    public void loadMoreItems(ArrayList<HashMap<String, String>> data ){
        dataset.addAll(data);
        adapterset.notifyDataSetChanged();
        // The listener is replaced after each page in the same way loadItems sets it.
        mlist.setOnScrollListener(new EndScrollList() {
            @Override
            public void onLoadMore(int i, int i1) {
                // load your items here
                sendRequestData("loadmore");
            }
        });
    }
    /**
     * type only picks which loading label appears; the page itself is chosen by lastId, which is
     * empty for the first page.
     */
    public void sendRequestData(String type){

        HashMap<String,String> map=new HashMap<>();
        map.put("load","1");
        map.put("lastid",lastId);

        String params[]= Generic.paramsPost("android/getDataDaily","POST");
        getData getDailyAsync=new getData(this,map,null,null,"getdatadaily");
        if (type.equals("load")){
            txtlnotes.setVisibility(View.VISIBLE);
        }else {
            txtlmore.setVisibility(View.VISIBLE);
        }
        // The delegate must be set before execution so that the reply reaches proccessFinish.
        getDailyAsync.delegate=DailyActivity.this;
        // From Honeycomb on, the task runs on the thread pool executor; older versions use plain
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getDailyAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            getDailyAsync.execute(params);
        }

    }

}
