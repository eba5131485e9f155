/*
 * Moves an amount from the client's balance to another client, after showing the recipient's name
 * for confirmation. The three request methods each post through getData with their own tag, and
 * proccessFinish sorts the replies by that tag. The state shared between them is clientid,
 * clientxt and confirmTransfer. transfer compares the typed id with clientid, and when the two
 * differ it starts a lookup whose reply calls transfer again. sendRequestData disables btntransfer
 * until a reply to the transfer enables it again.
 */
package velvetor.yemoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Transfers an amount from the client's balance to another client id. It loads the balance on
 * start and looks up the recipient name when the id field loses focus, or before confirming a
 * transfer to an id not looked up yet. Responses are routed by the type tags "daily", "getclient"
 * and "getbalance".
 */
public class TransferActivity extends AppCompatActivity implements intefraceAsync {
    public EditText tocidtxt,amountxt,balancefield;
    public TextView txtresult,txtname,txtbalance;
    public Button btntransfer;
    /** clientid is the id whose name was last asked for; confirmTransfer asks its reply to confirm. */
    public String clientxt="",clientid="";
    /**
     * Set by transfer just before a lookup. It is cleared once the getclient reply is handled,
     * whether that reply is a success or an error.
     */
    public boolean confirmTransfer=false;
    /**
     * Static, so it refers to the most recently created TransferActivity. It is assigned at the
     * end of onCreate.
     */
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        setTitle("الحوالات");
        txtname=(TextView)findViewById(R.id.txtname);
        txtresult=(TextView)findViewById(R.id.txtresult);
        btntransfer=(Button) findViewById(R.id.btntransfer);
        tocidtxt=(EditText)findViewById(R.id.toclient_id);
        amountxt=(EditText)findViewById(R.id.amount);
        balancefield=(EditText)findViewById(R.id.balance);
        txtbalance=(TextView)findViewById(R.id.txtbalance);
        setBar();
        getBalance();

        tocidtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // clientxt changes only through a lookup. If the id is edited without leaving the
                // field, transfer looks the name up first.
                if (!hasFocus) {
                    String tocid=tocidtxt.getText().toString();
                    if (!tocid.isEmpty()) {
                        getClient(tocid);
                    }

                }
            }
        });

        context=this;


    }
    public void gotoContacts(View view)
    {
        Intent in=new Intent();
        // A Class object is Serializable, so it can be put as an extra under the key
        // transferClass.
        in.putExtra("transferClass",TransferActivity.class);
        in.setClass(this,ContactsActivity.class);
        startActivity(in);
    }
    public void setBar() {
        // The same kind of custom centred title bar as ServiceActivity.setBar, but with fixed
        // text.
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
            tv.setText("تحويل من رصيد التأمين");
            tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(tv);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The check runs only for ACTION_UP and ACTION_MOVE, and only while an EditText holds
        // focus. Focused views whose class is in android.webkit are skipped.
        View v = getCurrentFocus();

        // Hide the keyboard when touching outside the focused text field
        if (v != null
                && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText
                && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the field's parent coordinates. For a field at
            // screen x 100 with left 20, a touch at raw x 50 gives 50 + 20 - 100 = -30. That is
            // less than left, so the keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight()
                    || y < v.getTop() || y > v.getBottom()) {

                Generic.hideKeyboard(this);
            }

        }
        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent(ev);
    }
    public void transfer(View view)
    {
        final String tocid=tocidtxt.getText().toString();
        final String amount=amountxt.getText().toString();
        // The checks run in order and stop at the first failure, each with its own alert. No
        // request is sent in those cases.
        if(tocid.isEmpty())
        {
            Generic.alert(this,"خطأ","من فضلك اكتب رقم العميل!");
        }
        else if(amount.isEmpty())
        {
            Generic.alert(this,"خطأ","من فضلك اكتب المبلغ المراد تحويله!");
        }
        else if(!Generic.isNumeric(amount))
        {
            Generic.alert(this,"خطأ","المبلغ غير صحيح!");
        }
        else if(!tocid.equals(clientid))
        {
            // The name held is another id's: the lookup's reply brings the confirmation.
            confirmTransfer=true;
            getClient(tocid);
        }
        else
        {
            // The dialog shows clientxt, the name from the last successful lookup. Only the
            // positive button sends the request, using the id and amount read when transfer was
            // called.
            new AlertDialog.Builder(this)
                    .setTitle("تحويل رصيد")
                    .setMessage("سيتم تحويل من رصيدك مبلغ وقدره:"+amount+" الى حساب العميل: "+clientxt+".\n هل توافق؟")
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton("موافق",new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            sendRequestData(tocid,amount);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    @Override
    public void proccessFinish(String resultr,String type)
    {
        String error="";
        if (Generic.isNetworkAvailable(this)) {
            try {
                JSONObject jb = new JSONObject(resultr);
                String getsuccess = jb.getString("success");
                String geterror = jb.getString("error");
                String success=getsuccess;
                error=geterror;

                // Branching depends only on an empty error. success is not checked, so an empty
                // success with an empty error still counts as a result.
                if(error.isEmpty()) {
                    if(type.equals("daily")) {
                        txtresult.setText(success);
                        btntransfer.setEnabled(true);
                        return;
                    }
                    else if(type.equals("getclient"))
                    {
                        // clientid was set when the lookup was sent. After the name is stored, a
                        // pending confirmation calls transfer again, which reaches the dialog
                        // branch as long as the id field still holds that id.
                        txtname.setText(success);
                        clientxt=success;
                        if(confirmTransfer) {
                            confirmTransfer=false;
                            transfer(btntransfer);
                        }
                        return;
                    }
                    else if(type.equals("getbalance"))
                    {
                        // The balance text fills both the balance field and its label.
                        balancefield.setText(success);
                        btntransfer.setEnabled(true);
                        txtbalance.setText(success);
                        return;
                    }
                }
                else
                {
                    // A failed lookup shows the error where the name goes and drops any pending
                    // confirmation, so no dialog appears.
                    if(type.equals("getclient"))
                    {
                        txtname.setText(error);
                        clientxt="";
                        confirmTransfer=false;
                        btntransfer.setEnabled(true);
                        return;
                    }
                    else if(type.equals("daily"))
                    {
                        txtresult.setText(error);
                        btntransfer.setEnabled(true);
                        return;
                    }
                    else if(type.equals("getbalance"))
                    {
                        balancefield.setText(error);
                        btntransfer.setEnabled(true);
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                error="خطأ اثناء قراءة البيانات";
            }
        }
        else
        {
            error="لا يوجد اتصال بالانترنت";
        }
        // Reached on a parse failure, with no network, or when the tag matches no branch. In the
        // last case the server's error text, if any, goes to txtresult.
        if(!error.isEmpty())
        txtresult.setText(error);
        btntransfer.setEnabled(true);


    }
    public void sendRequestData(String tocid,String amount)
    {
        // The button stays disabled until proccessFinish handles the daily reply, so taps on it
        // are ignored in the meantime.
        txtresult.setText("جاري التنفيذ...");
        btntransfer.setEnabled(false);
        HashMap<String,String> senddata=new HashMap<>();
        senddata.put("tocid",tocid);
        senddata.put("amount",amount);
        String[] params=Generic.paramsPost("android/daily","POST");

        getData getdata=new getData(this,senddata,null,null,"daily");
        getdata.delegate=this;
        // THREAD_POOL_EXECUTOR lets this task run alongside other pending tasks, such as a name
        // lookup, rather than queueing behind them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getdata.execute(params);
        else
            getdata.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }
    public void getClient(String tocid)
    {

        // clientid is set when the request is sent, before any reply arrives.
        clientid=tocid;
        HashMap<String,String> senddata=new HashMap<>();
        senddata.put("tocid",tocid);
        String[] params=Generic.paramsPost("android/getClient","POST");

        getData getdata=new getData(this,senddata,null,null,"getclient");
        getdata.delegate=this;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getdata.execute(params);
        else
            getdata.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    public void getBalance()
    {

        HashMap<String,String> senddata=new HashMap<>();
        // The body is empty. Only the path and the getbalance tag identify this request.
        String[] params=Generic.paramsPost("android/getBalance","POST");

        getData getdata=new getData(this,senddata,null,null,"getbalance");
        getdata.delegate=this;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getdata.execute(params);
        else
            getdata.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }

}
