/*
 * Lets a logged-in user look up a nine-digit mobile number's current packages, choose from the
 * packages offered to it, and request new, renewed or removed packages. Each request posts through
 * the getData task, which calls back proccessFinish with a tag naming the request. A successful
 * lookup fills the row list, takes the payment type from the status text and then fetches the
 * offered packages into the radio group. The keyBagaClicked and linClicked fields carry a clicked
 * row from its Remove request to the reply that hides it.
 */
package velvetor.yemoney;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class ProductsActivity extends AppCompatActivity implements intefraceAsync {

    public TextView txtResponsebaga,txtStatusMobile;
    public EditText numbertel;
    public Button btnQuerybagat;
    public LinearLayout listQueryBagat;
    public RadioGroup radibagats;
    /**
     * keyBagaClicked holds the key of a lookup row whose removal awaits a reply, with "" meaning
     * none; typePaid holds the payment type from the last successful lookup and is sent with
     * getDataBagat.
     */
    public String keyBagaClicked="",typePaid="";
    /**
     * Row of the lookup list to hide once its Remove request succeeds.
     */
    public LinearLayout linClicked;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bagat);

        // Without a login the activity finishes and opens LoginActivity; setDefault is skipped, so
        // the view fields stay null.
        if(! Generic.isLogin(ProductsActivity.this)){
            Intent in=new Intent();
            in.setClass(ProductsActivity.this,LoginActivity.class);
            // REORDER_TO_FRONT brings a LoginActivity already in the task forward instead of
            // stacking a new one.
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(in);
        }else {
            setDefault();
        }

    }

    public void queryBagat(View view){
        final String mobile=numbertel.getText().toString();
        // A number passes only if it is non-empty, passes Generic.isNumeric and has exactly nine
        // characters, e.g. "123456789"; getDataBagat and actionBaga repeat this check.
        if(mobile.equals("") || ! Generic.isNumeric(mobile) || mobile.length() != 9 ){
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }else {
            txtResponsebaga.setText("جاري التحميل...");
        }
        HashMap<String, String> map=new HashMap<>();
        map.put("mobile",mobile);
        String []params= Generic.paramsPost("android/queryBagat","POST");
        // The last argument is the tag that proccessFinish compares to route the reply, so it must
        // match the strings there exactly.
        getData getDataAsync=new getData(ProductsActivity.this,map,null,null,"querybagat");
        // The delegate is set before execute so the reply reaches proccessFinish on this activity.
        getDataAsync.delegate=ProductsActivity.this;
        getDataAsync.execute(params);
    }
    public void setDefault(){
        radibagats  =  (RadioGroup) findViewById(R.id.radibagats);
        numbertel   =  (EditText) findViewById(R.id.numbertel);
        btnQuerybagat   = (Button) findViewById(R.id.btnQuery);
        listQueryBagat   = (LinearLayout) findViewById(R.id.listQueryBagat);
        txtResponsebaga = (TextView) findViewById(R.id.txtResponsebaga);
        txtStatusMobile = (TextView) findViewById(R.id.txtStatusMobile);
    }
    /**
     * Called from the lookup reply rather than by the user, so typePaid already holds the type
     * parsed from that reply's status.
     */
    public void getDataBagat(){
        final String mobile=numbertel.getText().toString();
        if(mobile.equals("") || ! Generic.isNumeric(mobile) || mobile.length() != 9 ){
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }else {
            txtResponsebaga.setText("جاري التحميل...");
        }
        HashMap<String, String> map=new HashMap<>();
        map.put("mobile",mobile);
        map.put("typepaid",typePaid);
        String []params= Generic.paramsPost("android/getDataBagat","POST");
        getData getDataAsync=new getData(ProductsActivity.this,map,null,null,"getDataBagat");
        getDataAsync.delegate=ProductsActivity.this;
        getDataAsync.execute(params);
    }
    /**
     * action is one of New, Renew or Remove; the reply is tagged actionbaga and ends in
     * setResponceActionBaga.
     */
    public void actionBaga(String action,String keybaga){
        final String mobile=numbertel.getText().toString();
        if(mobile.equals("") || ! Generic.isNumeric(mobile) || mobile.length() != 9 ){
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }else {
            txtResponsebaga.setText("جاري تنفيذ العملية...");
        }
        HashMap<String, String> map=new HashMap<>();
        map.put("action",action);
        map.put("bagakey",keybaga);
        map.put("mobile",mobile);
        String []params= Generic.paramsPost("android/actionBaga","POST");
        getData getDataAsync=new getData(ProductsActivity.this,map,null,null,"actionbaga");
        getDataAsync.delegate=ProductsActivity.this;
        getDataAsync.execute(params);
    }
    public void fillListBagat(ArrayList<HashMap<String, String>> listContent){
        // Old buttons are removed first so each reply replaces the offered list instead of
        // appending to it.
        radibagats.removeAllViews();
        for (HashMap<String, String> item: listContent){

            String bagaKey=item.get("baga_key");
            String bagaName=item.get("baga_arname");
            String bagaPaid=item.get("baga_paid");
            String bagaTypeLine=item.get("baga_typeline");
            String bagaPrice=item.get("baga_price");
            RadioButton radbtn=new RadioButton(ProductsActivity.this);
            // The label joins name and price, e.g. name "X" and price "100" give "X / 100".
            radbtn.setText(bagaName+" / "+bagaPrice);
            // The key rides on the button tag and is read back in the click handler.
            radbtn.setTag(bagaKey);
            radibagats.addView(radbtn);
            radbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bagaKey=v.getTag().toString();
                    // short keys mark section titles, not selectable packages
                    if(bagaKey.equals("") || bagaKey.length()<3){
                        Generic.alert(ProductsActivity.this,"","لا يمكن الاختيار! هـذا عنوان اختر باقة اخرى");
                        return;
                    }
                    showDialog(bagaKey);

                }
            });

        }
    }
    public void showDialog(String keybaga){
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // The dialog reports the tapped item's position, so this array's order must match the
        // switch below: 0 New, 1 Renew, 2 Remove.
        final String[] types = new String[] { "جديد","تجديد","الغاء"};
        final String finalKey=keybaga;
        b.setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which){
                            case 0:actionBaga("New",finalKey);
                                break;
                            case 1:actionBaga("Renew",finalKey);
                                break;
                            case 2:actionBaga("Remove",finalKey);
                                break;
                        }
                    }

        });
        b.show();
    }
    public void resultQueryBagat(ArrayList<HashMap<String, String>> listContent){
        listQueryBagat.removeAllViews();
        for (HashMap<String, String> item: listContent){
            // Declared final so the click listener below can capture it.
            final String bagaKey =item.get("baga_key");

            String bagaName=item.get("baga_name");
            // This row is captured by the listener and stored in linClicked so the reply can hide
            // it.
            LinearLayout lin=new LinearLayout(ProductsActivity.this);
            lin.setOrientation(LinearLayout.VERTICAL);
            TextView txt=new TextView(ProductsActivity.this);
            TextView txtAction=new TextView(ProductsActivity.this);
            txtAction.setTextColor(Color.parseColor("#e20b4a"));
            txt.setText(bagaName);

            txtAction.setTag(bagaKey);
            txtAction.setText("الغاء");

            lin.addView(txt);
            lin.addView(txtAction);
            lin.setBackgroundResource(R.drawable.bordershape);
            txtAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String keyBaga=null;
                    if(bagaKey!=null){
                        keyBaga=bagaKey;
                    }
                    // Recording the key and row lets setResponceActionBaga hide this row when the
                    // removal succeeds.
                    if(keyBaga!=null){
                        actionBaga("Remove",keyBaga);
                        keyBagaClicked=keyBaga;
                        linClicked=lin;
                    }else {
                        txtResponsebaga.setText("خطاء");
                    }
                }

            });
            listQueryBagat.addView(lin);

        }
        // Clears the loading text once the rows are built.
        txtResponsebaga.setText("");

    }

    public void setResponceActionBaga(String result,boolean type){
          txtResponsebaga.setText(result);
        // The row is hidden only on success and only when a lookup row started the action; actions
        // from the package dialog leave keyBagaClicked empty.
        if(type==true && ! keyBagaClicked.equals("")){
          linClicked.setVisibility(View.GONE);
        }
        // The clicked row is settled by this reply, so a later dialog action hides no row.
        keyBagaClicked="";
    }
    @Override
    public void proccessFinish(String result,String TypeService) {
        String success="",error="";
        try {
            JSONObject jb=new JSONObject(result);
            // getString throws when a key is missing, which lands in the catch below and shows the
            // fixed read-failure message.
            success=jb.getString("success");
            error=jb.getString("error");

            // A reply fails when success is empty or error is non-empty, e.g.
            // {"success":"ok","error":"x"} counts as a failure.
            if(success.equals("") || ! error.equals("")){
                if(TypeService.equals("actionbaga")){
                    setResponceActionBaga(error,false);
                }
                if(TypeService.equals("querybagat")){
                    txtResponsebaga.setText(error);
                }
            }else {

            if(TypeService.equals("getDataBagat")){
                JSONArray jr= jb.getJSONArray("data");
                ArrayList<HashMap<String, String>> dataContent=new ArrayList<>();

                // Each data object becomes a map of its keys to their values as strings.
                for (int idata=0;idata<jr.length();idata++){
                    JSONObject jodata= jr.getJSONObject(idata);
                    String key,val;
                    HashMap<String, String> map=new HashMap<>();
                    Iterator<String> iter = jodata.keys();

                    while (iter.hasNext()) {
                        key = iter.next();
                        try {
                            Object value = jodata.get(key);
                            val=null;
                            if(value!=null) {
                                val = value.toString();
                            }
                            map.put(key, val);
                        } catch (JSONException e) {}
                    }
                    dataContent.add(map);
                }
                // An empty array leaves the earlier radio buttons and the loading text in place.
                if(dataContent.size()>0){
                    txtResponsebaga.setText("");
                    fillListBagat(dataContent);
                }

            }

            if(TypeService.equals("querybagat")){
                JSONArray jr= jb.getJSONArray("data");
                ArrayList<HashMap<String, String>> dataContent=new ArrayList<>();

                // Same conversion as above, except values default to "" instead of null.
                for (int idata=0;idata<jr.length();idata++){
                    JSONObject jodata= jr.getJSONObject(idata);
                    String key,val;
                    HashMap<String, String> map=new HashMap<>();
                    Iterator<String> iter = jodata.keys();

                    while (iter.hasNext()) {
                        key = iter.next();
                        try {
                            Object value = jodata.get(key);
                            val="";
                            if(value!=null) {
                                val = value.toString();
                            }
                            map.put(key, val);
                        } catch (JSONException e) {}
                    }
                    dataContent.add(map);
                }
                // An empty list clears the earlier lookup's rows, whose keys belong to another number.
                resultQueryBagat(dataContent);
                // the last ':'-separated part of the status is the payment type
                String []cuts=success.split(":");
                // The guard matters because a status of only separators, e.g. ":", splits into an
                // empty array; typePaid then keeps its earlier value.
                if(cuts.length>0){
                    typePaid=cuts[(cuts.length)-1];

                }
                // Runs after typePaid is set, so the package fetch sends the type from this reply.
                getDataBagat();
                txtStatusMobile.setText(success);
            }
            // Success text is shown and, when a lookup row started the removal, that row is
            // hidden.
            if(TypeService.equals("actionbaga")){
                setResponceActionBaga(success,true);
            }
            }
        }catch (Exception e){
            // Any exception in parsing or in the handlers above, including a non-JSON result, ends
            // here.
            error="خطأ اثناء قراءة البيانات";
        }
        // Shows the error for every tag, including getDataBagat failures, which have no branch of
        // their own above.
        if(!error.equals("")){
            txtResponsebaga.setText(error);
        }

    }



}
