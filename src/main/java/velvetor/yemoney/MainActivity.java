/*
 * Main screen of the app: it checks permissions, sends a user who is not logged in to the login
 * screen, and otherwise builds the toolbar, drawer and a grid of service groups fetched from the
 * server. Replies to requests this activity starts come back through proccessFinish and are routed
 * by their type string: "getgroups" fills the grid and "getopsmain" fills the search dialog.
 * Search filters and the paging marker live in static fields, so every sendRequestData call
 * carries the filters last applied in the dialog. Static helpers rebuild or extend the data list,
 * and they rely on setDefaults having bound list_main and swiprefresh first.
 */
package velvetor.yemoney;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import velvetor.yemoney.LoaderImages.ImageLoader;
import velvetor.yemoney.mClassess.AdapterGroup;
import velvetor.yemoney.mClassess.AdapterItem;
import velvetor.yemoney.mClassess.EndScrollList;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, intefraceAsync {
    /**
     * Request code passed to ActivityCompat.requestPermissions in checkAndRequestPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * loadItems sets adapterset and dataset together. loadMoreItems and updateListafterRemove use
     * them, so loadItems must run before either of them.
     */
    public  static  AdapterItem adapterset;
    public static  ArrayList<HashMap<String, String>> dataset;
    public static  TextView txtErrorMain;
    public static TextView txtrunback,txtloadmore,txtloadersearch;
    public ImageLoader imageLoader;
    /**
     * list_main and swiprefresh are static so the static loadItems can reach them. They are
     * assigned in setDefaults, and until then they are null.
     */
    public static ListView list_main;
    /**
     * Paging marker sent as "lastid" with every sendRequestData call. It is reset to "" before
     * each fresh "load" from pull-to-refresh or the search button.
     */
    public static String lastid = "";
    /**
     * operation_id, isactive, isseen and typeoperation are the applied search filters. An empty
     * string means no filter, which matches the key at index 0 of each spinner. Because they are
     * static, they outlive the dialog that set them.
     */
    public static String operation_id="";
    public static String isactive="";
    public static String isseen="";
    public static String typeoperation="";
    /**
     * Holds the app's versionCode as text, sent as "numberversion". It stays "0" if the package
     * lookup in onCreate fails.
     */
    public static String versionNumber="0";
    /**
     * True between onStart and onStop. It is static, so it can be read without an instance.
     */
    public static boolean active = false;
    public static SwipeRefreshLayout swiprefresh;
    public HashMap<String, String> mapClient;
    public ImageView imgclient;
    public TextView txtdisplayname;
    public static TextView adswidget;
    public Button btncancel, btnsearch;
    public Dialog dialog;
    public String error = "", success = "";

    public AlarmManager manager;
    public PendingIntent pendingIntent;
    public Spinner spinopsmain,spinactivesearch,spinseensearch,spintypeoperation;
    /**
     * Each values/keys pair is parallel: index i holds the label shown in the spinner and the key
     * sent to the server. fillOps and fillSpins fill them.
     */
    public String[] valuesSpinOp,keysSpinOp,valuesspinactive,keysspinactive,valuesspinseen,keysspinseen,valuestop,keystop;

    public EditText datefrom,dateto;
    /**
     * Raw text of the two date fields, copied in setParamsSearch and written back in
     * fillFrmSearch. An empty string means the field was left blank.
     */
    public static String dtfrom="",dtto="";
    public GridView gridview;
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static Context contextMain;
    public TextView txt;
    /**
     * Parallel arrays built by fillList and indexed by grid position, so the click handler can map
     * a tapped cell back to its id, subids and name.
     */
    String[] names, ids, subids, colors, icons,backs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order: check permissions, start the places request, then either close, go to
        // login, or build the full logged-in screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When any permission is missing, the system request has already been issued. The activity
        // shows an alert and closes, and the user must reopen it after granting.
        boolean isp = checkAndRequestPermissions();
        if(!isp)
        {
            Generic.alert(MainActivity.this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
        }
        else {
        try {
            // This request goes out before any view is bound. proccessFinish only feeds its reply
            // into displayError, which is why displayError must tolerate a null txt.
            getDataPlaces();
            adswidget = (TextView) findViewById(R.id.adswidget);
            // A TextView with marquee ellipsizing only scrolls while it is selected.
            adswidget.setSelected(true);
            contextMain = MainActivity.this;
            final Intent i = getIntent();
           
            Boolean isexit = false;
            Bundle bundle = i.getExtras();
          
            // An "isclose" extra equal to "okis" closes the activity straight away. The cast
            // expects the extra to be a String.
            if (bundle != null && bundle.containsKey("isclose") && ((String) bundle.get("isclose")).equals("okis")) {
            	finish();
                isexit = true;

               
            } 
            else   if (!Generic.isLogin(MainActivity.this)) {
                    // REORDER_TO_FRONT brings an existing LoginActivity forward instead of
                    // stacking a new one. This activity is not finished here.
                    Intent in = new Intent();
                    in.setClass(MainActivity.this, LoginActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    MainActivity.this.startActivity(in);
              
                }
              else {
                    // Logged-in path: the session check, the repeating alarm and the ads request
                    // all start before the UI is built.
                    sendRequestSession(MainActivity.this);
                    startAlarm();
                    try {
                        // A failed lookup is swallowed, so versionNumber keeps its previous value,
                        // "0" on first start.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int versioncode = pInfo.versionCode;
                        versionNumber = String.valueOf(versioncode);
                    } catch (Exception e) {
                       
                    }
                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    setSupportActionBar(toolbar);

                    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent in = new Intent();
                            in.setClass(MainActivity.this, GroupsActivity.class);
                            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            MainActivity.this.startActivity(in);

                        }
                    });

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    // The toggle ties the toolbar's drawer icon to the drawer. syncState is needed
                    // after attaching it so the icon shows the drawer's current state.
                    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                            MainActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    drawer.setDrawerListener(toggle);
                    toggle.syncState();

                    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

                    // The drawer header is the first header view. Its image and name views are
                    // filled later in onCreateOptionsMenu, which null-checks them.
                    View hView = navigationView.getHeaderView(0);
                    imgclient = (ImageView) hView.findViewById(R.id.imgclient);
                    txtdisplayname = (TextView) hView.findViewById(R.id.lbltoDisplayNameClient);

                    navigationView.setNavigationItemSelectedListener(MainActivity.this);
                    if (!isexit) {
                        // setDefaults must run before any list load or pull-to-refresh, because
                        // those use the static list_main and swiprefresh it assigns.
                        setDefaults();

                        lastid = "";

                       
                    }
                    // No delegate is set on this request, so its reply does not come through
                    // proccessFinish here.
                    sendRequestAds(MainActivity.this);

                    setTitle("الخدمات");
                    txt = (TextView) findViewById(R.id.txt_error_notes);
                    // Tapping the status/error text retries the group fetch, so a failed load can
                    // be repeated by hand.
                    txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getData();
                        }
                    });
                    gridview = (GridView) findViewById(R.id.gridview);
                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // position indexes the arrays built by fillList. Ids "0", "10000" and
                        // "1000" are the three fixed entries fillList adds. For example, position
                        // 1 has id "10000" and opens AdslActivity. Server groups open
                        // ServiceActivity with their own group_ids and name.
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent in = new Intent();
                            in.putExtra("ids", subids[position]);
                            in.putExtra("name", names[position]);
                            if (ids[position].equals("0"))
                                in.setClass(MainActivity.this, PaidActivity.class);
                            else if (ids[position].equals("1000"))

                                in.setClass(MainActivity.this, TransferActivity.class);
                            else if (ids[position].equals("10000"))

                                in.setClass(MainActivity.this, AdslActivity.class);

                            else
                                in.setClass(MainActivity.this, ServiceActivity.class);
                            MainActivity.this.startActivity(in);
                        }
                    });
                    // Must follow setSupportActionBar, because getSupportActionBar returns null
                    // before a toolbar is installed.
                    setBar();

                    // The grid stays empty until the "getgroups" reply reaches proccessFinish and
                    // then fillList.
                    getData();

                }
        }
    catch(Exception ex)
    {

    }
    }
    }
    /**
     * Replaces the action bar title with a centred, white, bold, 24dp TextView.
     */
    public void setBar() {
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
            tv.setText("الخدمات");
            tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            // With DISPLAY_SHOW_CUSTOM as the only flag, the standard title is hidden and just the
            // custom view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);
        }
    }
    public void displayError(String error) {
        // txt is set only on the logged-in screen; the places reply can come back without it.
        if (txt == null)
            return;
        txt.setText(error);
        if (error.isEmpty()) {
            txt.setVisibility(View.GONE);
        } else {
            txt.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds the grid from the server groups with fixed entries around them. For example, 4 groups
     * give arrays of length 7: fixed entries at 0 and 1, server groups at 2 to 5, and the transfer
     * entry at 6. An empty list leaves the grid as it was.
     */
    public void fillList(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0) {
            String clr= getResources().getString(R.color.colorBasemain2);
            String back = getResources().getString(R.color.backs);
            String back2 = getResources().getString(R.color.backs2);
            String back3 = getResources().getString(R.color.backs3);
            // two fixed entries before the server groups and one after them
            names = new String[list.size() + 3];
            ids = new String[list.size() + 3];
            subids = new String[list.size() + 3];
            colors = new String[list.size() + 3];
            icons = new String[list.size() + 3];
            backs=new String [list.size()+3];
            names[0] = "رصيد وباقات يمن موبايل مباشر";
            ids[0] = "0";
            subids[0] = "";
            colors[0] ="#ffffff";
            icons[0] = "fa_tablet";
            backs[0]=back;
            names[1] = "الهاتف الثابت والنت الارضي مباشر";
            ids[1] = "10000";
            subids[1] = "";
            colors[1] = "#ffffff";
            icons[1] = "fa_phone_square";
            backs[1]=back2;
            int i = 2;
            for (HashMap<String, String> map : list) {
                // A key missing from a group map puts null in that slot.
                names[i] = map.get("group_name");
                ids[i] = map.get("id");
                subids[i] = map.get("group_ids");
                colors[i] = map.get("group_color");
                icons[i] = map.get("group_icon");
                backs[i]=map.get("back_color");
                i++;
            }
            // After the loop, i equals list.size() + 2, the last slot of each array.
            names[i] = "تحويل رصيد من التأمين";
            ids[i] = "1000";
            subids[i] = "";
            colors[i] = "#ffffff";
            icons[i] = "fa_exchange";
            backs[i]=back3;

            // The adapter gets the parallel arrays plus the raw server list.
            AdapterGroup adapter = new AdapterGroup(MainActivity.this, R.layout.item_group_new, names, colors, icons,backs, list);
            gridview.setAdapter(adapter);
        }
    }
    /**
     * Requests the places list with the API key. Its reply type is "getplaces".
     */
    public void getDataPlaces() {
        HashMap<String, String> map = new HashMap<>();
        map.put("key", Generic.keyApi);
        String[] params = Generic.paramsPost("android/getPlaces", "POST");
        getData getDataAsync = new getData(MainActivity.this, map, null, null, "getplaces");
        getDataAsync.delegate = MainActivity.this;

        getDataAsync.execute(params);

    }
    /**
     * Static so callers without a MainActivity instance can open the update screen from any
     * Context.
     */
    public static void updateApp(Context context)
    {
        Intent intent = new Intent();
        intent.setClass(context, UpdateActivity.class);
        context.startActivity(intent);
    }
    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void proccessFinish(String response, String type) {
        String error = "";

        // Without a network, the response is not parsed at all and only the connection error is
        // shown.
        if (Generic.isNetworkAvailable(this)) {
            try {
                //get success code
                JSONObject jb = new JSONObject(response);
                String success = jb.getString("success");
                error = jb.getString("error");

                // A "getgroups" reply is parsed into the grid and a "getopsmain" reply into the
                // search dialog's operations; other reply types pass through for their error text.
                if (!success.equals("") && error.equals("") && type.equals("getgroups")) {
                    // Every field of each group object is copied as text via toString, so numbers
                    // and nested values reach fillList as strings.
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
                                // Something went wrong!
                            }

                        }
                        list.add(map);
                    }
                    fillList(list);
                }
                // Only reached for the ops request made from the search dialog, so the spinner
                // fillOps writes to is already bound.
                if (!success.equals("") && error.equals("") && type.equals("getopsmain")) {
                    JSONArray jr = jb.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    // Prompt row first, as in OpsActivity, so the spinner lines up with the others.
                    HashMap<String, String> op0 = new HashMap<String, String>();
                    op0.put("op_name", "اختر نوع العملية");
                    op0.put("op_id", "no");
                    list.add(op0);
                    for (int idata = 0; idata < jr.length(); idata++) {
                        JSONObject jodata = jr.getJSONObject(idata);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("op_name", jodata.getString("operation_name"));
                        map.put("op_id", jodata.getString("operation_id"));
                        list.add(map);
                    }
                    fillOps(this, list);
                }

            } catch (Exception ex) {
                error = "خطأ اثناء قراءة البيانات";
            }
        } else {
            error = "خطأ: يجب الاتصال بالانترنت";
        }
        // An empty error hides the status text, which clears the "loading" message set by getData.
        if (!error.equals("")) {
            displayError(error);
        } else {
            displayError("");

        }

    }

    /**
     * Shows the loading text first. proccessFinish then replaces it with an error or hides it.
     */
    public void  getData() {
        displayError("جاري التحميل...");

        HashMap<String, String> map = new HashMap<String, String>();
        String[] params = Generic.paramsPost("android/getOpsGroup", "POST");
        // The type "getgroups" is what proccessFinish matches to fill the grid.
        getData getDataAsync = new getData(MainActivity.this, map, null, null, "getgroups");
        getDataAsync.delegate = MainActivity.this;
        getDataAsync.execute(params);

    }
    /**
     * Splits each row into label and key. Separate counters mean the HashMap's entry order does
     * not matter: each row adds one label and one key, so index i of both arrays is row i. For
     * example, rows [prompt, A, B] give values and keys of length 3, with the prompt key "no" at
     * index 0.
     */
    public void fillOps(Context context,ArrayList<HashMap<String, String>> list)
    {
        String[] values=new String[list.size()];
        String[] keys=new String[list.size()];
        int ikey=0;
        int ivalue=0;
        for(int i=0;i<list.size();i++) {
         HashMap<String,String>map=list.get(i);
            for(Map.Entry<String, String> m:map.entrySet()){
                String value=m.getValue();
                String key=m.getKey();
                if(key.equals("op_name")) {
                    values[ivalue] = value;
                    ivalue++;
                }
                if(key.equals("op_id")) {
                    keys[ikey] = value;
                    ikey++;
                }

            }

        }
        ArrayAdapter<String>  adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item,values);
        // spinopsmain is bound in showDialogSearch, which is the only place getOps is started
        // from.
        spinopsmain.setAdapter(adapter);
        valuesSpinOp=values;
        keysSpinOp=keys;
        // The options now exist, so the saved filters can be re-selected.
        fillFrmSearch();
    }
    /**
     * Schedules AlarmReceiver broadcasts every 60,000 ms, starting now. RTC_WAKEUP wakes the
     * device to deliver them. Because the request code and flags are the same on every call, each
     * call replaces the earlier alarm instead of adding another.
     */
    public void startAlarm() {
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        manager =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        int interval=1000*60;
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),  interval, pendingIntent);

    }
    /**
     * Replaces the list with a new adapter over data, stops the refresh spinner, and attaches an
     * endless-scroll listener that asks for the next page as "loadmore".
     */
    public static void loadItems(final Context context,final ArrayList<HashMap<String, String>> data)
    {
        final AdapterItem adapter = new AdapterItem(context, R.layout.item_data_gallery,data);
        dataset=data;
        adapterset=adapter;
        list_main.setAdapter(adapter);
        swiprefresh.setRefreshing(false);

        list_main.setOnScrollListener(new EndScrollList() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                MainActivity.sendRequestData(context, "loadmore");
            }
        });
    }
    /**
     * Appends a page to the shared dataset and refreshes adapterset in place. It needs an earlier
     * loadItems, or dataset and adapterset are null. A fresh scroll listener is attached for the
     * next page.
     */
    public static void loadMoreItems(final Context context,final ArrayList<HashMap<String, String>> data)
    {

        dataset.addAll(data);
        adapterset.notifyDataSetChanged();
        list_main.setOnScrollListener(new EndScrollList() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                MainActivity.sendRequestData(context, "loadmore");
            }
        });
    }
    /**
     * Removes the row at the given position, passed as text. For example, "3" removes the fourth
     * item. A non-numeric string throws NumberFormatException.
     */
    public static void updateListafterRemove(final Context context,final String postition)
    {

        int position=Integer.parseInt(postition);
        adapterset.remove(adapterset.getItem(position));
        adapterset.notifyDataSetChanged();


    }

    public static void sendRequestData(final Context context ,final String type) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Sends the client id, paging marker, all static search filters, the version and the dates
        // in one request. type ("load" or "loadmore") is passed through to getData.
        map.put("client_id", Generic.getInfoClient(context).get("client_id"));
        map.put("lastid", lastid);
        map.put("isactive", isactive);
        map.put("isseen", isseen);
        map.put("operation_id", operation_id);
        map.put("typeoperation", typeoperation);
        map.put("key", Generic.keyApi);
        map.put("numberversion", versionNumber);
        map.put("datefrom", dtfrom);
        map.put("dateto", dtto);


        String[] params = Generic.paramsPost("android/getData", "POST");
        // From Honeycomb on, the serial executor runs these tasks one at a time in submission
        // order, so a "load" and a following "loadmore" are not reordered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getData(context, map, null, null, type).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            new getData(context, map, null, null, type).execute(params);

        }
    }
    /**
     * Sends the stored client id and session with the API key, as type "getsession".
     */
    public static void sendRequestSession(final Context context)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("client_id", Generic.getInfoClient(context).get("client_id"));
        map.put("session", Generic.getInfoClient(context).get("session"));
        map.put("key", Generic.keyApi);


        String[] params = Generic.paramsPost("android/getSession", "POST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getData(context, map, null, null, "getsession").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            new getData(context, map, null, null, "getsession").execute(params);

        }
    }
    /**
     * Same parameters as the session request, sent to the ads endpoint as type "getads".
     */
    public static void sendRequestAds(final Context context)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("client_id", Generic.getInfoClient(context).get("client_id"));
        map.put("session", Generic.getInfoClient(context).get("session"));
        map.put("key", Generic.keyApi);


        String[] params = Generic.paramsPost("android/getAds", "POST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getData(context, map, null, null, "getads").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            new getData(context, map, null, null, "getads").execute(params);

        }
    }
    /**
     * Binds the views the static list helpers use and creates imageLoader, which
     * onCreateOptionsMenu needs for the header image.
     */
    private void setDefaults() {
        txtErrorMain = (TextView) findViewById(R.id.txt_main_error);
        txtrunback = (TextView) findViewById(R.id.txtrunback);
        txtloadmore=(TextView) findViewById(R.id.txtloadmore);
        imageLoader = new ImageLoader(MainActivity.this);
        list_main = (ListView) findViewById(R.id.list_main);
        swiprefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swiprefresh
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Cleared so the refresh asks for the first page, not the page after the
                        // last one loaded.
                        MainActivity.lastid = "";

                        MainActivity.sendRequestData(MainActivity.this, "load");
                    }
                });

    }
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does it leave,
        // finishing the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        try {

            mapClient = Generic.getInfoClient(MainActivity.this);
            String namec = "";
            String cid = "";
            // The name is used only when present and non-empty. Otherwise an empty string goes
            // into the greeting.
            if (mapClient.containsKey("client_name") && !(mapClient.get("client_name") == null || mapClient.get("client_name").equals("") || mapClient.get("client_name") == null)) {
                namec = mapClient.get("client_name").toString();
            }
            if (mapClient.containsKey("client_id") && !(mapClient.get("client_id") == null || mapClient.get("client_id").equals("") || mapClient.get("client_id") == null)) {
                cid = mapClient.get("client_id").toString();
            }
            if (txtdisplayname != null)
                txtdisplayname.setText("مرحباً " + namec + " الرقم:" + cid);
            if (mapClient.containsKey("path_img") && mapClient.get("path_img") != null && !mapClient.get("path_img").equals("")) {
                String[] urlsimg = mapClient.get("path_img").split("@");
                String curpath = "";
                String urlpath = "";
                for (int j = 0; j < urlsimg.length; j++) {
                    curpath = urlsimg[j];
                    if (!curpath.equals("")) {
                        urlpath = curpath;
                        break;
                    }
                }

                if (!urlpath.equals("")) {
                    // The stored path is relative and is prefixed with Generic.baseUrl.
                    String urlimg = Generic.baseUrl + urlpath;
                    if (imgclient != null) {
                        imageLoader.DisplayImage(urlimg, imgclient);
                    }


                }

            } else {
                if (imgclient != null) {
                    // Without a stored image path, the header shows the app logo.
                    imgclient.setImageResource(R.drawable.logo);
                }
            }


        } catch (Exception e) {
        }

        // Returning true makes the inflated menu show.
        return true;
    }
    /**
     * Fills the three fixed filter spinners. Index 0 of each is a prompt whose key is "", the same
     * value the static filters use for no filter.
     */
    public void fillSpins()
    {
        String[] arr =new String[3];
        arr[0]="";
        arr[1]="0";
        arr[2]="1";
        keysspinactive=arr;
        String[] arrv =new String[3];
        arrv[0]="اختر الجاهزية";
        arrv[1]="غير جاهز";
        arrv[2]="جاهز";
        valuesspinactive=arrv;
        String[] arrs =new String[3];
        arrs[0]="";
        arrs[1]="0";
        arrs[2]="1";
        keysspinseen=arrs;
        String[] arrvs =new String[3];
        arrvs[0]="اختر الحالة";
        arrvs[1]="مقيد";
        arrvs[2]="ملغي";
        valuesspinseen=arrvs;
        String[] arrt =new String[3];
        arrt[0]="";
        arrt[1]="1";
        arrt[2]="2";
        keystop=arrt;
        String[] arrvt =new String[3];
        arrvt[0]="اختر نوع الشريحة";
        arrvt[1]="شريحة";
        arrvt[2]="برمجة";
        valuestop=arrvt;

        ArrayAdapter adapteractive = new ArrayAdapter(MainActivity.this,  R.layout.support_simple_spinner_dropdown_item, valuesspinactive);
        spinactivesearch.setAdapter(adapteractive);
        ArrayAdapter adapterseen = new ArrayAdapter(MainActivity.this,  R.layout.support_simple_spinner_dropdown_item, valuesspinseen);
        spinseensearch.setAdapter(adapterseen);
        ArrayAdapter adaptertop = new ArrayAdapter(MainActivity.this,  R.layout.support_simple_spinner_dropdown_item, valuestop);
        spintypeoperation.setAdapter(adaptertop);
    }
    /**
     * Builds a new dialog on every call and rebinds the form fields to its views. The applied
     * filters survive in static fields and are restored into the new form.
     */
    public  void showDialogSearch( )
    {
        dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.custom_dialog);

        btnsearch = (Button) dialog.findViewById(R.id.btnsearchmain);
        btncancel = (Button) dialog.findViewById(R.id.btncancelmain);
        txtloadersearch= (TextView) dialog.findViewById(R.id.txtloadersearch);
        spinopsmain = (Spinner) dialog.findViewById(R.id.spinopssearch);
        spinactivesearch = (Spinner) dialog.findViewById(R.id.spinactivesearch);
        spinseensearch = (Spinner) dialog.findViewById(R.id.spinseensearch);
        spintypeoperation = (Spinner) dialog.findViewById(R.id.spintypeoperation);
        datefrom = (EditText) dialog.findViewById(R.id.datefrom);
        dateto = (EditText) dialog.findViewById(R.id.dateto);
        // Must come before fillFrmSearch, which looks up saved values in the key arrays filled
        // here.
        fillSpins();

        // Reuses operation names fetched earlier. Otherwise getOps fetches them, and its reply
        // fills the spinner and restores the form.
        if(valuesSpinOp!=null) {
            ArrayAdapter adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.support_simple_spinner_dropdown_item, valuesSpinOp);
            spinopsmain.setAdapter(adapter);
            fillFrmSearch();
        }
        else
        {
            getOps();
        }




        btncancel.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Cancel only clears the form. The static filters keep the last applied
                        // values.
                        resetFrmSearch();
                        dialog.dismiss();

                    }
                });
        btnsearch.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Searching needs the operations loaded, because setParamsSearch reads the
                        // selected item of spinopsmain.
                        if(valuesSpinOp!=null && valuesSpinOp.length>0) {
                            // The paging marker is cleared so filtered results start from the
                            // first page.
                            MainActivity.lastid="";

                            setParamsSearch();

                            sendRequestData(MainActivity.this,"load");
                            dialog.dismiss();
                        }
                        else
                        {
                            Toast.makeText(MainActivity.this,"لم يتم تحميل البيانات المطلوبة! الرجاء التأكد من الاتصال بالانترنت",Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        dialog.show();


    }
    /**
     * Returns true only when all seven permissions are already granted. Otherwise it asks for the
     * missing ones and returns false. The request is asynchronous, so this call does not wait for
     * the user's answer.
     */
    private  boolean  checkAndRequestPermissions() {
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readphone= ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int internet= ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int wifistate=ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        int networkstate=ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        int readContacts=ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (camera != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        if (storage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (internet != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        if (readphone  != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        if (wifistate  != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (networkstate  != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (readContacts  != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        boolean result=true;
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            result=false;
        }
        return  result;
    }
    /**
     * Index 0 of every spinner is its prompt row, so selecting it shows no filter.
     */
    public void resetFrmSearch()
    {
        spinopsmain.setSelection(0);
        spinactivesearch.setSelection(0);
        spinseensearch.setSelection(0);
        spintypeoperation.setSelection(0);
        datefrom.setText("");
        dateto.setText("");
    }
    /**
     * Selects each spinner row whose key equals the saved filter. For example, isactive "1" is
     * index 2 in keysspinactive. Empty filters leave the spinner where it is, and the date fields
     * are always refilled.
     */
    public void fillFrmSearch()
    {


        if(!operation_id.equals("")) {
            int position = Arrays.asList(keysSpinOp).indexOf(operation_id);
            spinopsmain.setSelection(position);
        }
        if(!isactive.equals("")) {
            int positionisactive = Arrays.asList(keysspinactive).indexOf(isactive);
            spinactivesearch.setSelection(positionisactive);
            }
        if(!isseen.equals("")) {
            int positionisseen = Arrays.asList(keysspinseen).indexOf(isseen);
            spinseensearch.setSelection(positionisseen);
        }
        if(!typeoperation.equals("")) {
            int positiontop = Arrays.asList(keystop).indexOf(typeoperation);
            spintypeoperation.setSelection(positiontop);
        }

        datefrom.setText(dtfrom);
        dateto.setText(dtto);
    }
    /**
     * Converts each spinner label back to its key through the matching values/keys arrays, then
     * stores the keys and date texts in the static filters that sendRequestData sends.
     */
    public void setParamsSearch()
    {
        String operationval=spinopsmain.getSelectedItem().toString();

        operation_id= Generic.getKeyByValue(operationval,valuesSpinOp,keysSpinOp);
        String isactivet=spinactivesearch.getSelectedItem().toString();
        isactive= Generic.getKeyByValue(isactivet,valuesspinactive,keysspinactive);
        String isseent=spinseensearch.getSelectedItem().toString();
        isseen= Generic.getKeyByValue(isseent,valuesspinseen,keysspinseen);
        String typeoperationt=spintypeoperation.getSelectedItem().toString();
        typeoperation= Generic.getKeyByValue(typeoperationt,valuestop,keystop);
        dtfrom=datefrom.getText().toString();
        dtto=dateto.getText().toString();

    }
    /**
     * Asks for the operation list for this client. The "getopsmain" type lets proccessFinish add a
     * prompt row and pass the rows to fillOps.
     */
    public void  getOps() {



        HashMap<String, String> map = new HashMap<String, String>();
        map.put("client_id", Generic.getInfoClient(MainActivity.this).get("client_id"));
        map.put("key", Generic.keyApi);

        String[] params = Generic.paramsPost("android/getOps", "POST");
        getData getDataAsync = new getData(MainActivity.this, map, null, null, "getopsmain");
        getDataAsync.delegate = MainActivity.this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getDataAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            getDataAsync.execute(params);
        }
    }
    /**
     * Settings does nothing but consume the click. Search opens the filter dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;

        }
        else if (id == R.id.action_search) {
            showDialogSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_ops) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, OpsActivity.class);
            startActivity(in);

        } else if (id == R.id.nav_profile) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, EditProfile.class);
            startActivity(in);
        } else if (id == R.id.nav_exit) {

            Generic.logOut(MainActivity.this);

        } else if (id == R.id.nav_report) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, ReportActivity.class);
            startActivity(in);

        } else if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, AbountActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_notes) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, NotesActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_update) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, UpdateActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_place) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, PlaceActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_manage) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, InfoBank.class);
            startActivity(intent);

        }
        else if (id == R.id.nav_info) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, InfoActivity.class);
            startActivity(in);
        }
        else if (id == R.id.nav_verify) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, NumberDevice.class);
            startActivity(in);
        }
        else if (id == R.id.nav_device) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, ProductsActivity.class);
            startActivity(in);
        }
        else if (id == R.id.nav_web) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, WebAccessActivity.class);
            startActivity(in);
        }
        else if (id == R.id.nav_daily) {
            Intent in = new Intent();
            in.setClass(MainActivity.this, DailyActivity.class);
            startActivity(in);
        }

        // The drawer closes after any selection, and returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

}
