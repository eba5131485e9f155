/*
 * Links a web session to this client by scanning a code with the ZXing IntentIntegrator.
 * scanBarCode starts the scanner, and onActivityResult passes the scanned text to registerWebApp.
 * registerWebApp posts it to android/registerWebApp, and proccessFinish shows the server's reply
 * in txtresult.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.HashMap;

import org.json.JSONObject;

public class WebAccessActivity extends AppCompatActivity implements intefraceAsync {
    public TextView txtresult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_access);
        txtresult=(TextView)findViewById(R.id.txtresult);

    }
    @Override
    public void proccessFinish(String resultr,String type)
    {
        // error starts with a fixed message, so a reply that fails to parse or lacks the error key
        // is reported as a failure. Any success read before the throw is then ignored.
        String success="";
        String error="خطأ اثنا محاولة الحصول على البيانات!";
        try {
            JSONObject jb = new JSONObject(resultr);
            success = jb.getString("success");
            error = jb.getString("error");
        }
        catch (Exception ex)
        {}
        if(!error.equals("")) {
            txtresult.setText(error);
        }
        else{
            txtresult.setText(success);
        }
    }
    public void registerWebApp(String code)
    {
        HashMap<String,String> senddata=new HashMap<>();
        senddata.put("code",code);
        String[] params=Generic.paramsPost("android/registerWebApp","POST");
        // The tag allowdescktop is never checked in proccessFinish, which treats every reply the
        // same way.
        getData getdata=new getData(this,senddata,null,null,"allowdescktop");
        getdata.delegate=this;
        getdata.execute(params);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns a result code other than RESULT_OK and is ignored.
        // parseActivityResult returns null for request codes that do not belong to the scanner.
        if (resultCode == RESULT_OK) {

            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {

                String scannedNumber = scanResult.getContents();
                registerWebApp(scannedNumber);

            }
        }
    }

    public void scanBarCode(View view)
    {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();

    }
}
