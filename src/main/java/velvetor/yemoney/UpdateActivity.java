/*
 * Shows the installed version code and offers two links to a newer build: the store page for this
 * package id and the site at Generic.baseUrl. Each link opens through an ACTION_VIEW intent.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;

public class UpdateActivity extends AppCompatActivity {
    public TextView txtgotosite,txtgoplay,versioncodetext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setTitle("تحديث التطبيق");
        txtgotosite=(TextView)findViewById(R.id.txtgotosite);
        txtgoplay=(TextView)findViewById(R.id.txtgotoappstore);
        versioncodetext=(TextView)findViewById(R.id.versioncodetext);
        // versionCode is the integer build number from the manifest. If the lookup throws, the
        // label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versioncode = pInfo.versionCode;
            String versionNumber = String.valueOf(versioncode);
            versioncodetext.setText("اصدار التطبيق: " + versionNumber);
        }
        catch (Exception ex)
        {

        }

        txtgoplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The market scheme is handled by whichever installed app registers it. If none
               // does, startActivity throws ActivityNotFoundException.
               Intent site=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=velvetor.yemoney"));
               startActivity(site);
            }
        });
        txtgotosite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the base URL in whatever app handles web links.
                i.setData(Uri.parse(Generic.baseUrl));
                startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
