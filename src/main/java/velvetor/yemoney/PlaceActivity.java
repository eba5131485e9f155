/*
 * Fetches the list of places from the android/getPlaces endpoint and shows each record as a
 * tappable text row. Tapping a row stores that customer's fields through Generic.setCustomer and
 * opens MainActivity. getData starts the request and clears earlier rows, and proccessFinish
 * builds the rows or shows an error. Tapping the error label retries the request.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceActivity extends AppCompatActivity implements intefraceAsync {
    public LinearLayout linplaces;
    public TextView txterrorplace, lblloadplaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        this.setTitle(getString(R.string.app_name));
        // A failure while setting up the views or starting the request is shown as an alert that
        // includes the exception text.
        try {

            linplaces = (LinearLayout) findViewById(R.id.linplaces);
            txterrorplace = (TextView) findViewById(R.id.txterrorplace);
            lblloadplaces = (TextView) findViewById(R.id.lblloadplaces);

            txterrorplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getData();
                }
            });

            getData();
        }catch(Exception ex){
            Generic.alert(this,"خطأ تقني!","الرجاء عرض الرسالة التالية للمدير الفني والتقني. الخطأ:"+ex);
        }

    }

    /**
     * Back returns to MainActivity with clear-top and the "isclose" extra, instead of leaving this
     * screen on the stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent();
        i.setClass(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("isclose", "okis");
        startActivity(i);
       finish();
    }

    @Override
    public void proccessFinish(String response, String type) {
        String error="";
        // Connectivity is checked when the reply arrives. Without a network the reply is ignored
        // and the connection error is shown.
        boolean isnet = Generic.isNetworkAvailable(this);

        if (isnet==true) {
            try {
                JSONObject jb = new JSONObject(response);
                // [1] Check the data for errors. if exist , show errors.
                String getsuccess = jb.getString("success"), geterror = jb.getString("error");
                String success = getsuccess;
                error = geterror;
                //if the data is OK
                if (!success.equals("") && error.equals("")) {
                    if (type.equals("getplaces")) {
                        JSONArray jr = jb.getJSONArray("data");
                        // looping through all data
                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            // Every customer field is required. A missing one throws, which shows
                            // the read error while the rows already added stay on screen.
                            String id = jodata.getString("customer_id");
                            final String name = jodata.getString("customer_name");
                            final String ename = jodata.getString("customer_ename");
                            final String address = jodata.getString("customer_address");
                            final String tel = jodata.getString("customer_tel");
                            final String note = jodata.getString("customer_note");
                            final String info = jodata.getString("customer_info");
                            final String terms = jodata.getString("customer_terms");
                            final String bank = jodata.getString("customer_bank");

                            TextView txtname = new TextView(this);
                            txtname.setText(name + " / " + address);
                            txtname.setPadding(6, 16, 6, 16);
                            txtname.setTextColor(Color.parseColor("#FF3594DC"));
                            txtname.setBackgroundResource(R.drawable.bordershape);
                            txtname.setTextSize(18);

                            // The tag carries the customer id, which the click handler reads back
                            // from the tapped view.
                            txtname.setTag(id);
                            // This combined text is stored as the customer's description and is
                            // also shown in the confirmation toast.
                            final String txt = name + " " + address + " " + ename + " " + tel;
                            txtname.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    // finish the current
                                    finish();
                                    // get clicked ID
                                    String id = v.getTag().toString();
                                    // store the selected customer
                                    Generic.setCustomer(PlaceActivity.this,id,txt,name,tel,address,note,ename,info,terms,bank);
                                    Toast.makeText(PlaceActivity.this, "تم تحديث الاتصال:" + txt, Toast.LENGTH_SHORT).show();
                                    // goto main activity
                                    Intent in = new Intent();
                                    in.setClass(PlaceActivity.this, MainActivity.class);
                                    startActivity(in);
                                    finish();
                                }
                            });
                            linplaces.addView(txtname);
                        }
                    }
                }
            } catch (Exception e) {
                error = "خطأ اثناء قراءة البيانات";
            }
        } else {
            error = "خطأ: يجب الاتصال بالانترنت";
        }
        // The error label is also the retry button, because tapping it calls getData again.
        if (error.equals("") == false) {

            txterrorplace.setText(error);
            txterrorplace.setVisibility(View.VISIBLE);
        }
        // The loading label is hidden in every case, whether the reply succeeded, failed or came
        // with no network.
        lblloadplaces.setVisibility(View.GONE);

    }
    /**
     * Hides the error, shows the loader and clears the old rows before a new request, so a retry
     * never duplicates rows.
     */
    public void getData() {

        txterrorplace.setVisibility(View.GONE);
        lblloadplaces.setVisibility(View.VISIBLE);
        // a retry lists the places afresh
        linplaces.removeAllViews();


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", Generic.keyApi);

        String[] paramspost = Generic.paramsPost("android/getPlaces", "POST");
        getData mytask = new getData(this, params, null, null, "getplaces");
        mytask.delegate = this;
        // The reply comes back in proccessFinish with type "getplaces".
        mytask.execute(paramspost);

    }
}
