/*
 * Lists operation groups fetched from the server and opens the screen that matches the tapped row.
 * getData posts the request with this activity as delegate, proccessFinish parses the JSON reply
 * into maps, and fillList builds three parallel arrays, names, ids and subids, that the click
 * listener reads by position. Two fixed entries go before the server groups and one goes after,
 * and each entry's id chooses the screen to open.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsActivity extends AppCompatActivity implements intefraceAsync {


    public ListView listView;
    public TextView txt;
    /**
     * Parallel arrays indexed by list position. They stay null until fillList runs with at least
     * one group.
     */
    String[] names;
    String[] ids;
    String[] subids;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        setTitle("اختر احدى المجموعات");
        txt=(TextView)findViewById(R.id.txt_error_notes);
        listView=(ListView)findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The row's subids value is passed as "ids" and its name as "name". Only the id
              // picks the target: "0", "1000" and "10000" each have their own screen, and any
              // other id opens ServiceActivity.
              Intent in=new Intent();
                in.putExtra("ids",subids[position]);

                in.putExtra("name",names[position]);

                if(ids[position].equals("0"))
                {
                    in.setClass(GroupsActivity.this,PaidActivity.class);
                }
                else if(ids[position].equals("1000")) {
                    in.setClass(GroupsActivity.this, TransferActivity.class);
                }
                else if(ids[position].equals("10000")) {
                    in.setClass(GroupsActivity.this, AdslActivity.class);
                }
                else
                {
                    in.setClass(GroupsActivity.this, ServiceActivity.class);
                }
                startActivity(in);
            }
        });
        getData();
    }
    public void displayError(String messages)
    {
        txt.setText(messages);
        txt.setVisibility(View.VISIBLE);
    }
    public  void fillList(ArrayList<HashMap<String, String> > datas)
    {

        // With no groups nothing is built, so the list stays empty and even the fixed entries do
        // not appear.
        if (datas.size() > 0) {

            // Three extra slots hold the fixed entries. With 4 groups the arrays hold 7 items:
            // fixed entries at 0 and 1, groups at 2 to 5, and the last fixed entry at 6.
            names = new String[datas.size() + 3];
            ids = new String[datas.size() + 3];
            subids = new String[datas.size() + 3];
            names[0] = "رصيد وباقات يمن من موبايل مباشر";
            ids[0] = "0";
            subids[0] = "";
            names[1] = "الهاتف الثابت والنت الارضي مباشر";
            ids[1] = "10000";
            subids[1] = "";
            int i = 2;
            for (HashMap<String, String> datav : datas) {

                names[i] = datav.get("group_name");

                ids[i] = datav.get("id");
                subids[i] = datav.get("group_ids");

                i++;
            }

            // After the loop i equals datas.size() + 2, the last slot.
            names[i] = "تحويل رصيد من التأمين";
            ids[i] = "1000";
            subids[i] = "";
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    this, R.layout.item_group, names);

            listView.setAdapter(arrayAdapter);
        }

    }
    @Override
    public void proccessFinish(String output,String type) {

        String success = "";
        String error = "";

        // The network is checked when the reply arrives; when offline, output is not parsed and an
        // error is shown instead.
        if (Generic.isNetworkAvailable(this)) {
            try {
                JSONObject jb = new JSONObject(output);

                // getString throws when a key is missing, and the catch below turns that, or any
                // malformed JSON, into the read error.
                String getsuccess = jb.getString("success");
                String geterror = jb.getString("error");

                success = getsuccess;
                error = geterror;
                // Data is used only when success is non-empty and error is empty. A non-empty
                // server error is shown as received by displayError at the end.
                if (!success.equals("") && error.equals("") ) {
                    if (type.equals("getgroups")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String> > datas=new ArrayList<HashMap<String, String>>();
                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> datauser = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = jodata.get(key);
                                    // Each value is stored in its string form, so numbers and
                                    // nested JSON become text.
                                    datauser.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }

                            datas.add(datauser);

                        }
                      fillList(datas);
                    }
                }
            } catch (Exception e) {
                error = "خطأ اثناء قراءة البيانات";
            }
        } else {
            error = "خطأ: يجب الاتصال بالانترنت";
        }
        if(!error.equals(""))
            displayError(error);
    }
    public void getData()
    {
        HashMap<String,String> map=new HashMap<>();

        // The map is empty, so no key or client id is sent. proccessFinish acts only on the
        // "getgroups" tag set here.
        String[] params= Generic.paramsPost("android/getOpsGroup","POST");
        getData getfill=new getData(this,map,null,null,"getgroups");
        getfill.delegate=this;
        getfill.execute(params);
    }
}
