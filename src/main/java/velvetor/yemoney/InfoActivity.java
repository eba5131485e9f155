/*
 * Displays customer information: the string from Generic.getCustomerInfo is parsed as HTML and
 * shown in one TextView under a fixed title.
 */
package velvetor.yemoney;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;

public class InfoActivity extends AppCompatActivity {

    public TextView infobank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle("معلومات مهمة");
        infobank=(TextView) findViewById(R.id.infobank);
        // Parsing as HTML makes tags in the string render as styling instead of literal text.
        infobank.setText(Html.fromHtml(Generic.getCustomerInfo(this)));
    }
}
