/*
 * Shows a paged list of operation records fetched from the android/getData endpoint, and lets the
 * user filter it through a search dialog. sendRequestData sends the static cursor and filter
 * fields, and proccessFinish parses each JSON reply by its request type. A "load" reply replaces
 * the list through loadItems, and a "loadmore" reply appends through loadMoreItems. The dialog
 * needs the operation list from android/getOps; fillOps caches it as parallel label/key arrays,
 * which setParamsSearch and fillFrmSearch use to convert between spinner labels and request keys.
 * Filters and list state are static, so they outlive this activity instance.
 */
package velvetor.yemoney;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import velvetor.yemoney.LoaderImages.ImageLoader;
import velvetor.yemoney.mClassess.AdapterItem;
import velvetor.yemoney.mClassess.EndScrollList;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;
import velvetor.yemoney.mClassess.intefraceAsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpsActivity extends AppCompatActivity implements intefraceAsync {
    public static ListView list_main;
    public static SwipeRefreshLayout swiprefresh;
    public EditText datefrom, dateto;
    public String error = "", success = "";
    public static TextView txtErrorMain, txtloadmore,txtrunback;
    /**
     * lastid is the paging cursor: empty asks for the first page, otherwise for the rows after it.
     * An empty filter value means that filter is not applied.
     */
    public static String lastid = "", operation_id = "", isactive = "", isseen = "", typeoperation = "", versionNumber = "0";
    public Dialog dialog;
    public Button btnsearch, btncancel;
    public Spinner spinactivesearch, spintypeoperation, spinopsmain, spinseensearch;
    public TextView txtdisplayname;
    public ImageView imgclient;
    public ImageLoader imageLoader;
    public HashMap<String, String> mapClient;
    public static TextView txtloadersearch, adswidget;
    /**
     * Read by the delete branch: when true, a fresh first page is requested here instead of
     * starting a new OpsActivity.
     */
    public static boolean active = false;
    /**
     * Each pair holds parallel arrays: the label shown at index i belongs to the request key at
     * index i.
     */
    public String[] valuesSpinOp, keysSpinOp, valuesspinactive, keysspinactive, valuesspinseen, keysspinseen, valuestop, keystop;
    /**
     * dtfrom and dtto are sent as the date filters exactly as typed. positionItem must be a
     * decimal adapter index, because updateListafterRemove parses it.
     */
    public static String dtfrom = "", dtto = "", positionItem = "";
    public static AdapterItem adapterset = null;
    public AlarmManager manager;
    public PendingIntent pendingIntent;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS=1;
    public static Context contextMain = null;
    /**
     * This is the same list handed to the adapter in loadItems, so appending to it and notifying
     * the adapter shows the new rows.
     */
    public static ArrayList<HashMap<String, String>> dataset = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ops);
        setTitle("بيانات العمليات");
        // Views and listeners are set up first because the response handler and the retry and
        // refresh listeners all use list_main, swiprefresh and txtErrorMain.
        setDefaults();
        // A cursor left over from an earlier instance would make the first request ask for a later
        // page.
        lastid="";
       // The first page is requested with whatever filter values the static fields still hold from
       // an earlier visit.
       sendRequestData(this, "load");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialogSearch();

            }
        });
    }
    /**
     * Requires loadItems to have run first, since dataset and adapterset are only set there. It
     * appends one page and installs a new end-of-list listener that asks for the next page.
     */
    public void loadMoreItems(final Context context, ArrayList<HashMap<String, String>> maparray) {

        dataset.addAll(maparray);
        adapterset.notifyDataSetChanged();
     list_main.setOnScrollListener(new EndScrollList() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequestData(context, "loadmore");
            }
        });
    }

    /**
     * Replaces the whole list with a first page, records the list and adapter for later appends
     * and removals, and stops the pull-to-refresh spinner.
     */
    public void loadItems(final Context context, ArrayList<HashMap<String, String>> maparray) {
        AdapterItem adapter = new AdapterItem(context, R.layout.item_data_gallery, maparray);
        dataset=maparray;
        adapterset=adapter;
        list_main.setAdapter(adapter);
        swiprefresh.setRefreshing(false);
        list_main.setOnScrollListener(new EndScrollList() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequestData(context, "loadmore");
            }
        });
    }

    private void setDefaults() {

        txtErrorMain = (TextView) findViewById(R.id.txt_main_error);
        txtrunback = (TextView) findViewById(R.id.txtrunback);
        txtloadmore = (TextView) findViewById(R.id.txtloadmore);
        imageLoader = new ImageLoader(this);
        final OpsActivity activity=this;
        txtErrorMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The retry repeats whichever request failed: no cursor means the first page
                // failed, and a cursor means a next page failed.
                if(lastid.equals("")) {
                    sendRequestData(activity, "load");
                }else{
                    sendRequestData(activity, "loadmore");
                }
            }
        });
        list_main = (ListView) findViewById(R.id.list_main);
        swiprefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swiprefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Clearing the cursor makes the request ask for the first page, which replaces
                // the list.
                lastid = "";
                sendRequestData(OpsActivity.this, "load");
            }
        });
    }

