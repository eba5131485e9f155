/*
 * Account confirmation screen: it shows instructions ending with the numbers from
 * Generic.getCustomerTel and displays the value from Generic.getDeviceNumber. copyNumberDevice
 * puts the phone's device ID on the clipboard through setClipboard, which picks the clipboard API
 * by platform level.
 */
package velvetor.yemoney;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import velvetor.yemoney.mClassess.Generic;

public class NumberDevice extends AppCompatActivity {

    public TextView txttosend;
    public TextView txtdevicenumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_device);
        setTitle("تأكيد الحساب");
        txttosend=(TextView)findViewById(R.id.txttosend);
        String s="لتأكيد الحساب قم بنسخ رقم الجهاز بواسطة النقر على الزر التالي من ثم قم بارسال رقم الجهاز عن طريق الرسائل النصية من رقم التلفون المسجل لديك في بياناتك الشخصية الى رقم من الارقام التالية: ";
        s+= Generic.getCustomerTel(this);
        txttosend.setText(s);
        txtdevicenumber=(TextView)findViewById(R.id.txtdevicenumber);
        txtdevicenumber.setText(Generic.getDeviceNumber(this));

    }

    /**
     * A public void method taking a View matches the form that a layout's onClick attribute calls.
     */
    public  void copyNumberDevice(View v) {
        try{
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // The ID is read again from TelephonyManager instead of from the label; getDeviceId
            // can throw SecurityException without phone-state permission, and any exception shows
            // the error toast.
            String numberd= telephonyManager.getDeviceId();
            setClipboard(this,numberd);
            Toast.makeText(this,"تم النسخ",Toast.LENGTH_SHORT).show();
        }catch (Exception ex){
            Toast.makeText(this,"خطأ!",Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    public  void setClipboard(Context context, String text) {
        // Below API 11 only the android.text clipboard exists; newer levels use the content
        // ClipboardManager with a labelled ClipData.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("تم النسخ", text);
            clipboard.setPrimaryClip(clip);
        }
    }
}
