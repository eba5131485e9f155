/*
 * Drives a form for submitting a new operation item or editing an existing one. onCreate checks
 * the login, binds views in setDefaults, then reads op_id, op_name, op_fields and opitem_id from
 * the launching intent to decide which fields to show and whether to load a stored item. Every
 * server call builds an argument map, hands it to a getData task with a type tag and sets this
 * activity as delegate, so each reply returns through proccessFinish, which parses the JSON and
 * dispatches on that tag. The chosen operation id and the first digits of the phone number decide
 * which unit or offer list fills radiounits, and images picked from a gallery or the camera
 * collect in imagesPathList. addOperation checks the fields named in fieldsOp and posts them with
 * the images; the addeditop reply is written to the local SQLite cache before the operations list
 * opens.
 */
package velvetor.yemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import velvetor.yemoney.LoaderImages.ImageLoader;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.MySQLiteHelper;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements intefraceAsync so that getData tasks can hand their raw reply and type tag back to
 * proccessFinish on this activity.
 */
public class OperationActivity extends AppCompatActivity implements intefraceAsync {

    /**
     * Static so the static helpers fillOps and setForm can reach it without an instance; it is
     * reassigned in setDefaults on each creation.
     */
    public static Spinner spinops;
    public static Spinner spintypetarif;
    /**
     * Empty while a new item is being created; holds the item id when editing, which changes
     * resetForm, the photo requirement in addOperation and the idget argument sent with the
     * request.
     */
    public static String opitemid = "";
    /**
     * Id of the chosen operation as a string, or empty when none is chosen; it drives showUnits,
     * both TextWatchers and addOperation, and is sent to the server by getFieldsOp.
     */
    public static String op_id_selected = "";
    /**
     * Holds the loaded item as column-name to string pairs, such as opitem_tel or
     * opitem_date_issue, filled from the getDataItem reply.
     */
    public static HashMap<String, String> mapDataItem;
    /**
     * Points at the argument map of the last submission, so the addeditop reply can add the
     * server-assigned values to it before it is cached.
     */
    public static HashMap<String, String> mapInfoAdd;
    public static HashMap<String, String> mapSpinTypeTarif;
    /**
     * Comma-separated list of view id names to show; setForm splits it on commas, while
     * addOperation tests it with indexOf or contains, which is substring matching rather than
     * whole-name matching.
     */
    public static String fieldsOp = "";
    /**
     * Hidden after every reply except the phone-name lookup, whether that reply succeeded or
     * failed.
     */
    public static TextView loadergif;
    public static Button btnAddContact;
    public static Button btnScanNumberSim;
    /**
     * Passed to getData for the getDataItem and addeditop requests, and made visible again after
     * the getDataItem, getoperations and getfieldsop replies.
     */
    public static Button btnaddop;
    public static TextView lbldisplayrsubmitop;
    //for spinners
    public static String[] keysSpinOp;
    public static String[] valuesSpinOp;
    /**
     * Parallel to valuesSpinTypeTarif and to the spinner's adapter, so a selected spinner position
     * indexes straight into it; index 0 holds "no".
     */
    public static String[] keysSpinTypeTarif;
    public static String[] valuesSpinTypeTarif;
    /**
     * Each request code is distinct so onActivityResult can tell which picker or capture a result
     * belongs to.
     */
    public static int PICK_CONTACT = 409;
    public Button btnBagat;
    public Button btncamera;
    public TextView txtbalance;
    public LinearLayout lnrImagesop;
    public MySQLiteHelper mysqlite;
    private final int PICK_IMAGE_MULTIPLE = 1520;
    private final int RESULT_LOAD_IMAGE = 2630;
    public RadioGroup radiounits;
    /**
     * Set by the camera click before the capture starts and read back when the capture returns,
     * because the picture is written to this URI rather than carried in the result intent.
     */
    public Uri imageUri;
    private static final int CAMERA_REQUEST = 1888;
    /**
     * The two fields on this line and the next belong to the sim search dialog; they are assigned
     * only when showDialog runs, and getSimNumbers and showSimNumbers use them.
     */
    public LinearLayout linallsimnumbers;
    public TextView loadersimnumbers;
    public CheckBox chboxsolfa;
    public RadioButton radioSimt;
    public RadioGroup radiotypepay;
    public EditText sender;
    public EditText receiver;
    public EditText address;
    public EditText transno;
    public EditText transname;
    public String photopath = null;
    TextView tv;
    /**
     * Operation name from the intent; it becomes the title bar text and the title of the
     * confirmation dialog before submitting.
     */
    String opName = "";
    /**
     * Last name resolved for the phone number, from the phone book or the name lookup reply; the
     * confirmation message uses it when the phone book has no match.
     */
    String namenumbertel = "";
    /**
     * Sim search dialog, recreated on each showDialog call; simnumclick dismisses whichever
     * instance is current.
     */
    public Dialog dialog;
    public Button btnopengallery;
    public EditText findsiminput;
    public TextView txtnametel;
    public ImageLoader imageLoader;
    private LinearLayout frmtypeoperation;
    private EditText frmname_c;
    private EditText frmnumber_reg;
    private EditText frmtel;
    private EditText frmanothersum;
    private EditText frmnumber_sim;
    private LinearLayout date_e;
    private LinearLayout date_p;
    private EditText frmtxt_notes;
    private LinearLayout photo_reg;
    private Spinner spindbd;
    private Spinner spinmbd;
    private Spinner spinybd;
    private Spinner spindis;
    private Spinner spinmis;
    private Spinner spinyis;
    public Button btnselectimagesop;
    private GridView grddisplayimgsop;
    /**
     * Opens the in-app multi-select gallery; its result arrives under PICK_IMAGE_MULTIPLE as one
     * "|"-separated string of paths in the "data" extra.
     */
    private View.OnClickListener selectimagesclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(OperationActivity.this, custom_gallery.class);
            startActivityForResult(intent, PICK_IMAGE_MULTIPLE);
        }
    };
    /**
     * Inserts an empty MediaStore image row first to obtain a content URI, then asks the camera
     * app to write the full-size photo into that row.
     */
    private View.OnClickListener btncameraclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            imageUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    };
    /**
     * Saved image paths in the order they were picked, accumulated across every pick and capture;
     * addOperation turns it into the upload file array. It is created in onCreate before any
     * result can arrive.
     */
    private ArrayList<String> imagesPathList;
    /**
     * Each result row's tag holds its sim number, so a tap copies that number into the sim field
     * and closes the dialog.
     */
    public View.OnClickListener simnumclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String numbersim = v.getTag().toString();
            dialog.dismiss();
            frmnumber_sim.clearFocus();
            frmnumber_sim.setText(numbersim);
            frmnumber_sim.clearFocus();
            dialog.dismiss();
        }
    };
    public TextView txtprocent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        // A user who is not logged in is sent to the login screen and this activity finishes; none
        // of the views are bound on that path.
        if (!Generic.isLogin(this)) {
            Intent in = new Intent();
            in.setClass(this, LoginActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(in);

        } else {
            setBar();
            opitemid = "";
            mysqlite = new MySQLiteHelper(this);
            // The missing-network dialog only finishes the activity when its button is pressed, so
            // the rest of onCreate still runs and its requests are still started.
            if (!Generic.isNetworkAvailable(OperationActivity.this)) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("يجب الاتصال باالنترنت")
                        .setMessage("يجب الاتصال بالانترنت لكي تتمكن من اضافة او تحرير عملية!")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OperationActivity.this.finish();
                            }
                        })
                        .show();
            }
            // These static fields outlive the activity instance, so they are cleared here to drop
            // values left over from an earlier screen.
            op_id_selected = "";
            loadergif = (TextView) findViewById(R.id.loadergif);

            imageLoader = new ImageLoader(this);

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            imagesPathList = new ArrayList<String>();
            // Binds every view and starts the tariff-type request; it has to run before the bundle
            // is read because setForm, fillFrmData and the title all use views bound here.
            setDefaults();
            this.setTitle("تقديم عملية");
            tv.setText("تقديم عملية");

            // op_id is read before opitem_id because getFieldsOp sends op_id_selected; op_fields,
            // when present, is applied at once, while an item being edited gets its field list
            // from the server.
            if (bundle != null) {

                if (bundle.containsKey("op_id")) {
                    op_id_selected = (String) bundle.get("op_id");
                }
                if (bundle.containsKey("op_name")) {
                    opName = (String) bundle.get("op_name");
                    this.setTitle(opName);
                    tv.setText(opName);
                }
                if (bundle.containsKey("op_fields")) {
                    fieldsOp = (String) bundle.get("op_fields");
                    setForm(this);
                }
                if (bundle.containsKey("opitem_id")) {
                    opitemid = (String) bundle.get("opitem_id");
                    // Starts two requests: one for the operation's field list and one for the
                    // stored item; their replies show the fields and fill them with the item's
                    // values.
                    getFieldsOp();
                    getDataOpitem();
                }

            }
            if (opitemid.equals("")) {
            }
            // The balance is requested on every successful creation; its reply sets txtbalance.
            getBalance();
        }

    }

    /**
     * Requests the offer list for the current client; the reply, tagged getsabaoffers, ends in
     * fillSabaOffers.
     */
    public void getSabaOffers() {
        HashMap<String, String> Args = new HashMap<>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        String[] Params = Generic.paramsPost("android/getSabaOffers", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getsabaoffers");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
    }

    /**
     * Rebuilds radiounits from scratch: one radio button per offer, whose view id is the numeric
     * offer id, so getCheckedRadioButtonId later returns that id and addOperation sends it as
     * unit_id. For offer_name "A" and offer_price "500" the label reads "A/ 500YER". A non-numeric
     * id throws, and the catch in proccessFinish turns that into its read-error toast.
     */
    public void fillSabaOffers(ArrayList<HashMap<String, String>> list) {
        radiounits.removeAllViews();
        for (HashMap<String, String> map : list) {
            String saba_id = map.get("id");
            String saba_unit = map.get("offer_name");
            String saba_price = map.get("offer_price") + "YER";

            RadioButton radbtn = new RadioButton(this);
            String text = saba_unit + "/ " + saba_price;
            radbtn.setText(text);
            radbtn.setId(Integer.parseInt(saba_id));
            radiounits.addView(radbtn);
        }
    }

    /**
     * Sends an empty argument map; the reply, tagged getbalance, puts the success text in
     * txtbalance.
     */
    public void getBalance() {
        HashMap<String, String> Args = new HashMap<String, String>();

        String[] Params = Generic.paramsPost("android/getBalance", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getbalance");
        getDataAsync.delegate = this;

        // On API 11 and later the task runs on the thread pool, so it does not queue behind the
        // other requests that the default serial executor would run one at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Params);
        } else {
            getDataAsync.execute(Params);
        }
    }

    /**
     * Replaces the action bar title with a centered, bold, white TextView kept in tv, which later
     * shows the operation name; tv is only created when an action bar exists.
     */
    public void setBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            tv = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setGravity(Gravity.CENTER);
            tv.setText("رصيد وباقات يمن موبايل");
            tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
        }
    }

    // hide keyboard if click on other layout
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the focused view's parent coordinates. With the
            // view at screen x 100, left 20 and a touch at raw x 50, x becomes 50 + 20 - 100 =
            // -30, which is below left 20, so the touch counts as outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                Generic.hideKeyboard(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Same pattern as fillSabaOffers, reading why_id, why_unit and why_price; for unit "10" and
     * price "200" the label is "10-200YER" and the button id is the parsed why_id.
     */
    public void fillUnitsWhy(ArrayList<HashMap<String, String>> list) {
        radiounits.removeAllViews();
        for (HashMap<String, String> map : list) {
            String why_id = map.get("why_id");
            String why_unit = map.get("why_unit");
            String why_price = map.get("why_price") + "YER";

            RadioButton radbtn = new RadioButton(this);
            String text = why_unit + "-" + why_price;
            radbtn.setText(text);
            radbtn.setId(Integer.parseInt(why_id));
            radiounits.addView(radbtn);
        }
    }

    @Override
    public void proccessFinish(String result, String type) {

        // The phone-name reply is handled apart from the rest because it has no success or error
        // fields; a Name containing "!" counts as no match, and so does any parse failure.
        if (type.equals("getnametel")) {
            try {


                JSONObject jb = new JSONObject(result);
                String name = jb.getString("Name");
                if (!name.contains("!")) {
                    txtnametel.setText(name);
                    namenumbertel = name;
                } else {
                    // Without a usable name from the server, the phone book is searched for the
                    // typed number, and the label is cleared when that finds nothing too.
                    String mobile = frmtel.getText().toString().trim();
                    String nameConatact = Generic.getContactName(mobile, this);
                    if (!nameConatact.isEmpty()) {
                        txtnametel.setText(nameConatact);
                        namenumbertel = nameConatact;
                    } else {
                        txtnametel.setText("");
                        namenumbertel = "";
                    }
                }
            } catch (Exception e) {
                String mobile = frmtel.getText().toString().trim();
                String nameConatact = Generic.getContactName(mobile, this);
                if (!nameConatact.isEmpty()) {
                    txtnametel.setText(nameConatact);
                    namenumbertel = nameConatact;
                } else {
                    txtnametel.setText("");
                    namenumbertel = "";
                }
            }
        } else {
            // Every other reply must contain both "success" and "error" strings; getString throws
            // when either is missing, and the outer catch turns that into the generic read-error
            // text.
            String error = "";
            String success = "";
            try {
                JSONObject jb = new JSONObject(result);

                success = jb.getString("success");
                error = jb.getString("error");

                // Branches below run only for a non-empty success with an empty error; a non-empty
                // error skips them all and reaches the error display further down.
                if (!success.equals("") && error.equals("")) {
                    if (type.equals("getbalance")) {
                        txtbalance.setText(success);
                    }

                    if (type.equals("getDataItem")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        // only the first record is read
                        int idata = 0;
                        if (idata < jr.length()) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // The value is discarded, but getString throws when the record has no
                            // opitem_id, so such a record counts as a read error.
                            jodata.getString("opitem_id");
                            // Copies every key of the record into the map as a string, so
                            // fillFrmData can read any column by name.
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }

                            list.add(map);
                        }

                        // An empty data array leaves the list empty, which sets a no-matching-data
                        // error that is shown as a toast.
                        if (list.size() > 0) {
                            mapDataItem = list.get(0);
                            fillFrmData(list.get(0));
                        } else {
                            error = "لا توجد بيانات متطابقة";
                        }
                    }
                    // A placeholder entry with id "no" goes in first, so index 0 of the spinner
                    // and of keysSpinOp is never a real operation.
                    if (type.equals("getoperations")) {
                        JSONArray jrop = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("op_name", "اختر نوع العملية");
                        map.put("op_id", "no");
                        list.add(map);
                        for (int rop = 0; rop < jrop.length(); rop++) {
                            HashMap<String, String> map1 = new HashMap<String, String>();
                            JSONObject jbop = jrop.getJSONObject(rop);
                            String op_name = jbop.getString("operation_name");
                            String op_id = jbop.getString("operation_id");
                            map1.put("op_name", op_name);
                            map1.put("op_id", op_id);
                            list.add(map1);
                        }
                        fillOps(this, list);

                    }
                    // Each list reply from here on is turned into string maps the same way and
                    // handed to the matching fill method, which rebuilds radiounits.
                    if (type.equals("getmtn")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }
                            list.add(map);
                        }
                        fillUnitsMtn(list);

                    }
                    if (type.equals("getmtnoffers")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }
                            list.add(map);
                        }
                        fillMtnOffers(list);

                    }
                    if (type.equals("getwhy")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }
                            list.add(map);
                        }
                        fillUnitsWhy(list);

                    }
                    if (type.equals("getsabaoffers")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }
                            list.add(map);
                        }
                        fillSabaOffers(list);

                    }

                    // The data field is a plain string here, shown as it arrives in txtprocent.
                    if (type.equals("getpercent")) {
                        String percent = jb.getString("data");
                        txtprocent.setText(percent);

                    }
                    if (type.equals("getsaba")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }
                            list.add(map);
                        }
                        fillUnitsSaba(list);

                    }
                    if (type.equals("getmobile")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = jodata.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException e) {
                                }
                            }
                            list.add(map);
                        }
                        fillUnitsMobile(list);

                    }

                    // As with operations, a placeholder with id "no" takes index 0; addOperation
                    // rejects that id whenever fieldsOp names typetarif.
                    if (type.equals("gettypetarif")) {
                        JSONArray jrop = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("tarif_name", "اختر نوع الباقة");
                        map.put("tarif_id", "no");
                        list.add(map);
                        for (int rop = 0; rop < jrop.length(); rop++) {
                            HashMap<String, String> map1 = new HashMap<String, String>();
                            JSONObject jbop = jrop.getJSONObject(rop);
                            String tarif_name = jbop.getString("tarif_name");
                            String tarif_id = jbop.getString("tarif_id");
                            map1.put("tarif_name", tarif_name);
                            map1.put("tarif_id", tarif_id);
                            list.add(map1);
                        }
                        filltarifs(this, list);

                    }
                    // When editing, the field list comes from the server rather than the intent,
                    // and setForm shows those fields once it arrives.
                    if (type.equals("getfieldsop")) {
                        JSONObject jbFields = jb.getJSONObject("data");
                        fieldsOp = jbFields.getString("operation_fields");
                        setForm(this);
                    }
                    // Writes the id, date, price and image path returned by the server into
                    // mapInfoAdd, then stores the map in SQLite, updating when isExistsOpItem
                    // finds the id and inserting otherwise. A new item resets the form before the
                    // operations list opens. An exception anywhere in this block is swallowed,
                    // leaving the success text in the label and the activity open.
                    if (type.equals("addeditop")) {
                        try {
                            lbldisplayrsubmitop.setText(success);
                            JSONObject Jbdata = jb.getJSONObject("data");
                            if (Jbdata.has("opitem_id")) {
                                mapInfoAdd.put("opitem_id", Jbdata.getString("opitem_id").toString());
                            }
                            if (Jbdata.has("opitem_date_posted")) {
                                mapInfoAdd.put("opitem_date_posted", Jbdata.getString("opitem_date_posted").toString());
                            }
                            if (Jbdata.has("opitem_price")) {
                                mapInfoAdd.put("opitem_price", Jbdata.getString("opitem_price").toString());
                            }
                            if (Jbdata.has("opitem_path_img")) {
                                mapInfoAdd.put("opitem_path_img", Jbdata.getString("opitem_path_img").toString());
                            }
                            // Integer.parseInt throws when the reply carried no opitem_id, since
                            // the request map has no such key of its own; that lands in the
                            // swallowing catch.
                            int opitem_id = Integer.parseInt(mapInfoAdd.get("opitem_id"));
                            mysqlite.addEditOpItem(mapInfoAdd, mysqlite.isExistsOpItem(opitem_id));
                            if (this.opitemid.equals("")) {
                                resetForm();
                            }

                            Toast.makeText(OperationActivity.this, "" + success + "", Toast.LENGTH_SHORT).show();
                            MainActivity.lastid = "";
                            Intent in = new Intent();
                            in.setClass(OperationActivity.this, OpsActivity.class);
                            finish();
                            startActivity(in);
                        } catch (Exception e) {

                        }
                    }
                    // Collects only the simlist_number of each record and lists them in the search
                    // dialog.
                    if (type.equals("getsimnumbers")) {
                        JSONArray jrsim = jb.getJSONArray("data");
                        ArrayList<String> list = new ArrayList<String>();

                        for (int i = 0; i < jrsim.length(); i++) {
                            JSONObject jbsim = jrsim.getJSONObject(i);
                            String numsim = jbsim.getString("simlist_number");
                            list.add(numsim);
                        }

                        showSimNumbers(list);
                    }


                }
            } catch (Exception e) {
                // Any parse or lookup failure, including one thrown by a fill method, replaces the
                // error with the generic read-error text.
                error = "خطأ اثناء قراءة البيانات";
            }
            // Submission errors go to the label beside the submit button, while errors from every
            // other request are shown as a toast.
            if (!error.equals("")) {
                if (type.equals("addeditop")) {
                    lbldisplayrsubmitop.setText(error);
                } else {
                    Toast.makeText(OperationActivity.this, "" + error + "", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (type.equals("addeditop")) {
                    finish();
                }
            }
            // Runs after every reply except the name lookup, so the loader disappears whether or
            // not the reply could be read.
            loadergif.setVisibility(View.GONE);

            if (type.equals("getDataItem") || type.equals("getoperations") || type.equals("getfieldsop")) {
                btnaddop.setVisibility(View.VISIBLE);
            }
            if (type.equals("getsimnumbers")) {
                loadersimnumbers.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Same pattern again, reading mtn_id, mtn_unit and mtn_price; the view id is the parsed
     * mtn_id.
     */
    public void fillUnitsMtn(ArrayList<HashMap<String, String>> list) {
        radiounits.removeAllViews();
        for (HashMap<String, String> map : list) {
            String mtn_id = map.get("mtn_id");
            String mtn_unit = map.get("mtn_unit");
            String mtn_price = map.get("mtn_price") + "YER";

            RadioButton radbtn = new RadioButton(this);
            String text = mtn_unit + "-" + mtn_price;
            radbtn.setText(text);
            radbtn.setId(Integer.parseInt(mtn_id));
            radiounits.addView(radbtn);
        }
    }

    /**
     * Rows whose parent_id is "0" become non-selectable header TextViews, and every other row
     * becomes a full-width radio button. For {id 5, name "A", parent "0"} then {id 6, name "B",
     * parent "5", price 100} the group shows header "A" and a button "B-100YER" with id 6. Headers
     * count as children, which matters to the getChildCount checks that decide whether to reload.
     */
    public void fillMtnOffers(ArrayList<HashMap<String, String>> list) {
        radiounits.removeAllViews();
        for (HashMap<String, String> map : list) {
            String id = map.get("id");
            String name = map.get("offer_name");
            String parentId = map.get("parent_id");
            String price = map.get("offer_price") + "YER";

            RadioButton radbtn = new RadioButton(this);
            String text = name + "-" + price;
            radbtn.setText(text);
            radbtn.setId(Integer.parseInt(id));
            radbtn.setTextSize(16);
            radbtn.setPadding(5, 10, 5, 10);
            radbtn.setBackgroundResource(R.color.black_overlay1);
            radbtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The radio button is built for every row but added only when the row is not a header.
            if (parentId.equals("0")) {
                TextView textView = new TextView(this);
                textView.setText(name);
                textView.setBackgroundResource(R.color.backs3);
                textView.setTextColor(getResources().getColor(R.color.colorTextWhite));
                textView.setPadding(5, 10, 5, 10);
                textView.setTextSize(18);
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radiounits.addView(textView);
            } else {
                radiounits.addView(radbtn);
            }
        }
    }

    /**
     * Reads saba_id, saba_unit and saba_price and labels with "-" instead of the "/ " used for
     * offers.
     */
    public void fillUnitsSaba(ArrayList<HashMap<String, String>> list) {
        radiounits.removeAllViews();
        for (HashMap<String, String> map : list) {
            String saba_id = map.get("saba_id");
            String saba_unit = map.get("saba_unit");
            String saba_price = map.get("saba_price") + "YER";

            RadioButton radbtn = new RadioButton(this);
            String text = saba_unit + "-" + saba_price;
            radbtn.setText(text);
            radbtn.setId(Integer.parseInt(saba_id));
            radiounits.addView(radbtn);
        }
    }

    /**
     * Reads mobile_id, mobile_unit and mobile_price in the same way.
     */
    public void fillUnitsMobile(ArrayList<HashMap<String, String>> list) {
        radiounits.removeAllViews();
        for (HashMap<String, String> map : list) {
            String mobile_id = map.get("mobile_id");
            String mobile_unit = map.get("mobile_unit");
            String mobile_price = map.get("mobile_price") + "YER";

            RadioButton radbtn = new RadioButton(this);
            String text = mobile_unit + "-" + mobile_price;
            radbtn.setText(text);
            radbtn.setId(Integer.parseInt(mobile_id));
            radiounits.addView(radbtn);
        }
    }

    /**
     * Copies a loaded item into the form and also sets op_id_selected from the item, so the
     * watchers and addOperation act for the item's operation rather than the spinner's.
     */
    public void fillFrmData(HashMap<String, String> map) {
        mapDataItem = map;
        String operation = mapDataItem.get("opitem_operation_id");
        op_id_selected = operation;

        String typetarif = mapDataItem.get("opitem_tarif_id");
        // Looks the tariff id up in keysSpinTypeTarif, which the gettypetarif reply fills; that
        // request is started in setDefaults before the item request is made.
        int pos = Arrays.asList(keysSpinTypeTarif).indexOf(typetarif);
        spintypetarif.setSelection(pos);

        String name_c = mapDataItem.get("opitem_name");
        frmname_c.setText(name_c);
        String anothersum = mapDataItem.get("opitem_anothersum");
        // The checkbox is only ever ticked here, for a numeric amount above zero; the code here
        // never unticks it.
        if (anothersum != null && !anothersum.equals("") && Generic.isNumeric(anothersum)) {
            int anothersumin = Integer.parseInt(anothersum);
            if (anothersumin > 0) {
                chboxsolfa.setChecked(true);
            }
        }
        sender.setText(mapDataItem.get("opitem_sender"));
        receiver.setText(mapDataItem.get("opitem_receiver"));
        address.setText(mapDataItem.get("opitem_address"));
        transno.setText(mapDataItem.get("opitem_transno"));
        transname.setText(mapDataItem.get("opitem_transname"));
        String y, m, d;
        String number_reg = mapDataItem.get("opitem_number_reg");
        frmnumber_reg.setText(number_reg);
        String tel = mapDataItem.get("opitem_tel");
        frmtel.setText(tel);
        frmanothersum.setText(mapDataItem.get("opitem_price"));
        frmnumber_sim.setText(mapDataItem.get("opitem_number_sim"));
        String typeoperation = mapDataItem.get("opitem_typeoperation");
        // "1" selects radioSim and "2" selects radioPro, the same encoding that addOperation sends
        // back.
        if (typeoperation.equals("1")) {
            RadioButton rdiosim = (RadioButton) findViewById(R.id.radioSim);
            rdiosim.setChecked(true);
        }
        if (typeoperation.equals("2")) {
            RadioButton rdiopro = (RadioButton) findViewById(R.id.radioPro);
            rdiopro.setChecked(true);
        }
        // Dates arrive as "YYYY-MM-DD", with "0000-00-00" meaning unset. Leading zeros are
        // stripped so the values match the spinner labels: "2015-03-07" gives year "2015", month
        // "3" and day "7". The lookahead keeps a lone "0" from being stripped to an empty string.
        String date_e = mapDataItem.get("opitem_date_issue");
        if (!date_e.equals("0000-00-00")) {
            String[] dmy = date_e.split("-");
            y = dmy[0];
            m = dmy[1];
            d = dmy[2];
            m = m.replaceFirst("^0+(?!$)", "");
            d = d.replaceFirst("^0+(?!$)", "");
            spindis.setSelection(Generic.getIndex(spindis, d));
            spinmis.setSelection(Generic.getIndex(spinmis, m));
            spinyis.setSelection(Generic.getIndex(spinyis, y));
        }

        String date_p = mapDataItem.get("opitem_date_bd");
        if (!date_p.equals("0000-00-00")) {
            String[] dmy = date_p.split("-");
            y = dmy[0];
            m = dmy[1];
            d = dmy[2];
            m = m.replaceFirst("^0+(?!$)", "");
            d = d.replaceFirst("^0+(?!$)", "");
            spindbd.setSelection(Generic.getIndex(spindbd, d));
            spinmbd.setSelection(Generic.getIndex(spinmbd, m));
            spinybd.setSelection(Generic.getIndex(spinybd, y));
        }

        frmtxt_notes.setText(mapDataItem.get("opitem_notes"));
        String path = mapDataItem.get("opitem_path_img");
        if (!path.equals("") && path != null) {
            String[] paths = path.split("@");

            List<String> list = new ArrayList<String>();
            for (String p : paths) {
                if (!p.equals("") && p != null) {
                    String urlimg = Generic.baseUrl + p;
                    list.add(urlimg);
                }
            }
            String[] urls = list.toArray(new String[list.size()]);
            if (urls.length > 0) {
                ImageAdaptert adapter = new ImageAdaptert(OperationActivity.this, urls);
                GridView grdimgs = (GridView) findViewById(R.id.grddisplayimgsopd);
                grdimgs.setAdapter(adapter);
                Generic.setGridViewHeightBasedOnChildren(grdimgs, 3);
                LinearLayout lin = (LinearLayout) findViewById(R.id.photo_regd);
                lin.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Asks for a single item by id; the reply, tagged getDataItem, fills the form through
     * fillFrmData.
     */
    public void getDataOpitem() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("lastid", "");
        Args.put("opitem_id", opitemid);
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getData", "POST");
        getData getDataAsync = new getData(this, Args, null, btnaddop, "getDataItem");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
    }

    /**
     * Hides every optional field and button so setForm or the spinner listener can show only the
     * fields of the next operation. Values are cleared only for a new item, so an item being
     * edited keeps its loaded data.
     */
    public void resetForm() {
        frmtypeoperation.setVisibility(View.GONE);
        frmname_c.setVisibility(View.GONE);
        frmnumber_reg.setVisibility(View.GONE);
        frmtel.setVisibility(View.GONE);
        btnAddContact.setVisibility(View.GONE);
        frmanothersum.setVisibility(View.GONE);
        frmnumber_sim.setVisibility(View.GONE);
        btnScanNumberSim.setVisibility(View.GONE);
        date_e.setVisibility(View.GONE);
        date_p.setVisibility(View.GONE);
        frmtxt_notes.setVisibility(View.GONE);
        photo_reg.setVisibility(View.GONE);
        spintypetarif.setVisibility(View.GONE);
        chboxsolfa.setVisibility(View.GONE);
        if (opitemid.equals("")) {
            clearFrm();
        }
        txtprocent.setText("");
        radiounits.removeAllViews();
        radiotypepay.clearCheck();
        radiotypepay.setVisibility(View.GONE);
        sender.setVisibility(View.GONE);
        receiver.setVisibility(View.GONE);
        address.setVisibility(View.GONE);
        transno.setVisibility(View.GONE);
        transname.setVisibility(View.GONE);
    }

    /**
     * Each spinner returns to position 0, which always holds the placeholder label rather than a
     * real value.
     */
    public void clearFrm() {

        frmname_c.setText("");
        frmnumber_sim.setText("");
        frmnumber_reg.setText("");
        frmtel.setText("");
        frmanothersum.setText("");
        frmtxt_notes.setText("");

        spintypetarif.setSelection(0);

        spinybd.setSelection(0);
        spinmbd.setSelection(0);
        spindbd.setSelection(0);
        spindis.setSelection(0);
        spinmis.setSelection(0);
        spinyis.setSelection(0);
        chboxsolfa.setChecked(false);
        radiounits.removeAllViews();
        radiotypepay.clearCheck();
        radiotypepay.setVisibility(View.GONE);
        sender.setText("");
        receiver.setText("");
        address.setText("");
        transno.setText("");
        transname.setText("");

    }

    /**
     * Shows each view whose id name appears in fieldsOp, resolving names through the package
     * resources: "tel,anothersum" shows R.id.tel and R.id.anothersum, plus the contact button
     * because tel was named. Static, so any activity context works, but the context must be an
     * Activity for the cast. A name that resolves to no view ends in an exception that the catch
     * skips.
     */
    public static void setForm(Context context) {
        if (!fieldsOp.equals("")) {

            String[] fields = fieldsOp.split(",");
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (!field.equals("")) {
                    try {
                        // each field name is the id of the view to show
                        int layID = context.getResources().getIdentifier(field, "id", context.getPackageName());
                        View layout = ((Activity) context).findViewById(layID);

                        if (layout instanceof LinearLayout) {
                            layout.setVisibility(View.VISIBLE);
                        } else {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (layID == R.id.number_sim) {
                            btnScanNumberSim.setVisibility(View.VISIBLE);
                        }
                        if (layID == R.id.tel) {
                            btnAddContact.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Chooses the unit or offer list from the operation id and the first two digits of the phone
     * number; it runs after a contact is picked, when the full number is already in place. For
     * operation 126 and tel "771234567" the prefix is "77", so getMobileUnits runs if radiounits
     * is still empty. A filled group is never reloaded, an unknown prefix clears it, and operation
     * 162 always refetches its offers.
     */
    public void showUnits() {
        if (op_id_selected.equals("162")) {
            getSabaOffers();
        }
        String stel = frmtel.getText().toString();
        String cut = stel.length() >= 2 ? stel.substring(0, 2) : stel;

        if (op_id_selected.equals("135")) {
            if (cut.length() == 2) {
                if (cut.equals("73")) {
                    if (radiounits.getChildCount() <= 0) {
                        getMtnOffers();
                    }
                } else {
                    radiounits.removeAllViews();
                }
            } else if (stel.length() < 2) {
                radiounits.removeAllViews();
            }
        }
        if (op_id_selected.equals("126")) {
            if (cut.length() == 2) {
                if (cut.equals("73")) {
                    if (radiounits.getChildCount() <= 0) {
                        getMtnUnits();
                    }
                } else if (cut.equals("71")) {
                    if (radiounits.getChildCount() <= 0) {
                        getSabaUnits();
                    }
                } else if (cut.equals("77")) {
                    if (radiounits.getChildCount() <= 0) {
                        getMobileUnits();
                    }
                } else if (cut.equals("70")) {
                    if (radiounits.getChildCount() <= 0) {
                        getWhyUnits();
                    }
                } else {
                    radiounits.removeAllViews();
                }
            } else if (stel.length() < 2) {
                radiounits.removeAllViews();
            }
        }
    }

    /**
     * Ignores every cancelled or failed result; for RESULT_OK it checks each request code in turn,
     * and the scan parse at the end sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE_MULTIPLE) {
                String imagesPath = data.getStringExtra("data");
                // The custom gallery joins its paths with "|"; each one is copied by
                // Generic.saveFile and the returned path is what gets uploaded.
                String[] imagesPath1 = imagesPath.split("\\|");
                for (int i = 0; i < imagesPath1.length; i++) {
                    String path = imagesPath1[i];
                    path = Generic.saveFile(path);
                    imagesPathList.add(path);
                }

                // A new adapter over the whole list is set each time, so the grid shows everything
                // picked so far, not only this pick.
                ImageAdapter adapter = new ImageAdapter(this, imagesPathList);
                grddisplayimgsop.setAdapter(adapter);
                Generic.setGridViewHeightBasedOnChildren(grddisplayimgsop, 3);
            }
            if (requestCode == CAMERA_REQUEST) {
                String imagePath = "";
                try {
                    // The returned bitmap is not kept. If reading the image throws, nothing is
                    // added to the list.
                    MediaStore.Images.Media.getBitmap(
                            getContentResolver(), imageUri);
                    // Turns the MediaStore URI filled by the camera into a file path that saveFile
                    // can copy.
                    imagePath = getRealPathFromURI(imageUri);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
                imagePath = Generic.saveFile(imagePath);
                imagesPathList.add(imagePath);
                ImageAdapter adapter = new ImageAdapter(this, imagesPathList);
                grddisplayimgsop.setAdapter(adapter);
                Generic.setGridViewHeightBasedOnChildren(grddisplayimgsop, 3);
            }
            if (requestCode == RESULT_LOAD_IMAGE) {
                Uri selectedImage = data.getData();
                // Reads the file path of the picked image from the DATA column of the first row; a
                // missing cursor, an empty cursor or a missing column ends the branch without
                // adding anything.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null || cursor.getCount() < 1) {
                    if (cursor != null) cursor.close();
                    return; // no cursor or no record
                }
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) { // no column index
                    cursor.close();
                    return;
                }
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                picturePath = Generic.saveFile(picturePath);
                imagesPathList.add(picturePath);
                ImageAdapter adapter = new ImageAdapter(this, imagesPathList);
                grddisplayimgsop.setAdapter(adapter);
                Generic.setGridViewHeightBasedOnChildren(grddisplayimgsop, 3);
            }

            if (requestCode == PICK_CONTACT) {
                Uri contactData = data.getData();
                // The picker was opened on phone entries, so the row carries a Phone.NUMBER
                // column.
                Cursor c = managedQuery(contactData, null, null, null, null);
                c.moveToFirst();
                String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Strips formatting and the country prefix: "+967 77-123-4567" loses its dashes,
                // then "+967", then the space, leaving "771234567". Setting the text also fires
                // the phone TextWatcher before showUnits runs.
                number = number.replace("-", "");
                number = number.replace(")", "");
                number = number.replace("(", "");
                number = number.replace("+967", "");
                number = number.replace("00967", "");
                number = number.replace(" ", "");
                frmtel.setText(number);
                String nameConatact = Generic.getContactName(number, this);
                txtnametel.setText(nameConatact);
                namenumbertel = nameConatact;
                showUnits();
            }
            // parseActivityResult returns null unless the request code is the scanner's own, so
            // only a scan result reaches the sim field.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null) {
                String scannedNumberSim = intentResult.getContents();
                intentResult.getFormatName();
                frmnumber_sim.setText(scannedNumberSim);
            }
        }

    }

    /**
     * Runs only for configuration changes that the activity handles itself, and pins the screen to
     * portrait each time.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Inserts the bitmap into the MediaStore image collection and returns the content URI of the
     * new row.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column, the file path, from the first row that the URI resolves to.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Opens the phone-number picker; its result is handled under PICK_CONTACT.
     */
    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    public void gotoBagat(View view) {
        Intent in = new Intent();
        in.setClass(OperationActivity.this, PaidActivity.class);
        startActivity(in);
    }

    /**
     * Unlike the other unit requests it does not reveal the pay-type radio group.
     */
    public void getWhyUnits() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getWhyUnits", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getwhy");
        getDataAsync.delegate = this;

        getDataAsync.execute(Params);
    }

    /**
     * Binds every view, attaches the click listeners and TextWatchers, then reads opitem_id again,
     * fills the date spinners and requests the tariff types. The listeners refer to fields bound
     * later in this method, which is harmless because they only run on user events.
     */
    private void setDefaults() {
        sender = (EditText) findViewById(R.id.sender);
        receiver = (EditText) findViewById(R.id.receiver);
        address = (EditText) findViewById(R.id.address);
        transno = (EditText) findViewById(R.id.transno);
        transname = (EditText) findViewById(R.id.transname);

        txtbalance = (TextView) findViewById(R.id.txtbalance);
        txtnametel = (TextView) findViewById(R.id.txtnametel);
        btnBagat = (Button) findViewById(R.id.btnBagat);
        btncamera = (Button) findViewById(R.id.btncamera);
        btncamera.setOnClickListener(btncameraclick);
        //typetarif
        spintypetarif = (Spinner) findViewById(R.id.typetarif);
        //date opitem
        spindbd = (Spinner) findViewById(R.id.dbd);
        spinmbd = (Spinner) findViewById(R.id.mbd);
        spinybd = (Spinner) findViewById(R.id.ybd);

        spindis = (Spinner) findViewById(R.id.dis);
        spinmis = (Spinner) findViewById(R.id.mis);
        spinyis = (Spinner) findViewById(R.id.yis);
        //opitem
        spinops = (Spinner) findViewById(R.id.operation);
        btnselectimagesop = (Button) findViewById(R.id.btnselectimagesop);
        lnrImagesop = (LinearLayout) findViewById(R.id.photo_reg);
        grddisplayimgsop = (GridView) findViewById(R.id.grddisplayimgsop);
        btnselectimagesop.setOnClickListener(selectimagesclick);
        btnaddop = (Button) findViewById(R.id.btnaddop);
        chboxsolfa = (CheckBox) findViewById(R.id.solfa);
        radiotypepay = (RadioGroup) findViewById(R.id.radiotypepay);
        btnScanNumberSim = (Button) findViewById(R.id.btnScanNumberSim);
        btnopengallery = (Button) findViewById(R.id.btnopengallery);
        btnopengallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });
        txtprocent = (TextView) findViewById(R.id.txtprocent);
        //menu opitem
        frmtypeoperation = (LinearLayout) findViewById(R.id.typeoperation);
        frmname_c = (EditText) findViewById(R.id.name_c);
        frmnumber_reg = (EditText) findViewById(R.id.number_reg);
        frmtel = (EditText) findViewById(R.id.tel);
        btnAddContact = (Button) findViewById(R.id.btnAddContact);
        // onTextChanged fires on every edit, including setText from fillFrmData, the contact
        // picker and clearFrm, not only on typing.
        frmtel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Operation 162 refetches its offers on every change to the phone number.
                if (op_id_selected.equals("162")) {
                    getSabaOffers();
                }
                String stel = "";
                if (op_id_selected.equals("135")) {
                    stel = frmtel.getText().toString();
                    // The list is fetched as the second digit is typed, when the length is exactly
                    // 2; longer input leaves the list alone and shorter input clears it. showUnits
                    // handles the full numbers that arrive from the contact picker.
                    if (stel.length() == 2) {
                        if (stel.substring(0, 2).equals("73")) {
                            if (radiounits.getChildCount() <= 0) {
                                getMtnOffers();
                            }
                        } else {
                            radiounits.removeAllViews();

                        }
                    } else if (stel.length() < 2) {
                        radiounits.removeAllViews();
                    }
                }
                if (op_id_selected.equals("126")) {
                    stel = frmtel.getText().toString();
                    if (stel.length() == 2) {
                        String cut = stel.substring(0, 2);
                        if (cut.equals("73")) {
                            if (radiounits.getChildCount() <= 0) {
                                getMtnUnits();
                            }
                        } else if (cut.equals("71")) {
                            if (radiounits.getChildCount() <= 0) {
                                getSabaUnits();
                            }
                        } else if (cut.equals("77")) {
                            if (radiounits.getChildCount() <= 0) {
                                getMobileUnits();
                            }
                        } else if (cut.equals("70")) {
                            if (radiounits.getChildCount() <= 0) {
                                getWhyUnits();
                            }
                        } else {
                            radiounits.removeAllViews();
                        }
                    } else if (stel.length() < 2) {
                        radiounits.removeAllViews();
                    }
                }
                String tel = frmtel.getText().toString().trim();
                // At nine digits the name is first taken from the phone book, then a GET lookup to
                // Generic.phoneNameUrl plus the number is started; its reply, tagged getnametel,
                // may replace the name.
                if (tel.length() == 9) {
                    String mobile = frmtel.getText().toString().trim();
                    String nameConatact = Generic.getContactName(mobile, OperationActivity.this);
                    if (!nameConatact.isEmpty()) {
                        txtnametel.setText(nameConatact);
                        namenumbertel = nameConatact;
                    } else {
                        txtnametel.setText("");
                        namenumbertel = "";
                    }
                    HashMap<String, String> Args = new HashMap<String, String>();
                    Args.put("baseUrl", Generic.phoneNameUrl + tel);
                    String[] ParamsGet = Generic.paramsPost("android/test", "GET");
                    getData getDataAsync = new getData(OperationActivity.this, Args, null, null, "getnametel");
                    getDataAsync.delegate = OperationActivity.this;
                    getDataAsync.execute(ParamsGet);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        frmanothersum = (EditText) findViewById(R.id.anothersum);
        frmnumber_sim = (EditText) findViewById(R.id.number_sim);
        date_e = (LinearLayout) findViewById(R.id.date_e);
        date_p = (LinearLayout) findViewById(R.id.date_p);
        frmtxt_notes = (EditText) findViewById(R.id.txt_notes);
        photo_reg = (LinearLayout) findViewById(R.id.photo_reg);
        radioSimt = (RadioButton) findViewById(R.id.radioSim);
        radiounits = (RadioGroup) findViewById(R.id.radiounits);
        // Tapping the sim field opens the search dialog only when the sim radio button is checked.
        frmnumber_sim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioSimt.isChecked()) {
                    showDialog();
                }
            }
        });
        // Recomputes the charge note as the amount changes: operations 114 and 117 show the amount
        // plus the 1% from getPercent, so "1000" gives 1010.0. Operation 131 instead asks the
        // server, which needs a nine-digit phone number first.
        frmanothersum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String amount = frmanothersum.getText().toString();
                if (op_id_selected != null && !op_id_selected.equals("") && (op_id_selected.equals("114") || op_id_selected.equals("117"))) {
                    if (!amount.equals("")) {

                        Double amountd = Double.parseDouble(amount);
                        Double sum = amountd + getPercent(amount);

                        txtprocent.setText(" سيتم خصم مبلغ " + sum.toString() + "ريــال من رصيدك.");
                    }
                }
                if (op_id_selected != null && !op_id_selected.equals("") && (op_id_selected.equals("131"))) {
                    String tel = frmtel.getText().toString();
                    if (!tel.equals("") && tel.length() == 9) {
                        txtprocent.setText("انتظر قليلاً جاري حساب نسبة العمولة...");
                        getNetworkPercent(amount, tel);
                    } else {
                        Generic.alert(OperationActivity.this, "", "يجب كتابة رقم التلفون اولاً");
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //btn form operation
        lbldisplayrsubmitop = (TextView) findViewById(R.id.lbldisplayrsubmitop);
        btnaddop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The amount comes from the amount field; when that is empty and the operation is
                // 84, the label of the checked unit button is used instead.
                String amount = "";
                String anothersum = frmanothersum.getText().toString();
                String mobile = frmtel.getText().toString();
                int btnunitselectedid = radiounits.getCheckedRadioButtonId();
                String operation = op_id_selected;
                if (!anothersum.isEmpty()) {
                    amount = anothersum;
                } else {
                    if (!operation.equals("no")) {
                        if (operation.equals("84")) {
                            View radioButton = radiounits.findViewById(btnunitselectedid);
                            if (radioButton != null) {
                                int radioId = radiounits.indexOfChild(radioButton);
                                RadioButton btn = (RadioButton) radiounits.getChildAt(radioId);
                                amount = (String) btn.getText();
                            }
                        }
                    }
                }
                // Confirmation is asked only when an amount is known and no transfer number is
                // typed; every other case submits straight away.
                if (!amount.equals("") && transno.getText().toString().isEmpty()) {
                    String title = opName;
                    String nameConatact = Generic.getContactName(mobile, OperationActivity.this);
                    if (nameConatact.isEmpty() && !namenumbertel.isEmpty()) {
                        nameConatact = namenumbertel;
                    }
                    String message = "سيتم تسديد الرقم:" + mobile + ". بمبلغ:" + amount + "\n" + nameConatact + "\nهل توافق؟";
                    // When both sender and receiver are filled, the message switches from paying a
                    // number to transferring an amount to the receiver.
                    if (!sender.getText().toString().isEmpty() && !receiver.getText().toString().isEmpty() && transno.getText().toString().isEmpty()) {
                        message = "سيتم تحويل مبلغ وقدرة:" + amount + "ريال \n للمستفيد:" + receiver.getText().toString() + "\n هل توافق؟";
                    }
                    new AlertDialog.Builder(OperationActivity.this)

                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.ic_warning)
                            .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addOperation();
                                }
                            })
                            .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else {
                    addOperation();
                }



            }
        });


        // Maps the selected display name back to its id through the parallel arrays, hides every
        // field, then shows only the notes for a real operation; the placeholder sets
        // op_id_selected to empty.
        spinops.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String operationval = spinops.getSelectedItem().toString();
                String operation = Generic.getKeyByValue(operationval, valuesSpinOp, keysSpinOp);

                resetForm();
                if (!operation.equals("no")) {
                    frmtxt_notes.setVisibility(View.VISIBLE);
                    op_id_selected = operation;


                } else {
                    op_id_selected = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }


        });
        // opitem_id is read again here, so it is already set once setDefaults returns, before
        // onCreate reads it from the bundle.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("opitem_id")) {
                opitemid = (String) bundle.get("opitem_id");
            }
        }
        // The birth-date spinners get years 1920 through 2010; the issue-date spinners get 1990
        // through the current year.
        fillDate(spindbd, spinmbd, spinybd, true);
        fillDate(spindis, spinmis, spinyis, false);
        getTypesTarif();
    }

    /**
     * Launches the barcode scanner; the scanned text is put into the sim field at the end of
     * onActivityResult.
     */
    public void scanNumberSim(View view) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    /**
     * Returns 1% of the parsed price: "250" gives 2.5; a non-numeric string throws
     * NumberFormatException.
     */
    public Double getPercent(String p) {
        Double price = Double.parseDouble(p);
        Double percent = Double.valueOf(0);
        Double pp = 1.0 / 100;
        percent = price * pp;
        return percent;
    }

    /**
     * Needs showDialog to have bound the dialog views first; it clears the old rows, shows the
     * loader and posts the typed prefix, with the reply tagged getsimnumbers.
     */
    public void getSimNumbers(CharSequence s) {
        loadersimnumbers.setVisibility(View.VISIBLE);
        linallsimnumbers.removeAllViews();
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        Args.put("numbersim", s.toString());
        String[] Params = Generic.paramsPost("android/getSimNumbers", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getsimnumbers");
        getDataAsync.delegate = this;

        getDataAsync.execute(Params);
    }

    /**
     * Each number becomes a clickable row tagged with that number, which simnumclick copies into
     * the sim field.
     */
    public void showSimNumbers(ArrayList<String> list) {
        linallsimnumbers.removeAllViews();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String numsim = list.get(i);
                TextView txt = new TextView(OperationActivity.this);
                txt.setText(numsim);
                txt.setTextColor(Color.parseColor("#365899"));
                txt.setGravity(Gravity.RIGHT);
                txt.setTag(numsim);
                txt.setOnClickListener(simnumclick);
                txt.setTextSize(16);
                txt.setPadding(10, 10, 10, 10);
                linallsimnumbers.addView(txt);
            }

        }
    }

    /**
     * Builds a new search dialog on each call and rebinds the dialog fields to it, so replies and
     * taps always use the dialog currently shown. It prefills the search with the current sim
     * number and starts one search at once, even with an empty value.
     */
    public void showDialog() {

        dialog = new Dialog(OperationActivity.this);
        dialog.setContentView(R.layout.item_search_sim);

        linallsimnumbers = (LinearLayout) dialog.findViewById(R.id.linallsimnumbers);
        loadersimnumbers = (TextView) dialog.findViewById(R.id.loadersimnumbers);

        findsiminput = (EditText) dialog.findViewById(R.id.findsiminput);
        findsiminput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    // Forces the soft keyboard open whenever the search field takes focus inside
                    // the dialog.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        if (frmnumber_sim.getText() != null && !frmnumber_sim.getText().toString().equals("")) {
            findsiminput.setText(frmnumber_sim.getText().toString());
        }
        findsiminput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!charSequence.equals("")) {
                    getSimNumbers(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        dialog.show();


        String numbersim = "";
        if (findsiminput.getText() != null && !findsiminput.getText().toString().equals("")) {
            numbersim = findsiminput.getText().toString();
        }
        getSimNumbers(numbersim);

    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with an alert, returning
     * false; it returns true once the request has been started. Each field is required only when
     * fieldsOp mentions it, and the test is a substring test.
     */
    public Boolean addOperation() {

        String operation = op_id_selected;
        if (op_id_selected.equals("")) {
            Generic.alert(OperationActivity.this, "", "من فضلك اختر نوع العملية");
            return false;
        } else {
            String typetarif = "";
            if (fieldsOp.indexOf("typetarif") != -1) {
                // The selected position indexes keysSpinTypeTarif directly, since that array runs
                // parallel to the spinner's adapter.
                typetarif = keysSpinTypeTarif[spintypetarif.getSelectedItemPosition()];
                if (typetarif.equals("no") && fieldsOp.indexOf("typetarif") != -1) {
                    Generic.alert(OperationActivity.this, "", "من فضلك اختر نوع الباقة");
                    return false;
                }
            }
            RadioGroup rdiotypeoperation = (RadioGroup) findViewById(R.id.rdiotypeoperation);
            int selectedTypeOperation = rdiotypeoperation.getCheckedRadioButtonId();
            String typeoperation = "";
            // With nothing checked the type stays empty, which is allowed only when fieldsOp does
            // not name typeoperation; radioSim sends "1" and any other checked button sends "2".
            if (selectedTypeOperation == -1) {
                if (fieldsOp.indexOf("typeoperation") != -1) {
                    Generic.alert(OperationActivity.this, "", "من فضلك اختر نوع الشريحة");
                    return false;
                }
            } else {
                if (selectedTypeOperation == R.id.radioSim) {
                    typeoperation = "1";
                } else {
                    typeoperation = "2";
                }
            }
            String name_c = frmname_c.getText().toString();
            if (fieldsOp.indexOf("name_c") != -1 && name_c.equals("")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اكتب اسم الزبون");
                return false;
            }
            String number_reg = frmnumber_reg.getText().toString();
            if (fieldsOp.indexOf("number_reg") != -1 && number_reg.equals("")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اكتب رقم البطاقة");
                return false;
            }
            String tel = frmtel.getText().toString();
            if (fieldsOp.indexOf("tel") != -1 && tel.equals("")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اكتب رقم الهاتف");
                return false;
            }
            String anothersum = frmanothersum.getText().toString();
            if (fieldsOp.indexOf("anothersum") != -1 && anothersum.equals("")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اكتب المبلغ ");
                return false;
            }
            String number_sim = frmnumber_sim.getText().toString();
            if (fieldsOp.indexOf("number_sim") != -1 && number_sim.equals("")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اكتب رقم الشريحة/ البرمجة");
                return false;
            }

            // The date spinners count as unset while they still show the placeholder label at
            // position 0.
            String dis = spindis.getSelectedItem().toString();
            if (fieldsOp.indexOf("date_e") != -1 && dis.equals("اليوم")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اختر اليوم من تأريخ الاصدار");
                return false;
            }
            String mis = spinmis.getSelectedItem().toString();
            if (fieldsOp.indexOf("date_e") != -1 && mis.equals("الشهر")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اختر الشهر من تأريخ الاصدار");
                return false;
            }
            String yis = spinyis.getSelectedItem().toString();
            if (fieldsOp.indexOf("date_e") != -1 && yis.equals("السنة")) {
                Generic.alert(OperationActivity.this, "", "من فضلك اختر السنة من تأريخ الاصدار");
                return false;
            }
            String dbd = spindbd.getSelectedItem().toString();
            if (fieldsOp.indexOf("date_p") != -1 && dbd.equals("اليوم")) {
                Generic.alert(OperationActivity.this, "", "من فضك اختر اليوم من تأريخ الميلاد");
                return false;
            }
            String mbd = spinmbd.getSelectedItem().toString();
            if (fieldsOp.indexOf("date_p") != -1 && mbd.equals("الشهر")) {
                Generic.alert(OperationActivity.this, "", "من فضك اختر الشهر من تأريخ الميلاد");
                return false;
            }
            String ybd = spinybd.getSelectedItem().toString();
            if (fieldsOp.indexOf("date_p") != -1 && ybd.equals("السنة")) {
                Generic.alert(OperationActivity.this, "", "من فضك اختر السنة من تأريخ الميلاد");
                return false;
            }


            // A photo is required only for a new item; when editing, the images already stored
            // count even though imagesPathList is empty.
            if (opitemid.equals("") && fieldsOp.indexOf("photo_reg") != -1 && imagesPathList.size() <= 0) {
                Generic.alert(OperationActivity.this, "", "من فضلك قم باختيار صورة الجواز او البطاقة");
                return false;
            } else {


                String sendertxt = sender.getText().toString();
                if (fieldsOp.contains("sender") && sendertxt.equals("")) {
                    Generic.alert(OperationActivity.this, "", "من فضلك اكتب اسم المرسل الرباعي");
                    return false;
                }
                String receivertxt = receiver.getText().toString();
                if (fieldsOp.contains("receiver") && receivertxt.equals("")) {
                    Generic.alert(OperationActivity.this, "", "من فضلك اكتب اسم المستلم الرباعي");
                    return false;
                }
                String addresstxt = address.getText().toString();
                if (fieldsOp.contains("address") && addresstxt.equals("")) {
                    Generic.alert(OperationActivity.this, "", "من فضلك اكتب العنوان");
                    return false;
                }
                String transnotxt = transno.getText().toString();
                if (fieldsOp.contains("transno") && transnotxt.equals("")) {
                    Generic.alert(OperationActivity.this, "", "من فضلك اكتب رقم الحوالة");
                    return false;
                }
                String transnametxt = transname.getText().toString();
                if (fieldsOp.contains("transname") && transnametxt.equals("")) {
                    Generic.alert(OperationActivity.this, "", "من فضلك اكتب اسم شركة الحوالة");
                    return false;
                }


                String txt_notes = frmtxt_notes.getText().toString();

                lbldisplayrsubmitop.setText("");
                HashMap<String, String> Args = new HashMap<String, String>();
                Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
                Args.put("key", Generic.keyApi);
                Args.put("operation_id", operation);
                Args.put("typeoperation", typeoperation);
                Args.put("typetarif", typetarif);
                Args.put("name_c", name_c);
                Args.put("number_reg", number_reg);
                Args.put("number_sim", number_sim);
                Args.put("tel", tel);
                Args.put("anothersum", anothersum);
                Args.put("txt_notes", txt_notes);
                Args.put("dis", dis);
                Args.put("mis", mis);
                Args.put("yis", yis);
                Args.put("dbd", dbd);
                Args.put("mbd", mbd);
                Args.put("ybd", ybd);
                Args.put("dir", "../uploads/operations/");
                // Empty for a new item, otherwise the id of the item being edited.
                Args.put("idget", opitemid);
                Args.put("opitem_name_op", op_id_selected);
                String solfa = "";
                if (chboxsolfa.isChecked()) {
                    solfa = "solfa";
                }
                Args.put("solfa", solfa);
                Args.put("sender", sendertxt);
                Args.put("receiver", receivertxt);
                Args.put("address", addresstxt);
                Args.put("transno", transnotxt);
                Args.put("transname", transnametxt);

                // getCheckedRadioButtonId returns -1 when no unit is checked, so "-1" is sent as
                // unit_id in that case.
                int btnunitselectedid = radiounits.getCheckedRadioButtonId();
                Args.put("unit_id", "" + btnunitselectedid);

                int selectedtypepay = radiotypepay.getCheckedRadioButtonId();
                // Defaults to "1" when no pay type is checked or the group is hidden.
                String paytype = "1";
                if (selectedtypepay == R.id.radioautopay1) {
                    paytype = "1";
                }
                if (selectedtypepay == R.id.radioautopay2) {
                    paytype = "2";
                }
                if (selectedtypepay == R.id.radioautopay3) {
                    paytype = "3";
                }

                Args.put("paytype", paytype);

                // The image paths are wrapped as files in the order they were picked.
                String[] Params = Generic.paramsPost("android/addEditOp", "POST");
                File[] files = muploadFile(imagesPathList);
                // mapInfoAdd is the same map object as Args, so the addeditop reply later writes
                // opitem_id, date, price and image path into this request map, which is then
                // stored in the local cache of operations.
                mapInfoAdd = Args;
                getData sendToServer = new getData(this, Args, files, btnaddop, "addeditop");
                sendToServer.delegate = this;
                sendToServer.execute(Params);

            }
            return true;
        }

    }

    /**
     * Requests the operation list; the reply, tagged getoperations, fills the spinner through
     * fillOps.
     */
    private void getOps() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getOps", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getoperations");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
    }

    /**
     * Reveals the pay-type choice as soon as the request starts, before the units arrive;
     * resetForm and clearFrm hide it again.
     */
    public void getMtnUnits() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getMtnUnits", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getmtn");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
        radiotypepay.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the offer list with headers; the reply goes to fillMtnOffers.
     */
    public void getMtnOffers() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getMtnOffers", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getmtnoffers");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
    }

    public void getSabaUnits() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getSabaUnits", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getsaba");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
        radiotypepay.setVisibility(View.VISIBLE);
    }

    public void getMobileUnits() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getMobileUnits", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getmobile");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
        radiotypepay.setVisibility(View.VISIBLE);
    }


    /**
     * Sends the typed amount and phone number; the server's reply text is shown as is in
     * txtprocent.
     */
    public void getNetworkPercent(String price, String tel) {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        Args.put("price", price);
        Args.put("tel", tel);
        String[] Params = Generic.paramsPost("android/getPercent", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getpercent");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
    }

    private void getTypesTarif() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getTypesTarif", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "gettypetarif");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
    }

    /**
     * Sends op_id_selected, so that id has to be set before this call.
     */
    private void getFieldsOp() {
        HashMap<String, String> Args = new HashMap<String, String>();
        Args.put("client_id", Generic.getInfoClient(OperationActivity.this).get("client_id"));
        Args.put("operation_id", op_id_selected);
        Args.put("key", Generic.keyApi);
        String[] Params = Generic.paramsPost("android/getFields", "POST");
        getData getDataAsync = new getData(this, Args, null, null, "getfieldsop");
        getDataAsync.delegate = this;
        getDataAsync.execute(Params);
    }

    /**
     * Splits the maps into parallel name and id arrays. Each map holds exactly one op_name and one
     * op_id, so both counters advance once per map and index i stays aligned whatever order the
     * HashMap entries come in. [{no placeholder}, {84, X}] gives keys ["no", "84"].
     */
    public static void fillOps(Context context, ArrayList<HashMap<String, String>> list) {
        String[] values = new String[list.size()];
        String[] keys = new String[list.size()];
        int ikey = 0;
        int ivalue = 0;
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> map = list.get(i);

            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                String key = entry.getKey();
                if (key.equals("op_name")) {
                    values[ivalue] = value;
                    ivalue++;
                }
                if (key.equals("op_id")) {
                    keys[ikey] = value;
                    ikey++;
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, values);

        spinops.setAdapter(adapter);
        valuesSpinOp = values;
        keysSpinOp = keys;
    }

    /**
     * Same splitting as fillOps for tariff names and ids; keysSpinTypeTarif then matches the
     * spinner positions.
     */
    public static void filltarifs(Context context, ArrayList<HashMap<String, String>> list) {
        String[] values = new String[list.size()];
        String[] keys = new String[list.size()];
        int ikey = 0;
        int ivalue = 0;
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> map = list.get(i);

            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                String key = entry.getKey();
                if (key.equals("tarif_name")) {
                    values[ivalue] = value;
                    ivalue++;
                }
                if (key.equals("tarif_id")) {
                    keys[ikey] = value;
                    ikey++;
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, values);

        spintypetarif.setAdapter(adapter);
        keysSpinTypeTarif = keys;
        valuesSpinTypeTarif = values;
    }

    /**
     * Wraps each path in a File in the same order; an empty list gives an empty array.
     */
    public File[] muploadFile(ArrayList<String> imgsPaths) {
        File[] sourceFile = new File[imgsPaths.size()];
        for (int i = 0; i < imgsPaths.size(); i++) {
            sourceFile[i] = new File(imgsPaths.get(i));
        }
        return sourceFile;
    }

    /**
     * Fills the tariff spinner from the local arrays that Generic supplies rather than from the
     * server, keeping keys and values parallel.
     */
    private void fillTypeTarif() {

        HashMap<String, String> map = new HashMap<>();
        String[] spinnerArray = Generic.valuesTypetarif();
        String[] spinnerkeys = Generic.keysTypeTarif();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, spinnerArray);

        spintypetarif.setAdapter(adapter);
        keysSpinTypeTarif = spinnerkeys;
        valuesSpinTypeTarif = spinnerArray;
    }

    /**
     * Position 0 holds a placeholder, the same label addOperation tests for, so for day and month
     * the position equals the value: position 3 shows "3". Year positions are offset by the first
     * year of the range.
     */
    private void fillDate(Spinner spind, Spinner spinm, Spinner spiny, Boolean isbd) {
        int i;
        List<String> day = new ArrayList<String>();
        day.add("اليوم");
        for (i = 1; i < 32; i++) {
            day.add(String.valueOf(i));
        }
        String[] days = day.toArray(new String[day.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, days);

        spind.setAdapter(adapter);

        List<String> month = new ArrayList<String>();
        month.add("الشهر");
        for (i = 1; i < 13; i++) {
            month.add(String.valueOf(i));
        }
        String[] months = month.toArray(new String[month.size()]);
        ArrayAdapter<String> adapterm = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, months);

        spinm.setAdapter(adapterm);

        List<String> years = new ArrayList<String>();
        years.add("السنة");
        if (isbd) {
            for (i = 1920; i < 2011; i++) {
                years.add(String.valueOf(i));
            }
        } else {
            int yr = Calendar.getInstance().get(Calendar.YEAR);
            for (i = 1990; i <= yr; i++) {
                years.add(String.valueOf(i));
            }
        }
        String[] year = years.toArray(new String[years.size()]);
        ArrayAdapter<String> adaptery = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, year);

        spiny.setAdapter(adaptery);
    }

    /**
     * Scales so the longer side fits maxImageSize while keeping the aspect ratio: 4000x3000 with
     * max 1000 gives ratio min(0.25, 0.333) = 0.25, so 1000x750.
     */
    public Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                            boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }

    /**
     * Finishes the activity after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }


    /**
     * Shows thumbnails of local files for the newly picked images; it keeps a reference to the
     * list it is given rather than a copy.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<String> paths;

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public ImageAdapter(Context c, ArrayList<String> list) {
            mContext = c;
            paths = list;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when no recycled view is offered, and keeps its ImageView in a
            // ViewHolder tag so later calls skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.img_item_gallery, null);
                // the ViewHolder keeps a reference to the thumbnail view
                holder.imgThumb = (ImageView) convertView.findViewById(R.id.imgItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgThumb.setId(position);

            try {
                // Decodes the full file on every getView call and scales it to a fixed 300x300
                // square; any failure is swallowed and the image view is left as it was.
                Bitmap map = BitmapFactory.decodeFile(paths.get(position));
                int height = (int) (map.getHeight() * (300.0 / map.getWidth()));
                Bitmap scaled = Bitmap.createScaledBitmap(map, 300, 300, true);
                holder.imgThumb.setImageBitmap(scaled);
                holder.imgThumb.setAdjustViewBounds(true);
            } catch (Throwable e) {

            }

            holder.id = position;

            return convertView;
        }

        class ViewHolder {
            ImageView imgThumb;
            int id;
        }
    }

    /**
     * Shows images already stored on the server by URL, loading them through the activity's
     * imageLoader, which onCreate creates.
     */
    public class ImageAdaptert extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private String[] paths;

        @Override
        public int getCount() {
            return paths.length;
        }

        @Override
        public Object getItem(int position) {
            return paths[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public ImageAdaptert(Context c, String[] list) {
            mContext = c;
            paths = list;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.img_item_gallery, null);
                // the ViewHolder keeps a reference to the thumbnail view
                holder.imgThumb = (ImageView) convertView.findViewById(R.id.imgItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgThumb.setId(position);

            // The loader fetches and sets the image for this URL; the row itself only supplies the
            // target view.
            imageLoader.DisplayImage(paths[position], holder.imgThumb);
            holder.id = position;

            return convertView;
        }

        class ViewHolder {
            ImageView imgThumb;
            int id;
        }
    }


}
