/*
 * Fetches the logged-in client's report totals from the server and shows them. onCreate binds the
 * views and calls sendRequest at once. getData runs the POST in the background and hands the raw
 * reply to proccessFinish, which parses the JSON, fills the two sum labels, hides the loader and
 * shows whatever text is left in the error field.
 */
package velvetor.yemoney;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.HashMap;

import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity implements intefraceAsync {
    /**
     * Written by proccessFinish from each reply and read after parsing to decide whether the error
     * label is shown.
     */
    public String error="";
    public String success="";
    public TextView loader;
    public TextView txterrorreport;
    public TextView txtsumpaid,txtsummust,lblsumabs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setTitle("التقرير");
        txtsumpaid=(TextView)findViewById(R.id.lblsumforclient);
        txtsummust=(TextView)findViewById(R.id.lblsummustclient);
        loader=(TextView)findViewById(R.id.loadergifreport);
        txterrorreport=(TextView)findViewById(R.id.txterrorreport);
        lblsumabs=(TextView)findViewById(R.id.lblsumabs);
        sendRequest();

    }

    @Override
    public void proccessFinish(String resutl,String type)
    {
        if (Generic.isNetworkAvailable(this))  {

            try {
                JSONObject jb = new JSONObject(resutl);
                String getsuccess = jb.getString("success");
                String geterror = jb.getString("error");
                success = getsuccess;
                error = geterror;
                // Both conditions must hold: success "1" with error "" fills the sums, while
                // success "" with error "" fills nothing and only hides the loader.
                if (!success.equals("") && error.equals("")) {
                    if (type.equals("getreport")) {
                        // The totals come from data.summust and data.sumpaids, and a missing key
                        // throws into the catch below. Both are parsed as HTML, so markup in the
                        // server's text renders in the labels.
                        JSONObject jd = jb.getJSONObject("data");
                        String summust = jd.getString("summust");
                        String sumpaid = jd.getString("sumpaids");
                        txtsummust.setText(Html.fromHtml(summust));
                        txtsumpaid.setText(Html.fromHtml(sumpaid));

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
            error="يجب الاتصال بالانترنت";
        }
        // The loader is hidden on every path, including a parse failure and no network, because
        // sendRequest made it visible.
        loader.setVisibility(View.GONE);
        if(!error.equals(""))
        {
            txterrorreport.setText(error);
            txterrorreport.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    public void sendRequest()
    {
        txterrorreport.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        HashMap<String,String> senddata=new HashMap<>();
        // The client id from Generic.getInfoClient goes in the POST body with the API key. The tag
        // getreport is the type that proccessFinish checks for.
        senddata.put("client_id",Generic.getInfoClient(this).get("client_id"));
        senddata.put("key",Generic.keyApi);
        String[] params=Generic.paramsPost("android/getReport","POST");
        getData getdata=new getData(this,senddata,null,null,"getreport");
        getdata.delegate=this;
        // Below API 11 plain execute is the only choice. From API 11 on, SERIAL_EXECUTOR queues
        // this task behind any other AsyncTask in the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getdata.execute(params);
        else
            getdata.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }
}