/**
 * Removes the row at a decimal index given as a string. Integer.parseInt throws on text that is
 * not a number, and the index must be within the adapter's rows.
 */
public static void updateListafterRemove(Context context,String postition){
    int position=Integer.parseInt(postition);
    adapterset.remove(adapterset.getItem(position));
    adapterset.notifyDataSetChanged();
}
    // sending request data in async
    public void sendRequestData(Context context, String type) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", Generic.getInfoClient(context).get("client_id"));
        params.put("lastid", lastid);
        params.put("isactive", isactive);
        params.put("isseen", isseen);
        params.put("operation_id", operation_id);
        params.put("typeoperation", typeoperation);
        params.put("key", Generic.keyApi);
        params.put("numberversion", versionNumber);
        params.put("datefrom", dtfrom);
        params.put("dateto", dtto);
        String[] paramspost = Generic.paramsPost("android/getData", "POST");
        getData mytask = new getData(context, params, null, null, type);
        // On the serial executor, queued requests run one at a time in the order they were sent,
        // so replies come back in request order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            mytask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, paramspost);
            mytask.delegate = this;
        } else {
            mytask.execute(paramspost);
            mytask.delegate = this;

        }
    }

    /**
     * In each spinner the first entry is keyed by the empty string, which matches the empty value
     * that means "filter not applied".
     */
    public void fillSpins() {
        keysspinactive = new String[]{"", "0", "1"};
        valuesspinactive = new String[]{"اختر الجاهزية", "غير جاهز", "جاهز"};
        keysspinseen = new String[]{"", "0", "1"};
        valuesspinseen = new String[]{"اختر الحالة", "مقيد", "ملغي"};
        keystop = new String[]{"", "1", "2"};
        valuestop = new String[]{"اختر نوع الشريحة", "شريحة", "برمجة"};
        ArrayAdapter<String> adapteractive = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, valuesspinactive);
        spinactivesearch.setAdapter(adapteractive);
        ArrayAdapter<String> adapterseen = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, valuesspinseen);
        spinseensearch.setAdapter(adapterseen);
        ArrayAdapter<String> adaptertop = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, valuestop);
        spintypeoperation.setAdapter(adaptertop);


    }

    /**
     * A new dialog is built on every call. Its spinners start at their first entry, and
     * fillFrmSearch then moves them to the stored filter values.
     */
    public void showDialogSearch() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        btnsearch = (Button) dialog.findViewById(R.id.btnsearchmain);
        btncancel = (Button) dialog.findViewById(R.id.btncancelmain);
        txtloadersearch = (TextView) dialog.findViewById(R.id.txtloadersearch);
        spinopsmain=(Spinner)dialog.findViewById(R.id.spinopssearch);
        spinactivesearch = (Spinner) dialog.findViewById(R.id.spinactivesearch);
        spinseensearch = (Spinner) dialog.findViewById(R.id.spinseensearch);
        spintypeoperation = (Spinner) dialog.findViewById(R.id.spintypeoperation);
        datefrom = (EditText) dialog.findViewById(R.id.datefrom);
        dateto = (EditText) dialog.findViewById(R.id.dateto);
        fillSpins();
        // The operation list is fetched only once. Later dialogs reuse the cached arrays, and
        // until the reply arrives the spinner stays empty.
        if(valuesSpinOp!=null){
            ArrayAdapter<String> adapterspinops = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, valuesSpinOp);
            spinopsmain.setAdapter(adapterspinops);
            fillFrmSearch();
        }else{
            getOps();
        }
        // Cancel resets only the widgets. The stored filters stay as they were, because
        // setParamsSearch is not called.
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               resetFrmSearch();
                dialog.dismiss();
            }
        });
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searching needs the operation arrays, because setParamsSearch maps the selected
                // label through valuesSpinOp and keysSpinOp. Clearing the cursor makes the request
                // fetch the first page.
                if(valuesSpinOp!=null&&valuesSpinOp.length>0) {
                    lastid = "";
                    setParamsSearch();
                    sendRequestData(OpsActivity.this, "load");
                    dialog.dismiss();

                }else{
                    Toast.makeText(OpsActivity.this,"لم يتم تحميل البيانات المطلوبة! الرجاء التأكد من الاتصال بالانترنت",Toast.LENGTH_SHORT).show();

                }
            }
        });
        dialog.show();
    }
    public void resetFrmSearch(){
        spinopsmain.setSelection(0);
        spinactivesearch.setSelection(0);
        spinseensearch.setSelection(0);
        spintypeoperation.setSelection(0);
        datefrom.setText("");
        dateto.setText("");
    }
    /**
     * Turns each spinner's selected label back into its request key by using the label's position
     * in the matching parallel arrays, and copies the date fields as typed.
     */
    public void setParamsSearch() {

        String operationval = spinopsmain.getSelectedItem().toString();
        operation_id = Generic.getKeyByValue(operationval,valuesSpinOp,keysSpinOp);


        String isactivet = spinactivesearch.getSelectedItem().toString();
        isactive = Generic.getKeyByValue(isactivet,valuesspinactive,keysspinactive);

        String isseent = spinseensearch.getSelectedItem().toString();
        isseen = Generic.getKeyByValue(isseent,valuesspinseen,keysspinseen);

        String typeoperationt = spintypeoperation.getSelectedItem().toString();
        typeoperation = Generic.getKeyByValue(typeoperationt,valuestop,keystop);
        dtfrom = datefrom.getText().toString();
        dtto = dateto.getText().toString();
    }
    /**
     * The reply arrives in proccessFinish with type "getopsmain", which fills the dialog's
     * operation spinner.
     */
    public void getOps(){
        txtErrorMain.setVisibility(View.GONE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id",Generic.getInfoClient(this).get("client_id"));
        params.put("key", Generic.keyApi);
        String[] paramspost = Generic.paramsPost("android/getOps", "POST");
        getData mytask = new getData(this, params, null, null, "getopsmain");
        mytask.delegate = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mytask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, paramspost);
        } else {
            mytask.execute(paramspost);
        }
    }
    @Override
    public void proccessFinish(String response, String type) {
            try {
                // Every reply is a JSON object with string fields "success" and "error". If either
                // is missing, an exception is thrown and handled by the catch below.
                JSONObject jb = new JSONObject(response);
                // [1] Check the data for errors. if exist , show errors.
                String getsuccess = jb.getString("success"), geterror = jb.getString("error");
                success = getsuccess;
                error = geterror;
                //if the data is OK
                if (!success.equals("") && error.equals("")) {
                    if (type.equals("getopsmain") ) {
                        JSONArray jrop = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> maparraypdatalist = new ArrayList<HashMap<String, String>>();
                        // A placeholder entry with key "no" goes at index 0, so the real
                        // operations start at index 1 in both parallel arrays.
                        HashMap<String, String> op0 = new HashMap<String, String>();
                        op0.put("op_name", "اختر نوع العملية");
                        op0.put("op_id", "no");
                        maparraypdatalist.add(op0);
                        for (int rop = 0; rop < jrop.length(); rop++) {
                            HashMap<String, String> mapop = new HashMap<String, String>();
                            JSONObject jbop = jrop.getJSONObject(rop);
                            String op_name=jbop.getString("operation_name");
                            String op_id=jbop.getString("operation_id");
                            mapop.put("op_name", op_name);
                            mapop.put("op_id", op_id);
                            maparraypdatalist.add(mapop);
                        }
                        fillOps(this, maparraypdatalist);
                    }
                    if (type.equals("load")||type.equals("loadmore")) {
                        JSONArray jr = jb.getJSONArray("data");
                        ArrayList<HashMap<String, String>> maparraypdatalist = new ArrayList<HashMap<String, String>>();
                        // Stays empty when a page has no rows. An empty next page then keeps the
                        // cursor; an empty first page leaves it empty.
                        String lastidval="";
                        // looping through all data
                        for (int idata = 0; idata < jr.length(); idata++) {
                            JSONObject jodata = jr.getJSONObject(idata);
                            HashMap<String, String> mapdetails = new HashMap<String, String>();
                            // Reading opitem_id first means a row without it throws, which
                            // abandons the whole page and shows the read error.
                            String opitem_id = jodata.getString("opitem_id");
                            // Every field of the row is copied as a string, so the adapter sees
                            // whatever keys the server sends.
                            Iterator iter = jodata.keys();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                try {
                                    Object value = jodata.get(key);
                                    mapdetails.put(key, value.toString());
                                } catch (JSONException e) {
                                    // skip values that cannot be read
                                }
                            }
                            maparraypdatalist.add(mapdetails);
                            // Only the last row's id becomes the next cursor. For rows with ids
                            // 10, 11 and 12, the next "loadmore" asks for rows after 12.
                            if (idata == jr.length() - 1) {
                                lastidval=opitem_id;
                            }
                       }
                        // Replace or append is decided by the request's own type, so a next page
                        // answered after a refresh was sent doesn't replace the fresh list.
                        if(type.equals("load")) {
                            loadItems(this, maparraypdatalist);
                        }else{
                            loadMoreItems(this, maparraypdatalist);
                        }
                        // A first page always sets the cursor, even to empty. A next page moves it
                        // only when rows came back, so an empty page keeps the cursor at, say, 12.
                        if(type.equals("load") || !lastidval.equals("")) {
                            lastid=lastidval;
                        }
                        txtErrorMain.setVisibility(View.GONE);
                    }
                    /*
                    *get Delete item
                     */
                    if (type.equals("deleteitem")) {
                        Toast.makeText(this, success + " ", Toast.LENGTH_LONG).show();
                        // update in detail
                        if (getClassName().equals("DetailActivity")) {
                            finish();
                            if (active) {
                                lastid = "";
                                sendRequestData(this, "load");
                            } else {
                                Intent in = new Intent();
                                in.setClass(this, OpsActivity.class);
                                startActivity(in);
                            }
                        }
                        if (getClassName().equals("OpsActivity")) {
                            updateListafterRemove(this, positionItem);
                        }
                    }
                }
            }catch(Exception e){
                // Any parse or missing-field failure replaces whatever error the reply held with a
                // generic read error, so the display below always runs.
                error = "خطأ! اثناء قراءة البيانات";
            }

            // How the error is shown depends on the request type. List requests use both a toast
            // and the tappable retry label.
            if (!error.equals("")) {
                if (type.equals("load")||type.equals("loadmore")) {
                    Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
                    txtErrorMain.setVisibility(View.VISIBLE);
                    txtErrorMain.setText(error);
                    // A failed first page empties the list and stops the refresh spinner. A failed
                    // next page leaves the rows already shown.
                    if (type.equals("load")) {
                        list_main.setAdapter(null);
                        swiprefresh.setRefreshing(false);
                    }
                }else{
                    if (type.equals("deleteitem")) {
                        Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();

                    }else if (type.equals("getopsmain")) {
                        Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
                        txtErrorMain.setText(error);
                        txtErrorMain.setVisibility(View.VISIBLE);
                    } else {
                        txtErrorMain.setText(error);
                        txtErrorMain.setVisibility(View.VISIBLE);
                    }
                }
            }
        // The dialog's loader is hidden after every operation-list reply, good or bad. It must
        // exist, because getOps runs only from showDialogSearch.
        if(type.equals("getopsmain")) {
            txtloadersearch.setVisibility(View.GONE);
        }
    }
    private String getClassName(){
        return this.getClass().getSimpleName();
    }

    /**
     * Splits the name/id maps into the two parallel arrays behind the operation spinner, then
     * restores the stored operation filter in it.
     */
    public void fillOps(Context context, ArrayList<HashMap<String, String>> data) {
        String[] values = new String[data.size()];
        String[] keys=new String[data.size()];
        int ikey=0;
        int ivalue=0;
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> maparray = data.get(i);
            // HashMap order is not fixed, so names and ids are counted separately. Because every
            // map has both keys, values[i] and keys[i] still belong to the same operation.
            for (Map.Entry<String, String> entry : maparray.entrySet()) {
                String value = entry.getValue();
                String key = entry.getKey();
                if (key.equals("op_name")) {
                    values[ivalue]=value;
                    ivalue++;
                }
                if (key.equals("op_id")) {
                    keys[ikey]=value;
                    ikey++;
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, values);
        spinopsmain.setAdapter(adapter);
        valuesSpinOp=values;
        keysSpinOp=keys;
        fillFrmSearch();
    }
    /**
     * Maps each stored filter key to its position in the key array. A filter left empty keeps the
     * spinner on its current entry, which is the first entry in a fresh dialog.
     */
    public void fillFrmSearch(){
        if(!operation_id.equals("")){
            int position=Arrays.asList(keysSpinOp).indexOf(operation_id);
            spinopsmain.setSelection(position);
        }
        if(!isactive.equals("")){
            int positionisactive=Arrays.asList(keysspinactive).indexOf(isactive);
            spinactivesearch.setSelection(positionisactive);
        }
        if(!isseen.equals("")){
            int positionisseen=Arrays.asList(keysspinseen).indexOf(isseen);
            spinseensearch.setSelection(positionisseen);
        }
        if(!typeoperation.equals("")){
            int positiontop=Arrays.asList(keystop).indexOf(typeoperation);
            spintypeoperation.setSelection(positiontop);
        }
        datefrom.setText(dtfrom);
        dateto.setText(dtto);
    }
/**
 * Closes this screen through the default back handling; finish is then called explicitly as well.
 */
@Override
    public void onBackPressed() {
        super.onBackPressed();
       finish();
    }
}
