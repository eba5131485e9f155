/*
 * Displays transfer details: the string from Generic.getCustomerBank is parsed as HTML and shown
 * in one TextView under a fixed title.
 */
package velvetor.yemoney;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;

public class InfoBank extends AppCompatActivity {

    public TextView infobank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_bank);
        setTitle("معلومات التحويل");
        infobank=(TextView) findViewById(R.id.infobank);
        // Tags in the returned string render as styling rather than as literal text.
        infobank.setText(Html.fromHtml(Generic.getCustomerBank(this)));
    }
}
