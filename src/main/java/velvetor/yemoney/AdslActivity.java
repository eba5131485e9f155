/*
 * Lets a customer pay or query a landline or ADSL account. onCreate binds the views, styles the
 * action bar and requests the current balance. query and bill are wired from the layout by their
 * View argument; they validate the fields and hand off to sendRequest, which posts the action,
 * phone, amount and a type code to the server through getData. Each reply comes back to
 * proccessFinish with the tag given to getData, "getbalance" or "post", and that tag picks the
 * label to fill. The buttons are disabled while a request runs, and proccessFinish re-enables them
 * on every reply.
 */
package velvetor.yemoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.HashMap;

import org.json.JSONObject;

public class AdslActivity extends AppCompatActivity implements intefraceAsync{

    /**
     * txtresult shows request progress, results and every error; txtbalance shows only a
     * successful balance reply.
     */
    public TextView txtresult,txtbalance;
    public EditText telfield;
    public EditText amountfield;
    public RadioButton radioAdsl,radioLocal;
    public Button btnquery,btnbill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adsl);

        setTitle("الهاتف الثابت والنت الارضي");

        txtresult = (TextView) findViewById(R.id.txtresult);

        telfield = (EditText) findViewById(R.id.numbertel);
        amountfield = (EditText) findViewById(R.id.amount);

        btnquery = (Button) findViewById(R.id.btnquery);
        btnbill = (Button) findViewById(R.id.btnbill);

        radioAdsl = (RadioButton) findViewById(R.id.radioadsl);
        radioLocal = (RadioButton) findViewById(R.id.radiolocal);

        txtbalance = (TextView) findViewById(R.id.txtbalance);

        setBar();
        // Runs after the views are bound, because its reply writes into txtbalance and re-enables
        // both buttons.
        getBalance();
    }

    public void getBalance(){

        // The balance request sends no fields of its own; the "getbalance" tag passed to getData
        // is what routes the reply to txtbalance.
        HashMap<String, String> map = new HashMap<>();
        final String[] params = Generic.paramsPost("android/getBalance", "POST");
        getData getDataAsync = new getData(AdslActivity.this, map, null, null, "getbalance");
        getDataAsync.delegate = this;

        // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
        // executor lets this request run alongside others; older releases only offer execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            getDataAsync.execute(params);
        }
    }

    public void setBar(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            // Zero elevation removes the bar's shadow under the custom title.
            actionBar.setElevation(0);

            TextView tv = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            tv.setText("الهاتف الثابت والنت الارضي");
            tv.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);

            // Setting DISPLAY_SHOW_CUSTOM alone hides the default title set by setTitle, so the
            // centered white bold 24dp TextView becomes the only heading.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();

        // Acts only while an EditText has focus and the finger is lifted or moving; views whose
        // class lives under android.webkit are excluded by name.
        if (v!=null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen touch into the field's parent coordinates. For example, with
            // the field's left at 20 and its screen x also 20, a touch at rawX 300 gives x = 300 +
            // 20 - 20 = 300; that is past a right edge of 220, so the keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                Generic.hideKeyboard(this);
        }
        // The event is always passed on, so the touched view still gets the tap after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }

    public void bill(View view){

        final String amount = amountfield.getText().toString();
        final String mobile = telfield.getText().toString();

        // Checks run in the order amount present, amount numeric, type chosen, phone present, and
        // only the first failing one is reported.
        if(amount.isEmpty()){
            Generic.alert(AdslActivity.this,"خطأ","من فضلك اكتب المبلغ !");
        }
        else if(!Generic.isNumeric(amount)){
            Generic.alert(AdslActivity.this,"خطأ","المبلغ غير صحيح!");
        }
        else if(!radioAdsl.isChecked() && !radioLocal.isChecked()){
            Generic.alert(AdslActivity.this,"خطأ","اختر من فضلك النوع!");
        }
        else if(mobile.isEmpty()){
            Generic.alert(AdslActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
        }
        else{
            String title;
            final String numtype;
            // The ADSL radio maps to numtype "5" and the other type to "4"; query uses the same
            // mapping.
            if(radioAdsl.isChecked()){title = "تسديد الانترنت الارضي ADSL"; numtype = "5";}else{title = "تسديد الهاتف الثابت"; numtype = "4";}
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("سيتم تسديد مبلغ: "+amount+" ريال من رصيدك! هل توافق؟")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The button is disabled only after the user confirms, so cancelling
                            // leaves it usable; proccessFinish re-enables it when the reply
                            // arrives.
                            btnbill.setEnabled(false);
                            txtresult.setText("جاري التنفيذ...");
                            sendRequest("bill",numtype);

                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

    }

    public void query(View view){

        final String mobile = telfield.getText().toString();

        // Querying needs no amount, so only the type and phone are checked; sendRequest still
        // sends whatever the amount field holds, even if it is empty.
        if(!radioAdsl.isChecked() && !radioLocal.isChecked()){
            Generic.alert(AdslActivity.this,"خطأ","اختر من فضلك النوع!");
        }
        else if(mobile.isEmpty()){
            Generic.alert(AdslActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
        }
        else{
            final String numtype;
            if(radioAdsl.isChecked()){numtype = "5";}else{numtype = "4";}

            btnquery.setEnabled(false);
            txtresult.setText("جاري التنفيذ...");
            sendRequest("query",numtype);
        }

    }

    @Override
    public void proccessFinish(String response, String type) {

        String success = "";
        String error ="";

        // Without a network the response is not parsed at all, and the no-connection message goes
        // to txtresult.
        if(Generic.isNetworkAvailable(this)){

            try {
                // The reply must carry both "success" and "error" keys; a missing key or non-JSON
                // text throws and becomes the read-error message.
                JSONObject jb = new JSONObject(response);
                String getsuccess = jb.getString("success");
                String geterror = jb.getString("error");
                success = getsuccess;
                error = geterror;
                // Success text is shown only when error is empty. A nonempty error goes to
                // txtresult whichever request it came from, the balance request included.
                if(error.isEmpty()){
                    if(type.equals("post")){
                        txtresult.setText(success);
                    }
                    if(type.equals("getbalance")){
                        txtbalance.setText(success);
                    }
                }
            }
            catch (Exception s){
                error = "خطأ اثناء قراءة البيانات";
            }

        }
        else{
            error = "لا يوجد اتصال بالانترنت";
        }

        if(!error.isEmpty()){
            txtresult.setText(error);
        }

        // Both buttons are re-enabled on every reply, success or failure, so even the balance
        // reply re-enables them.
        btnbill.setEnabled(true);
        btnquery.setEnabled(true);

    }

    public void sendRequest(String action,String numtype){

        // The fields are read again here rather than passed in, so the values posted are those
        // current when the request is sent.
        final String amount = amountfield.getText().toString();
        final String mobile = telfield.getText().toString();

        HashMap<String, String> map = new HashMap<>();
        map.put("action",action);
        map.put("mobile",mobile);
        map.put("amount",amount);
        map.put("numtype",numtype);

        // Every bill and query goes to the same "android/post" endpoint, and the action key tells
        // them apart.
        final String[] params = Generic.paramsPost("android/post", "POST");

        getData getDataAsync = new getData(AdslActivity.this, map, null, null, "post");
        getDataAsync.delegate = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            getDataAsync.execute(params);
        }

    }
}
