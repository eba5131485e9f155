/*
 * Lets the user pick a registered customer from the phone's contacts to fill in a transfer. A
 * background thread reads the contacts into parallel lists. On the main thread, the numbers that
 * start with 7 after normalisation are then sent to the server, and its reply pairs each matching
 * tel with a client_id. setLayouts draws one row per contact, and matched rows get a logo and a
 * click that hands the client id to TransferActivity and closes. Typing filters rows by name, and
 * filterbycustomer switches between all contacts and customers only.
 */
package velvetor.yemoney;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsActivity extends AppCompatActivity implements intefraceAsync{
    /**
     * listNames and listPhones are parallel: the same index is one contact. listNums holds only
     * the normalised numbers that start with 7, so its indexes do not line up with them.
     */
    ArrayList<String> listNames;
    ArrayList<String> listNums;
    /**
     * Parallel with listFindedcids: the tel at index i belongs to the client_id at index i. Both
     * hold numbers in resetPhone's normalised form.
     */
    ArrayList<String> listFindedNums; // num customers not all of os contacts
    ArrayList<String> listFindedcids;


    ArrayList<String> listSearchnames;
    ArrayList<String> listSearchnums;
    /**
     * True while every contact is shown, false after a name search or the customer filter.
     */
    boolean isAll;
    LinearLayout lincontent;
    ProgressDialog pd;
    EditText fieldtxtsearchnums;
    ArrayList<HashMap<String, String>> list;

    ArrayList<String> listPhones;
    /**
     * Taken from TransferActivity's static context, so a TransferActivity must already exist; rows
     * write into its tocidtxt.
     */
    TransferActivity transferClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        setTitle("المشتركين");

        setBar();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        lincontent = ((LinearLayout) findViewById(R.id.lincontent));
        lincontent.setFocusable(true);
        fieldtxtsearchnums = (EditText) findViewById(R.id.fieldtxtsearchnums);
        pd = new ProgressDialog(this);
        listPhones = new ArrayList<String>();
        listNames = new ArrayList<String>();
        listNums = new ArrayList<String>();
        listFindedNums = new ArrayList<String>();
        listFindedcids = new ArrayList<String>();

        listSearchnames = new ArrayList<String>();
        listSearchnums = new ArrayList<String>();
        transferClass = ((TransferActivity)TransferActivity.context);
        pd.setMessage("جاري عرض المشتركين...");
        pd.show();

        // Contacts are read off the main thread. Posting to lincontent then sends the request on
        // the main thread, only after the read is done, so listNums is complete.
        new Thread(new Runnable() {
            public void run() {
                getContacts();

                /*run on Main Thread*/
                lincontent.post(new Runnable() {
                    public void run() {
                        getContactsFromdb();
                    }
                });
            }
        }).start();

        fieldtxtsearchnums.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text filters by name; clearing the field redraws every contact.
                String txt = fieldtxtsearchnums.getText().toString();
                if(!txt.equals(""))
                    searchBytext(txt);
                else
                    setLayouts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Matches by case-sensitive substring on the display name: "Al" matches "Ali" but not "ali".
     * index keeps each name paired with the phone at the same position in listPhones.
     */
    public void searchBytext(String txt){
        isAll = false;
        listSearchnames = new ArrayList<String>();
        listSearchnums = new ArrayList<String>();
        int index=0;
        for(String name:listNames){
            if(name.contains(txt)){
                listSearchnums.add(listPhones.get(index));
                listSearchnames.add(name);
            }
            index++;
        }

        lincontent.removeAllViews();
        for (int i = 0; i < listSearchnames.size(); i++) {
            String name = listSearchnames.get(i);
            String phone = listSearchnums.get(i);
            boolean isCustomer = false;
            // A contact counts as a customer when its normalised number is among the server's tel
            // values.
            if (listFindedNums.contains(resetPhone(phone)))
                isCustomer = true;

            createRow(name,phone,isCustomer);
        }
    }

    /**
     * Toggles the view. From a filtered view (isAll false) it shows everyone; otherwise it shows
     * only customers and clears isAll. The dialog shown here is dismissed by setLayouts.
     */
    public void filterbycustomer(View view){
        if(!isAll){
            pd.setMessage("جاري عرض المشتركين...");
            pd.show();

            setLayouts();
        }
        else{
            isAll = false;
            listSearchnames = new ArrayList<String>();
            listSearchnums = new ArrayList<String>();
            int index = 0;
            for(String num:listPhones){
                if(listFindedNums.contains(resetPhone(num))) {
                    listSearchnums.add(num);
                    listSearchnames.add(listNames.get(index));
                }
                index++;
            }

            lincontent.removeAllViews();
            for (int i = 0; i < listSearchnames.size(); i++) {
                String name = listSearchnames.get(i);
                String phone = listSearchnums.get(i);
                createRow(name,phone,true);
            }
        }
    }

    /**
     * setLayouts runs after any reply, even one that fails to parse, so the list is always drawn
     * and the dialog dismissed; with no matches, no row is marked.
     */
    @Override
    public void proccessFinish(String response, String type) {

                try {
                    JSONObject jb = new JSONObject(response);
                    String success = jb.getString("success");
                    String error = jb.getString("error");
                    if(error.isEmpty()){
                    if (type.equals("getcontacts")){
                        JSONArray jr = jb.getJSONArray("data");
                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            listFindedNums.add(jodata.get("tel").toString());
                            listFindedcids.add(jodata.get("client_id").toString());
                        }
                    }
                    }
                } catch (Exception e) {

                }

        setLayouts();
    }

    public void getContactsFromdb(){
        HashMap<String,String> map = new HashMap<String,String>();
        String nums = "";
        for(String num : listNums){
           nums = nums+"@"+num;
        }
        map.put("nums",nums);

        String[] url = Generic.paramsPost("android/getContacts","POST");
        getData getDataAsync = new getData(this,map,null,null,"getcontacts");
        getDataAsync.delegate = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else getDataAsync.execute(url);
    }

    /**
     * Rebuilds a row for every contact and sets isAll.
     */
    public void setLayouts() {
        isAll= true;
        lincontent.removeAllViews();
        for (int i = 0; i < listNames.size(); i++) {
            String name = listNames.get(i);
            String phone = listPhones.get(i);
            boolean isCustomer = false;

            if(listFindedNums.contains(resetPhone(phone)))
                isCustomer = true;

            createRow(name,phone,isCustomer);
        }
        pd.dismiss();
    }


    /**
     * Strips spaces, dashes and parentheses, then +967 and 00967 wherever they appear. "+967 (71)
     * 123-4" becomes "711234".
     */
    public String resetPhone(String tel){
        return tel.replace(" ","").replace("-","").replace(")","")
                .replace("(","").replace("+967","").replace("00967","");
    }

    public void getContacts() {
        getContactList();
    }

    public void createRow(String name,String phone,boolean isCustomer){
        LinearLayout lin = new LinearLayout(this);
        lin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lin.setLayoutParams(lparam);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.parseColor("#eff0f1"));
        border.setStroke(1, Color.parseColor("#fcfdff"));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            lin.setBackgroundDrawable(border);
        else
            lin.setBackground(border);
        TextView txtname = new TextView(this);
        TextView txtphone = new TextView(this);


        LinearLayout.LayoutParams lparamtxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lparamtxtp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        txtname.setLayoutParams(lparamtxt);
        txtphone.setLayoutParams(lparamtxtp);
        txtname.setText(name);
        txtname.setTypeface(null, Typeface.BOLD);
        txtname.setTextSize(18);
        txtphone.setText(phone);
        lin.addView(txtname);
        lin.addView(txtphone);
        lin.setPadding(5,15,5,15);
        if(isCustomer){
            // Found through the same normalisation, and the parallel lists give the matching
            // client_id.
            int index = listFindedNums.indexOf(resetPhone(phone));
            final String cid  = listFindedcids.get(index);
            Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.logomin);
            img.setBounds(0,0, 60, 60);
            txtname.setCompoundDrawables( img,null, null, null);
            lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the id to TransferActivity's field and its getClient, then closes this
                    // screen.
                    transferClass.tocidtxt.setText(cid);
                    transferClass.getClient(cid);
                    finish();
                }
            });
        }
        lincontent.addView(lin);
    }

    /**
     * Deduplicates on the raw number string. The normalisation repeats resetPhone inline, and only
     * results starting with 7 go to listNums.
     */
    private void getContactList() {
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            if(!listPhones.contains(phoneNo)) {
                listPhones.add(phoneNo);
                listNames.add(name);
                String tel = phoneNo;
                tel = tel.replace(" ","").replace("-","").replace(")","")
                        .replace("(","").replace("+967","").replace("00967","");
                if(tel.startsWith("7"))
                    listNums.add(tel);
            }
        }
        phones.close();
    }

    /**
     * Replaces the title with a centred, white, bold TextView. Setting the options to
     * DISPLAY_SHOW_CUSTOM alone hides the default title.
     */
    public void setBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);

            TextView tv = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setGravity(Gravity.CENTER);
            tv.setText("المشتركين");
            tv.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
        }
    }
}
