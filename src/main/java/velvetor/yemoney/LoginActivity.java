/*
 * Login screen that checks both fields are filled, then posts the login, password and API key to
 * the android/login endpoint through a getData task, which also receives the login button and a
 * "login" tag. Links open the about, places and registration screens. A static label and the
 * static setResult let code outside the activity show the login outcome. If Generic.isLogin
 * already reports a session, the activity finishes. Back leaves it for MainActivity.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {

    public TextView gotoabout,gotoplaces;
    private Button btnlogin;
    public static TextView lblresultlogin;
    public TextView lblgotoreg,txttermslogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setTitle(R.string.app_name);

        gotoabout=(TextView) findViewById(R.id.gotoabout);
        gotoabout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(LoginActivity.this, AbountActivity.class);
                startActivity(intent);
            }
        });

        // finish() does not stop onCreate, so the remaining views and listeners are still bound
        // before the activity is destroyed.
        if(Generic.isLogin(this)){
            finish();
        }

        lblgotoreg=(TextView) findViewById(R.id.lblgotoregister);
        gotoplaces=(TextView) findViewById(R.id.gotoplaces);
        gotoplaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, PlaceActivity.class);
                startActivity(intent);
            }
        });
        lblgotoreg.setOnClickListener(gotoreg);
        btnlogin=(Button)findViewById(R.id.btnlogin);
        lblresultlogin=(TextView)findViewById(R.id.lblresultlogin);
        btnlogin.setOnClickListener(loginclick);
        txttermslogin=(TextView)findViewById(R.id.txttermslogin);
        txttermslogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(LoginActivity.this, AbountActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Needs onCreate to have run, because lblresultlogin is only assigned there; being static, the
     * field points at the label of the most recently created LoginActivity.
     */
    public static  void setResult(String result){
        lblresultlogin.setText(result);
    }

    public void login(){


        EditText loginField  = (EditText) findViewById(R.id.clientlogin);
        EditText passField  = (EditText) findViewById(R.id.clientpass);

        String clientLogin   = loginField.getText().toString();
        String clientpass   = passField.getText().toString();

        // The login is checked first, so with both fields empty only the login alert appears; a
        // value made of spaces is not empty and passes.
        if(clientLogin.equals("")){
            Generic.alert(this, "", "من فضلك قم بكتابة اسم الدخول");
        }else if(clientpass.equals("")){
            Generic.alert(this, "", "من فضلك قم بكتابة كلمة المرور");
        }
        else{

            final HashMap<String, String> map=new HashMap<String, String>();
            map.put("clientlogin",clientLogin);
            map.put("clientpass",clientpass);
            map.put("key",Generic.keyApi);

            // The resulting array becomes the varargs of execute and so reaches the task's
            // background work.
            String[] params=Generic.paramsPost("android/login","POST");

            (new getData(this,map,null,btnlogin,"login")).execute(params);
        }
    }
    private View.OnClickListener loginclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    private View.OnClickListener gotoreg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent in = new Intent();
            in.setClass(LoginActivity.this, registerActivity.class);
            startActivity(in);
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; MainActivity is then started with
        // FLAG_ACTIVITY_CLEAR_TOP, so if it is already in the task the activities above it are
        // cleared, and the isclose extra travels with the intent.
        super.onBackPressed();
        Intent i= new Intent();
        i.setClass(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("isclose","okis");
        startActivity(i);
        finish();
    }
}
