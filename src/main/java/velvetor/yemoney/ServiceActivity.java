/*
 * Shows the operations of one service group as a grid and opens OperationActivity for the one
 * tapped. The group's name and ids arrive as intent extras, and onCreate sets up the title bar and
 * calls getData, which posts ids to android/getOps. The reply comes back to proccessFinish, which
 * turns each JSON object into a map of strings and passes the list to fillList. fillList builds
 * parallel arrays in list order, and both the grid adapter and the click handler index them by
 * position.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvetor.yemoney.mClassess.AdapterGroup;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends AppCompatActivity implements intefraceAsync {
    public GridView gridview;
    public ListView listView;
    public TextView txt;
    /**
     * Set from the extras name and ids. Both stay empty strings when the activity is started
     * without extras.
     */
    String name="";
    String ids="";
    /**
     * Parallel arrays rebuilt by fillList, with one slot per operation. They stay null until a
     * non-empty list arrives.
     */
    String[] names;
    String[] colors;
    String[] fields;
    String[] opids;
    String[] icons;
    String[] backs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        Intent in=getIntent();
        Bundle extras=in.getExtras();
        if(extras!=null)
        {
            // Bundle.get returns Object, so an extra of a type other than String throws
            // ClassCastException here.
            name=(String)extras.get("name");
            ids=(String)extras.get("ids");
            setTitle(name);

        }
        txt=(TextView)findViewById(R.id.txt_error_notes);
        gridview=(GridView) findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                        // position indexes the arrays directly. This holds because fillList builds
                        // them in the same order as the list it gives the adapter. The chosen
                        // operation's id, name and fields are passed on as op_id, op_name and
                        // op_fields.
                        Intent in=new Intent();
                        in.putExtra("op_id",opids[position]);
                        in.putExtra("op_name",names[position]);
                        in.putExtra("op_fields", fields[position]);
                        in.setClass(ServiceActivity.this, OperationActivity.class);
                        startActivity(in);
                    }
        });






        setBar();

        getData();
    }
    public void setBar() {
        // Replaces the standard title with a centred, bold, white TextView showing name. With
        // DISPLAY_SHOW_CUSTOM as the only display option, the built-in title is no longer drawn,
        // and elevation 0 removes the bar's shadow.
        android.support.v7.app.ActionBar actionbar=getSupportActionBar();
        if(actionbar!=null)
        {
            actionbar.setElevation(0);
            TextView tv = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setGravity(Gravity.CENTER);
            tv.setText(name);
            tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(tv);
        }
    }


    public void displayError(String error)
    {
        txt.setText(error);
        txt.setVisibility(View.VISIBLE);
    }
    public void fillList(ArrayList<HashMap<String,String>> myData)
    {
        // An empty list changes nothing: the arrays and the grid keep what they held before.
        if(myData.size()>0){
            String colorbase=getResources().getString(R.color.colorBasemain2);
            String backbase=getResources().getString(R.color.backs);

            names=new String[myData.size()];
            fields=new String[myData.size()];
            opids=new String[myData.size()];
            colors=new String[myData.size()];
            icons=new String[myData.size()];
            backs=new String[myData.size()];
            int i=0;

            // i advances with the loop, so slot i holds the fields of the i-th map. A key absent
            // from a map leaves null in that slot.
            for(HashMap<String,String> mydata:myData)
            {
                names[i]=mydata.get("operation_name");
                fields[i]=mydata.get("operation_fields");
                opids[i]=mydata.get("operation_id");
                colors[i]=mydata.get("operation_color");
                icons[i]=mydata.get("operation_icon");
                backs[i]=mydata.get("back_color");

                i++;
            }

            // The adapter receives the full list of maps as well as the four display arrays.
            AdapterGroup adapter=new AdapterGroup(this,R.layout.item_group_new,names,colors,icons,backs,myData);
            gridview.setAdapter(adapter);
        }
    }
    @Override
    public void proccessFinish(String resultr,String type) {
        String error="";
        // Reachability is checked when the reply arrives, so a reply received while offline is
        // dropped and the offline message is shown instead.
        if (Generic.isNetworkAvailable(this)) {
            try {
                JSONObject jb = new JSONObject(resultr);
                String getsuccess= jb.getString("success");
                String geterror=jb.getString("error");
                String success=getsuccess;
                error=geterror;
                // Only a non-empty success with an empty error is used. With success "" and error
                // "", nothing is filled and no message appears.
                if(!success.equals("") && error.equals("")) {
                    if(type.equals("getops"))
                    {

                        JSONArray jr=jb.getJSONArray("data");
                        ArrayList<HashMap<String,String>> mydata=new ArrayList<HashMap<String,String>>();
                        for(int idata=0;idata<jr.length();idata++)
                        {
                            JSONObject jodata=jr.getJSONObject(idata);
                            HashMap<String,String> map = new HashMap<String, String>();
                            // Each key is copied with toString, so {"operation_id":5} becomes "5",
                            // a nested object becomes its JSON text, and a JSON null becomes
                            // "null".
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = jodata.get(key);
                                    map.put(key,value.toString());

                                } catch (JSONException e) {
                                    // Something went wrong!
                                }
                            }
                            mydata.add(map);
                        }
                        fillList(mydata);
                    }
                }
            }
            catch (Exception ex)
            {
                error="خطأ اثناء قراءة البيانات";
            }
        }
        else
        {
            error="خطأ: يجب الاتصال بالانترنت";
        }


        // error holds the server's error text, the parse-failure text or the offline text. In each
        // case the grid is left untouched.
        if(!error.equals(""))
        {
            displayError(error);
        }
    }
    public void getData()
    {
        HashMap<String,String> send=new HashMap<>();
        send.put("ids",ids);
        // Uses plain execute, which on API 11 and up runs on the shared serial executor.
        String[] params=Generic.paramsPost("android/getOps","POST");
        getData getDataAsync=new getData(this,send,null,null,"getops");
        getDataAsync.delegate=this;
        getDataAsync.execute(params);

    }


}
