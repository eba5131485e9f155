/*
 * Fills an about screen. The customer terms, name, second name, address, phone and note come from
 * Generic as HTML and are rendered into their labels. The version label shows the app's
 * versionCode, and tapping the site label opens Generic.baseUrl. Everything happens once in
 * onCreate, so the values change only when the activity is recreated.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;

public class AbountActivity extends AppCompatActivity {

    public TextView lblgotositeabout,lblvcabout;
    public TextView nameabout,enameabout,telabout,addressabout,noteabout;

    public TextView txtdesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("حول التطبيق");
        setContentView(R.layout.activity_abount);

        lblgotositeabout = (TextView) findViewById(R.id.lblgotositeabout);
        lblvcabout = (TextView) findViewById(R.id.lblvcabout);

        txtdesc =(TextView) findViewById(R.id.txtdescription);
        // Html.fromHtml turns the stored markup into styled text, so tags in the terms appear as
        // formatting rather than as raw text.
        txtdesc.setText(Html.fromHtml(Generic.getCustomerTerms(this)));

        try
        {
            // Reads this app's own package info with no flags; versionCode is the integer build
            // number, so the label shows that number rather than the versionName string.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versioncode = pInfo.versionCode;
            String versionNumber = String.valueOf( versioncode );

            lblvcabout.setText("اصدار التطبيق: "+versionNumber);
        }
        catch (Exception s){

        }

        lblgotositeabout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on the parsed URL lets the system pick an app that can open it,
                // usually a browser.
                Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(Generic.baseUrl));
                startActivity(site);
            }
        });

        nameabout = (TextView) findViewById(R.id.nameabout);
        enameabout = (TextView) findViewById(R.id.enameabout);
        telabout = (TextView) findViewById(R.id.telabout);
        addressabout = (TextView) findViewById(R.id.addressabout);
        noteabout = (TextView) findViewById(R.id.noteabout);

        nameabout.setText(Html.fromHtml(Generic.getCustomerName(this)));
        enameabout.setText(Html.fromHtml(Generic.getCustomereName(this)));
        addressabout.setText(Html.fromHtml(Generic.getCustomerAddress(this)));
        telabout.setText(Html.fromHtml(Generic.getCustomerTel(this)));
        noteabout.setText(Html.fromHtml(Generic.getCustomerNote(this)));

    }
}
