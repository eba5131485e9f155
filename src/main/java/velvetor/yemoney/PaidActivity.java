/*
 * Drives a single screen for checking and topping up a mobile number: the user enters or picks a
 * nine-digit number, and the screen sends requests through getData tasks and applies each response
 * in proccessFinish. Each request carries a type tag such as "querybalance", "paidoffer" or
 * "actionbaga", and proccessFinish uses that tag to choose which views to update. Shared fields
 * link the steps: the offer arrays filled by one response are read later by spinner handlers and
 * payment clicks, and keyBagaClicked and linClicked carry the row a user acted on until its
 * response arrives. Buttons are disabled when a request starts and re-enabled when its response is
 * processed.
 */
package velvetor.yemoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements intefraceAsync so that every getData task started here can report back through
 * proccessFinish, with rt.delegate set to this activity before each execute.
 */
public class PaidActivity extends AppCompatActivity implements intefraceAsync {
    public EditText numbertel,amount;
    public Button btnQuerybagat;
    public CheckBox checksolfa;
    public Button btnConfirmpaid;
    public Button btnActive;
    public Button btnBillBalance;
    public Button btnCheckSolfa;
    public TextView txtResponsebaga,txtnoteprice,txtbalance;
    public Spinner listOffers;
        public TextView txtStatusMobile,txtnametel;
    public LinearLayout listQueryBagat;
    /**
     * Parallel arrays indexed by spinner position: index 0 is always the placeholder entry with
     * key "0", and index i from 1 upward holds the offer at list position i-1.
     */
    public String[] keysOffers,valuesOffers,pricesOffers;
    /**
     * Overwritten from the "typepaid" field of querybalance and querybagat responses.
     */
    public String typePaid="";
    /**
     * Price last computed from the selected offer, plus 120 when checksolfa is checked; checkSolfa
     * responses can add 120 more to it.
     */
    public double selectedPrice=0;
    /**
     * Key of the listed offer whose cancel or renew button was pressed; it stays set until the
     * actionbaga response arrives, and an empty value means no row is pending.
     */
    public String keyBagaClicked="";
    /**
     * Request code that onActivityResult matches to recognise the contact picker's result.
     */
    public static int PICK_CONTACT = 409;
    /**
     * Last name resolved for the current number, either by the server lookup or from contacts, and
     * used as a fallback name in the confirmation dialogs.
     */
    String namenumbertel = "";
    /**
     * Row view paired with keyBagaClicked, hidden when the matching action succeeds.
     */
    public LinearLayout linClicked;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);
        // Views are bound before the login check, so the fields are set even when the activity is
        // about to finish.
        setDefault();
        if (Generic.isLogin(this)==false){
            Intent in =new Intent();
            in.setClass(this,LoginActivity.class);
            // REORDER_TO_FRONT brings a login screen that is already in the task to the front
            // instead of stacking a new one, and finish removes this screen from the back stack.
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(in);
        }else {
            setBar();
            // The balance request runs only for a logged-in user and fills txtbalance when its
            // "getbalance" response arrives.
            getBalance();
        }
    }

    /**
     * Replaces the action bar title with a centred, bold, white custom TextView and removes the
     * bar's shadow.
     */
    public void setBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            TextView tv = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp;
            lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setGravity(Gravity.CENTER);
            tv.setText("رصيد وباقات يمن موبايل");
            tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            // DISPLAY_SHOW_CUSTOM alone is set, so the bar shows the custom view and hides the
            // default title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);

        }
    }
    /**
     * Hides the soft keyboard when a touch lifts or moves outside the focused EditText, then
     * passes the event on as usual so normal touch handling still runs.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if ( v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinate space of the view's parent, so
            // that it can be compared with getLeft, getRight, getTop and getBottom.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            // A touch inside the field's bounds leaves the keyboard open.
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                Generic.hideKeyboard(this);
        }
        // The event is dispatched whether or not the keyboard was hidden.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Opens the system picker for phone-number rows; the chosen row comes back to onActivityResult
     * under PICK_CONTACT.
     */
    public void selectContactNumber(View v){
        Intent in = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(in, PICK_CONTACT);
    }
    @Override
    protected void onActivityResult(int reqCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // A cancelled pick or any other request code leaves the number field unchanged.
        if (resultCode == RESULT_OK) {
            if (reqCode == PICK_CONTACT) {
                Uri contactData = data.getData();
                Cursor cursor = managedQuery(contactData, null, null,
                        null, null);
                cursor.moveToFirst();
                String number = cursor.getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Formatting characters are stripped first, then the "+967" and "00967" prefixes,
                // then spaces, so that a picked number can reach the nine-digit length the other
                // methods require.
                number = number.replace("-", "").replace(")", "").replace("(", "");
                number = number.replace("+967", "").replace("00967", "").replace(" ","");
                numbertel.setText(number);
                // Setting numbertel's text also triggers the TextWatcher, which may start a server
                // name lookup whose response can later replace this contact name.
                String nameConatact = Generic.getContactName(number,this);
                txtnametel.setText(nameConatact);
                namenumbertel=nameConatact;
            }
        }
    }

    /**
     * Binds every view field and installs the number watcher. Every other method reads these
     * fields, so this must run before any of them.
     */
    public void setDefault(){
        txtbalance = (TextView)findViewById(R.id.txtbalance);
        numbertel = (EditText)findViewById(R.id.numbertel);
        btnQuerybagat = (Button)findViewById(R.id.btnQuery);
        txtResponsebaga = (TextView)findViewById(R.id.txtResponsebaga);
        listOffers = (Spinner)findViewById(R.id.listOffers);
        txtnoteprice = (TextView)findViewById(R.id.txtnoteprice);
        amount = (EditText)findViewById(R.id.amount);
        checksolfa = (CheckBox)findViewById(R.id.checksolfa);
        btnConfirmpaid = (Button)findViewById(R.id.btnConfirmpaid);
        txtStatusMobile =(TextView)findViewById(R.id.txtStatusMobile);
        btnActive = (Button)findViewById(R.id.btnActive);
        listQueryBagat = (LinearLayout)findViewById(R.id.listQueryBagat);
        btnBillBalance = (Button)findViewById(R.id.btnBillBalance);
        btnCheckSolfa = (Button)findViewById(R.id.btnCheckSolfa);
        txtnametel = (TextView)findViewById(R.id.txtnametel);
        // Looks up the owner's name each time the number changes, so the name label follows the
        // typed or picked number.
        numbertel.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String tel = numbertel.getText().toString().trim();
                // Fires only at exactly nine trimmed characters; shorter, longer or partial input
                // sends nothing and leaves the old name label unchanged.
                if (tel.length()==9){
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("baseUrl", Generic.phoneNameUrl+tel);
                    String[] p = Generic.paramsPost("android/test","GET");
                    // The URL is built from phoneNameUrl plus the number and passed in the params
                    // map under "baseUrl", and the response comes back under the "getnametel" tag.
                    getData rt = new getData(PaidActivity.this,params,null,null,"getnametel");
                    rt.delegate = PaidActivity.this;
                    rt.execute(p);
                }
            }
            public void afterTextChanged(Editable s) {
            }
        });
    }
    /**
     * Requests the number's status and offer lists; proccessFinish's "querybalance" branch fills
     * the spinner and the list of current offers from the response.
     */
    public void queryBalance(View v){
        final String mobile = numbertel.getText().toString();
    // The same check appears in every request method: the text must be non-empty, numeric and
    // exactly nine characters long, or only a message is shown and nothing is sent.
    if (!mobile.equals("") && Generic.isNumeric(mobile) && mobile.length()==9){
            // Disabled until proccessFinish re-enables all buttons, so a repeated tap cannot queue
            // a second query while the first one is running.
            btnQuerybagat.setEnabled(false);
            txtResponsebaga.setText("جاري التحميل...");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("mobile", mobile);
            String[] params = Generic.paramsPost("android/queryBalance", "POST");
            getData rt = new getData(PaidActivity.this, map, null, null, "querybalance");
            rt.delegate = this;
            rt.execute(params);
        } else {
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
}
    /**
     * Sends an offer action such as "New", "Remove" or "Renew" for the given key; the "actionbaga"
     * response goes to setResponceActionBaga.
     */
    public void actionBaga(String action,String keybaga){
        final String mobile = numbertel.getText().toString();
        if (!mobile.equals("") && Generic.isNumeric(mobile) && mobile.length()==9){
            txtResponsebaga.setText("جاري تنفيذ العملية...");
            // Only btnActive is disabled here, even for remove or renew clicks from the list rows.
            btnActive.setEnabled(false);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("action",action);
            map.put("bagakey",keybaga);
            map.put("mobile", mobile);
            String[] params = Generic.paramsPost("android/actionBaga","POST");
            getData rt = new getData(PaidActivity.this,map,null,null,"actionbaga");
            rt.delegate = this;
            rt.execute(params);
        }else{
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Requests only the number's current offers; the "querybagat" response rebuilds listQueryBagat
     * but does not refill the spinner.
     */
    public void queryBagat(View v){
        final String mobile = numbertel.getText().toString();
        if (!mobile.equals("") && Generic.isNumeric(mobile) && mobile.length()==9){
            txtResponsebaga.setText("جاري التحميل...");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("mobile", mobile);
            String[] params = Generic.paramsPost("android/queryBagat","POST");
            getData rt = new getData(PaidActivity.this,map,null,null,"querybagat");
            rt.delegate = this;
            rt.execute(params);
        }else{
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Validates the number and amount, asks for confirmation in a dialog, and sends the top-up
     * only when the user confirms.
     */
    public void billBalance(View v) {
        final String mobile = numbertel.getText().toString();
        final String amountd = amount.getText().toString();
        if (!mobile.equals("") && Generic.isNumeric(mobile) && mobile.length() == 9) {
            // The amount must pass isNumeric and must not be the exact text "0".
            if (Generic.isNumeric(amountd) && !amountd.equals("0")) {
                final String title = "تسديد رصيد يمن موبايل";
                String nameConatact = Generic.getContactName(mobile,this);
                // A contact-book name takes priority over the last looked-up name, which is used
                // only when contacts return nothing.
                if (nameConatact.isEmpty() && !namenumbertel.isEmpty()){
                    nameConatact=namenumbertel;
                }
                final String message = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amountd + "\n"+nameConatact+"\nهل توافق؟";
                // mobile and amountd are final, so the dialog's button sends the values read at
                // tap time even if the fields change while the dialog is open.
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtResponsebaga.setText("جاري التحميل...");
                                // Disabled only after confirmation; cancelling the dialog leaves
                                // the button usable.
                                btnBillBalance.setEnabled(false);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("mobile", mobile);
                                map.put("amount", amountd);
                                String[] params = Generic.paramsPost("android/billBalance","POST");
                                getData rt = new getData(PaidActivity.this,map,null,null,"billbalance");
                                rt.delegate = PaidActivity.this;
                                rt.execute(params);
                            }})
                        .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                txtResponsebaga.setText("المبلغ غير صحيح");
            }
        } else {
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }
    /**
     * Asks the server about the number; the "checksolfa" response can tick checksolfa and raise
     * the price.
     */
    public void checkSolfa(View v){
        final String mobile = numbertel.getText().toString();
        if (!mobile.equals("") && Generic.isNumeric(mobile) && mobile.length()==9){
            txtResponsebaga.setText("جاري التحميل...");
            btnCheckSolfa.setEnabled(false);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("mobile", mobile);
            String[] params = Generic.paramsPost("android/checkSolfa","POST");
            getData rt = new getData(PaidActivity.this,map,null,null,"checksolfa");
            rt.delegate = this;
            rt.execute(params);
        } else {
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Shows the action result, and on success hides the list row that was acted on. keyBagaClicked
     * is always cleared, so a later response cannot hide the same row again.
     */
    public  void setResponceActionBaga(String text,boolean active){
        txtResponsebaga.setText(text);
        // Needs both a successful response and a pending key; a "New" action from activeOffer
        // never sets the key, so no row is hidden for it.
        if (active && !this.keyBagaClicked.equals("")){
            linClicked.setVisibility(View.GONE);
        }
        keyBagaClicked = "";
    }

    /**
     * Activates the offer selected in the spinner by its key, through actionBaga with the "New"
     * action.
     */
    public void activeOffer(View v){
        int position   =listOffers.getSelectedItemPosition();
        String offerKey=this.keysOffers[position];
        actionBaga("New",offerKey);
    }

    /**
     * Pays for the selected offer after validation and confirmation; the amount sent is the
     * editable amount field, not selectedPrice.
     */
    public void paidOffer(View v) {
        final String mobile = numbertel.getText().toString();
        final String amountd = amount.getText().toString();
        int position = listOffers.getSelectedItemPosition();
        // The offer key is read before the number is validated, so keysOffers must already have
        // been filled by a querybalance response.
        final String offerKey = keysOffers[position];
        if (!mobile.equals("") && Generic.isNumeric(mobile) && mobile.length() == 9) {
            // Placeholder key "0" at position 0, or an empty key from the response, means no offer
            // has been chosen.
            if (offerKey.equals("0") || offerKey.equals("")) {
                txtResponsebaga.setText("من فضلك اختر الباقة المطلوبة");
            } else if (!Generic.isNumeric(amountd) || amountd.equals("0")) {
                txtResponsebaga.setText("المبلغ غير صحيح");
            } else {
                // The dialog title is the spinner text for the offer, in the form "name / price".
                final String title = valuesOffers[position] + "";
                String nameConatact = Generic.getContactName(mobile,this);
                if (nameConatact.isEmpty() && !namenumbertel.isEmpty()){
                    nameConatact=namenumbertel;
                }
                final String message = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amountd + "\n"+nameConatact+"\nهل توافق؟";
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // btnConfirmpaid stays disabled until proccessFinish handles the
                                // "paidoffer" response.
                                btnConfirmpaid.setEnabled(false);
                                txtResponsebaga.setText("جاري التنفيذ...");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("mobile", mobile);
                                map.put("amount", amountd);
                                map.put("offer_key", offerKey);
                                String[] params = Generic.paramsPost("android/paidOffer", "POST");
                                getData rt = new getData(PaidActivity.this, map, null, null, "paidoffer");
                                rt.delegate = PaidActivity.this;
                                rt.execute(params);

                            }
                        })
                        .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } else {
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Recomputes the price from the selected offer each time the checkbox is tapped. Position 0
     * gives 0, or 120 when the box is checked.
     */
    public void clickSolfa(View v){
        int position = listOffers.getSelectedItemPosition();
        // The price text must parse as a double; for example, "500" becomes 500.0.
        selectedPrice =Double.parseDouble(pricesOffers[position]);
        if (checksolfa.isChecked()){
            // Continuing the example, a checked box gives 620.0, which String.valueOf writes into
            // amount as "620.0".
            selectedPrice =selectedPrice +120;
        }
        txtnoteprice.setText("سيتم تسديد الرقم بملغ:" + selectedPrice + ". يمكنك تعديل المبلغ!");
        amount.setText(String.valueOf(selectedPrice));
    }
    /**
     * Rebuilds the offer spinner from the response rows, keeping placeholder position 0 in front
     * of them.
     */
    public void fillListBagat(ArrayList<HashMap<String,String>> list){
        keysOffers = new String[list.size()+1];
        valuesOffers = new String[list.size()+1];
        pricesOffers = new String[list.size()+1];
        // The placeholder keeps key "0" and price "0", which paidOffer rejects and onItemSelected
        // skips.
        keysOffers[0] = "0";
        valuesOffers[0] = "اختر الباقة";
        pricesOffers[0] = "0";
        int i=1;
        if (list.size()>0){
            for(int r = 0; r< list.size(); r++) {
                HashMap<String, String> map = list.get(r);
                String baga_key = map.get("baga_key");
                String baga_name = map.get("baga_arname");
                String baga_price = map.get("baga_price");
                String text = baga_name+" / "+baga_price;
                valuesOffers[i]=text;
                keysOffers[i]=baga_key;
                pricesOffers[i] =baga_price;
                i++;
            }
        }
        // The adapter holds valuesOffers, so spinner positions match indices in all three arrays.
        ArrayAdapter<String> adapter = new  ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, valuesOffers);
        listOffers.setAdapter(adapter);
        listOffers.setVisibility(View.VISIBLE);
        // A new listener is set on each refill, and each one reads whichever arrays the fields
        // hold at selection time.
        listOffers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                // Selecting the placeholder changes nothing; any real offer sets the price and
                // amount and shows the payment controls, the same set that visibleBtns shows.
                if (position!=0){
                    selectedPrice =Double.parseDouble(pricesOffers[position]);
                    if (checksolfa.isChecked()){
                        selectedPrice =selectedPrice +120;
                    }
                    txtnoteprice.setText("سيتم تسديد الرقم بملغ:" + selectedPrice + ". يمكنك تعديل المبلغ!");
                    amount.setText(String.valueOf(selectedPrice));
                    txtnoteprice.setVisibility(View.VISIBLE);
                    checksolfa.setVisibility(View.VISIBLE);
                    btnConfirmpaid.setVisibility(View.VISIBLE);
                    amount.setVisibility(View.VISIBLE);
                    btnActive.setVisibility(View.VISIBLE);
                    btnBillBalance.setVisibility(View.VISIBLE);
                    btnCheckSolfa.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }
    /**
     * Inserts separators into a compact timestamp string: "-" after indices 3 and 5, a space after
     * 7, and ":" after 9 and 11. For example, "abcdefghijklmn" becomes "abcd-ef-gh ij:kl:mn".
     * Empty input returns "".
     */
    public String makeDateTime(String date){
        String result = "";
        if (!date.equals("")){
            char[] arrayDataTime = date.toCharArray();
            for (int i = 0; i < arrayDataTime.length; i++) {
                String char_date =String.valueOf(arrayDataTime[i]);
                // Each separator is added after the character at that index, so a string shorter
                // than twelve characters simply stops with fewer separators.
                if (i==3 || i==5){
                    char_date =char_date+ "-";
                }
                if (i==7){
                    char_date =char_date+" ";
                }
                if (i==9 || i==11){
                    char_date =char_date+":";
                }
                result=result+char_date;
            }
        }
        return result;
    }
    /**
     * Replaces the list of current offers with one bordered row per entry, each showing the name
     * and its formatted start and end times above a cancel button and a renew button.
     */
    public void resultQueryBagat(ArrayList<HashMap<String,String>> list){
        listQueryBagat.removeAllViews();
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
        // A zero width with weight 50 on both buttons splits the row's width evenly between them.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( 0 , LinearLayout.LayoutParams.WRAP_CONTENT);
        p.weight =50;
        for (HashMap<String, String> map : list) {
            final String baga_key = map.get("offerId");
            String baga_name = map.get("offerName");
            String data_from = makeDateTime(map.get("offerStartDate"));
            String data_to = makeDateTime(map.get("offerEndDate"));
            LinearLayout lin = new LinearLayout(this);
            lin.setOrientation(LinearLayout.VERTICAL);
            TextView txt = new TextView(this);
            Button txtAction = new Button(this);
            Button txtActionupdate = new Button(this);
            LinearLayout linactions = new LinearLayout(this);
            linactions.setOrientation(LinearLayout.HORIZONTAL);
            linactions.setLayoutParams(pp);
            txtAction.setLayoutParams(p);
            txtActionupdate.setLayoutParams(p);
            txtAction.setTextColor(Color.parseColor("#e20b4a"));
            txtActionupdate.setTextColor(Color.parseColor("#1b5e72"));
            String text = baga_name + "/ start date:" + data_from + "/ end date: " + data_to;
            txt.setText(text);
            // The tag is set, but the click handlers use the captured keyBaga instead.
            txtAction.setTag(baga_key);
            txtAction.setText("الغاء");
            txtActionupdate.setText("تحديث");
            linactions.addView(txtAction);
            linactions.addView(txtActionupdate);
            lin.addView(txt);
            lin.addView(linactions);
            lin.setBackgroundResource(R.drawable.bordershape);
            // Final copies let each click handler remember its own row and key, for use when the
            // response arrives.
            final LinearLayout lin2 = lin;
            final String keyBaga = baga_key;
            // Sends "Remove" for this row. keyBagaClicked and linClicked are assigned right after
            // the request starts, and the response reads them later in setResponceActionBaga.
            txtAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = null;
                    if (keyBaga != null) {
                        id = keyBaga;
                    }
                    if (id != null) {
                        actionBaga("Remove",id);
                        keyBagaClicked = id;
                        linClicked = lin2;
                    } else {
                        txtResponsebaga.setText("خطاء");
                    }
                }
            });
            // Same flow as the cancel button, but with the "Renew" action; on success this row is
            // also hidden.
            txtActionupdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = null;
                    if (keyBaga != null) {
                        id = keyBaga;
                    }
                    if (id != null) {
                        actionBaga("Renew",id);
                        keyBagaClicked = id;
                        linClicked = lin2;
                    } else {
                        txtResponsebaga.setText("خطاء");
                    }
                }
            });
            listQueryBagat.addView(lin);
        }
        txtResponsebaga.setText("");
    }
    /**
     * Shows the payment and offer controls, which the layout presumably keeps hidden until a query
     * succeeds.
     */
    public void visibleBtns(){
        txtnoteprice.setVisibility(View.VISIBLE);
        checksolfa.setVisibility(View.VISIBLE);
        btnConfirmpaid.setVisibility(View.VISIBLE);
        amount.setVisibility(View.VISIBLE);
        btnActive.setVisibility(View.VISIBLE);
        btnBillBalance.setVisibility(View.VISIBLE);
        btnCheckSolfa.setVisibility(View.VISIBLE);

    }
    /**
     * Single callback for every getData task; the type tag chooses the branch. Name lookups are
     * handled alone, and every other tag goes through the shared success/error parsing below.
     */
    @Override
    public void proccessFinish(String result, String type) {
        if (type.equals("getnametel")){
            try{
                JSONObject jb = new JSONObject(result);
                String name = jb.getString("Name");
                // A name containing "!" is treated as no match, so the contact-book name is used
                // instead, or empty text when contacts have none.
                if (!name.contains("!")) {
                    txtnametel.setText(name);
                    namenumbertel=name;
                }else{
                    String mobile = numbertel.getText().toString().trim();
                    String nameConatact = Generic.getContactName(mobile,this);
                    if (!nameConatact.isEmpty()) {
                        txtnametel.setText(nameConatact);
                        namenumbertel=nameConatact;
                    } else {
                        txtnametel.setText("");
                        namenumbertel="";
                    }
                }
            }catch (Exception e){
                // Bad or unparseable JSON falls back to the contact-book name in the same way as a
                // "!" name.
                String mobile = numbertel.getText().toString().trim();
                String nameConatact = Generic.getContactName(mobile,this);
                if (!nameConatact.isEmpty()){
                    txtnametel.setText(nameConatact);
                    namenumbertel=nameConatact;
                }else{
                    txtnametel.setText("");
                    namenumbertel="";
                }
            }
        }else{
            // Both fields start empty so that the final error check works even when parsing fails
            // part-way through.
            String success = "";
            String error = "";
            try{
                JSONObject jb = new JSONObject(result);
                success = jb.getString("success");
                error = jb.getString("error");
                // The response counts as failed when success is empty or error is non-empty;
                // failed querybalance, querybagat and getbalance responses update nothing here,
                // and their error is shown below.
                if (success.equals("") || !error.equals("")) {
                    if(type.equals("paidoffer")){
                        txtResponsebaga.setText(error+". "+success);
                    }
                    if (type.equals("actionbaga")){
                        setResponceActionBaga(success+". "+error,false);
                    }
                    if (type.equals("billbalance")){
                        txtResponsebaga.setText(success+". "+error);
                    }
                } else {
                    // Each "data" object is flattened into a string map, with its values turned
                    // into text, to fill the spinner; the "offers" array is flattened the same way
                    // and becomes the list of current offers.
                    if (type.equals("querybalance")){
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
                        for(int idata=0;idata<jr.length(); idata ++){
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = jodata.get(key);
                                    String val = "";
                                    if (value != null) {
                                        val = value.toString();
                                    }
                                    map.put(key, val);
                                } catch (JSONException e) {
                                    // Something went wrong!
                                }
                            }
                            list.add(map);
                        }
                        // An empty list still fills the arrays, with the placeholder alone.
                        fillListBagat(list);
                        // getString throws when "typepaid" is missing; the catch below then
                        // replaces the result with a generic error after the spinner has already
                        // been filled.
                        typePaid=jb.getString("typepaid");
                        txtStatusMobile.setText(success);
                        txtResponsebaga.setText("");
                        visibleBtns();
                        JSONArray jr1 = jb.getJSONArray("offers");
                        ArrayList<HashMap<String,String>> list1 = new ArrayList<HashMap<String,String>>();
                        for(int idata=0;idata<jr1.length(); idata ++){
                            JSONObject jodata = jr1.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = jodata.get(key);
                                    String val = "";
                                    if (value != null) {
                                        val = value.toString();
                                    }
                                    map.put(key, val);
                                } catch (JSONException e) {
                                    // Something went wrong!
                                }
                            }
                            list1.add(map);
                        }
                        resultQueryBagat(list1);
                    }
                    // The paidoffer message joins error then success, while actionbaga and
                    // billbalance join success then error.
                    if(type.equals("paidoffer")){
                        txtResponsebaga.setText(error+". "+success);
                    }
                    if (type.equals("actionbaga")){
                        setResponceActionBaga(success+". "+error,true);
                    }
                    if (type.equals("billbalance")){
                        txtResponsebaga.setText(success+". "+error);
                    }
                    // Returns before the shared button re-enable below; this request never
                    // disabled any button.
                    if (type.equals("getbalance")){
                        this.txtbalance.setText(success);
                        return;
                    }
                    // Rebuilds only the list of current offers; the spinner and its arrays keep
                    // their previous content.
                    if (type.equals("querybagat")){
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
                        for(int idata=0;idata<jr.length(); idata ++){
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = jodata.get(key);
                                    String val = "";
                                    if (value != null) {
                                        val = value.toString();
                                    }
                                    map.put(key, val);
                                } catch (JSONException e) {
                                    // Something went wrong!
                                }
                            }
                            list.add(map);
                        }
                        resultQueryBagat(list);
                        typePaid=jb.getString("typepaid");
                        txtStatusMobile.setText(success);
                        txtResponsebaga.setText("");
                    }
                }
                // Checked whether or not the response succeeded; any "solfa" value other than "2"
                // changes nothing.
                if (type.equals("checksolfa")){
                    String solfa  = jb.getString("solfa");
                    // Adds 120 only when the box is still unchecked, so repeated responses cannot
                    // add it twice; with selectedPrice at 500.0 the amount becomes "620.0".
                    if (solfa.equals("2") && !checksolfa.isChecked()){
                        checksolfa.setChecked(true);
                        selectedPrice = selectedPrice + 120;
                        txtnoteprice.setText("سيتم تسديد الرقم بملغ:" + selectedPrice + ". يمكنك تعديل المبلغ!");
                        amount.setText(String.valueOf(selectedPrice));
                    }
                }
            }catch (Exception e){
                // Any JSON or parsing exception in the branches above, including a missing key,
                // ends here with one generic message.
                error = "خطأ اثناء قراءة البيانات";
            }
            // The error is shown last, so it replaces any text written to txtResponsebaga by the
            // branches above.
            if (!error.equals("")){
                txtResponsebaga.setText(error);
            }
            // Every button is re-enabled for any non-name response, whichever request disabled it.
            btnQuerybagat.setEnabled(true);
            btnConfirmpaid.setEnabled(true);
            btnActive.setEnabled(true);
            btnBillBalance.setEnabled(true);
            btnCheckSolfa.setEnabled(true);
        }
    }
    /**
     * Fetches the account balance with an empty parameter map; the "getbalance" response writes
     * the success text into txtbalance.
     */
    public void getBalance(){
        HashMap<String, String> params = new HashMap<String, String>();
        String[] p = Generic.paramsPost("android/getBalance","POST");
        getData rt = new getData(PaidActivity.this,params,null,null,"getbalance");
        rt.delegate = this;
        // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool lets
        // this request run alongside others started with execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,p);
        } else {
            rt.execute(p);
        }
    }
}
