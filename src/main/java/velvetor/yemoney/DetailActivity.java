/*
 * Shows one operation item as a column of labelled text rows plus its images, and offers delete,
 * edit and chat actions on it. onCreate checks the login and binds the views into static fields.
 * It then either renders a map passed in the intent under listData or requests the item from the
 * server by opitem_id. Because detail and setData are static and draw into those shared views,
 * they only work after an instance has run onCreate. The action icons carry tags of the form
 * action_id, which detail sets and imgclick splits to decide what to do.
 */
package velvetor.yemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import velvetor.yemoney.LoaderImages.ImageLoader;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.MySQLiteHelper;
import velvetor.yemoney.mClassess.getData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DetailActivity extends AppCompatActivity{

    public static TextView txtrunbackDetail;
    private String opitem_id="";
    public static TextView txtdetailerror;
    public static LinearLayout detalLay,linactionsd;
    public static ImageLoader imageLoader;
    public static ImageView imgmsg,imgedit,imgprint,imgdelete;
    /**
     * The item's fields as strings, shared by detail, setData and the edit action.
     */
    public static HashMap<String, String> listdata;
    public static TextView txtevents,txteventimg;
    /**
     * Set by detail and passed to the chat screen as operation_name.
     */
    public static String opname="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Without a login this screen closes and the login screen is started; nothing else is set
        // up.
        if(!Generic.isLogin(this)) {
            Intent in=new Intent();
            in.setClass(this,LoginActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(in);
        }else {
            setTitle("التفاصيل");

            linactionsd=(LinearLayout)findViewById(R.id.linactionsd);
            // The loader is static and replaced by each new instance; detail uses it for every
            // image.
            imageLoader=new ImageLoader(this);
            detalLay=(LinearLayout)findViewById(R.id.detailLay);
            txtrunbackDetail=(TextView)findViewById(R.id.txtrunbackDetail);
            txtdetailerror=(TextView)findViewById(R.id.txt_detail_error);
            // Tapping the error label retries the server request.
            txtdetailerror.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDataFromServer();
                }
            });

            imgdelete=(ImageView)findViewById(R.id.imgdeleteItemd);
            imgedit=(ImageView)findViewById(R.id.imgeditItemd);
            imgprint=(ImageView)findViewById(R.id.imgprintItemd);
            imgmsg=(ImageView)findViewById(R.id.imgmsgItemd);

            imgdelete.setOnClickListener(imgclick);
            imgedit.setOnClickListener(imgclick);
            imgmsg.setOnClickListener(imgclick);
            txtevents=(TextView)findViewById(R.id.txtevents);
            txteventimg=(TextView)findViewById(R.id.txteventimg);
            Intent in=getIntent();
            Bundle extras = in.getExtras();
            // With no extras at all, nothing is rendered or requested.
            if (extras!=null){
                if (extras.containsKey("opitem_id")){
                    // The extra is read as a String; it is later parsed as a number and sent in
                    // requests.
                    opitem_id=(String)extras.get("opitem_id");
                }//end contains opitem_id
                if (extras.containsKey("listData")){
                    listdata = (HashMap<String, String>)extras.get("listData");
                    detail(this);
                    linactionsd.setVisibility(View.VISIBLE);
                    MySQLiteHelper mysqlite=new MySQLiteHelper(DetailActivity.this);
                    // parseInt needs opitem_id to be a numeric string here; a missing or empty id
                    // throws NumberFormatException.
                    mysqlite.setOpItemSeenifDone(Integer.parseInt(opitem_id));

                }else {
                    // Without listData the item is fetched by opitem_id instead; linactionsd is
                    // made visible only on the listData path above.
                    getDataFromServer();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Stores the map in the shared static field and renders it; context must be an Activity, since
     * detail casts it to set the title.
     */
    public static void setData(Context context,HashMap<String, String> listData){
        listdata=listData;
        detail(context);
    }
    // Tags have the form "<action>_<opitem_id>"
    private View.OnClickListener imgclick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object imgobject=v.getTag();
            String imgstring=String.valueOf(imgobject);
            // split drops trailing empty strings, so the tag "del_" from an empty id leaves one
            // element and datastring[1] throws; an id that contains "_" is cut at that character.
            String[] datastring=imgstring.split("_");

            String typeimg = datastring[0];
            String id = datastring[1];

            if (typeimg.equals("del")){


                // The delete request is sent only after the positive button is pressed, and
                // carries client_id, the API key and the item id.
                new AlertDialog.Builder(DetailActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("حذف العملية")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                HashMap<String,String> map=new HashMap<>();
                                map.put("client_id",Generic.getInfoClient(DetailActivity.this).get("client_id"));
                                map.put("key",Generic.keyApi);
                                map.put("opitem_id",id);
                                String params[]=Generic.paramsPost("android/delete","POST");
                                getData getdata=new getData(DetailActivity.this,map,null,null,"deleteitem");
                                getdata.execute(params);
                            }

                        })
                        .setNegativeButton("الغاء", null)
                        .show();



            }
            if (typeimg.equals("edit")){
                Intent intent=new Intent();
                intent.setClass(DetailActivity.this,OperationActivity.class);
                intent.putExtra("opitem_id",id);
                // The form asks for its fields by the operation id, as the list row's edit does.
                intent.putExtra("op_id",listdata.get("opitem_operation_id"));
                startActivity(intent);
            }

            if (typeimg.equals("msg")){
                Intent intent=new Intent();
                intent.setClass(DetailActivity.this,ChatActivity.class);
                intent.putExtra("opitem_id",id);
                // opname is the operation name that detail rendered last.
                intent.putExtra("operation_name",opname);
                startActivity(intent);

            }


        }
    };
    /**
     * Requests the item's details with loaddetail=1 and tags the request "loaddetail"; any
     * exception while building it is shown as a short toast.
     */
    private void getDataFromServer(){
        try {

            HashMap<String,String> map=new HashMap<>();
            map.put("client_id",Generic.getInfoClient(DetailActivity.this).get("client_id"));
            map.put("opitem_id",opitem_id);
            map.put("key",Generic.keyApi);
            map.put("loaddetail","1");
            String params[]=Generic.paramsPost("android/getData","POST");
            getData getdata=new getData(DetailActivity.this,map,null,null,"loaddetail");
            getdata.execute(params);
        }catch (Exception e){
            Toast.makeText(this,""+e,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the label rows from listdata in a fixed order, then sets the status line and appends
     * the images, all into the static views bound by onCreate.
     */
    public static void detail(Context context){

        List<String> list=new ArrayList<String>();
        String operation_name="";
        if (listdata.containsKey("operation_name") && listdata.get("operation_name")!=null)
            operation_name=listdata.get("operation_name").toString();
        // When both keys are present, opitem_name_op wins over operation_name because it is read
        // second.
        if (listdata.containsKey("opitem_name_op") && listdata.get("opitem_name_op")!=null)
            operation_name=listdata.get("opitem_name_op").toString();

        String opitemId="";
        if (listdata.get("opitem_id")!=null){
            opitemId=listdata.get("opitem_id").toString();
        }
        imgdelete.setTag("del_"+opitemId);
        imgedit.setTag("edit_"+opitemId);
        imgmsg.setTag("msg_"+opitemId);

        String typeOperation="";
        if (listdata.get("opitem_typeoperation")!=null){
            typeOperation=listdata.get("opitem_typeoperation").toString();
        }
        // A code of "1" or "2" becomes its label; any other code, or a missing one, leaves the row
        // out.
        if (typeOperation.equals("1")){
            typeOperation="شريحة";
        }else if (typeOperation.equals("2")){
            typeOperation="برمجة";
        } else
            typeOperation="";

        String client_name="";
        if (listdata.get("opitem_name")!=null){
            client_name=listdata.get("opitem_name").toString();
        }
        String typetarif="";
        if (listdata.get("opitem_typetarif")!=null){
            typetarif=listdata.get("opitem_typetarif").toString();
            try{
                if (!typetarif.equals("")) {
                    // The shown name is taken from valuesTypetarif at the key's index in
                    // keysTypeTarif, e.g. a key at index 2 shows valuesTypetarif()[2]; an unknown
                    // key gives index -1, the lookup throws, and the raw key is shown.
                    int pos = Arrays.asList(Generic.keysTypeTarif()).indexOf(typetarif);
                    typetarif = Generic.valuesTypetarif()[pos];
                }
            }catch (Exception e){
            }
        }
        String number_sim="";
        if (listdata.get("opitem_number_sim")!=null){
            number_sim=listdata.get("opitem_number_sim").toString();
        }
        String number_reg="";
        if (listdata.get("opitem_number_reg")!=null){
            number_reg=listdata.get("opitem_number_reg").toString();
        }
        String date_issue="";
        if (listdata.get("opitem_date_issue")!=null){
            date_issue=listdata.get("opitem_date_issue").toString();
        }
        String date_bd="";
        if (listdata.get("opitem_date_bd")!=null){
            date_bd=listdata.get("opitem_date_bd").toString();
        }
        String tel="";
        if (listdata.get("opitem_tel")!=null){
            tel=listdata.get("opitem_tel").toString();
        }
        String runbyuser="";
        if (listdata.get("opitem_runningbyuser")!=null){
            runbyuser=listdata.get("opitem_runningbyuser").toString();
        }
        String done="";
        // Any value other than "1" counts as not ready; a missing key leaves the row out.
        if (listdata.get("opitem_isDone")!=null){
            if (listdata.get("opitem_isDone").toString().equals("1")){
                done="جاهز";
            }else {
                done="غير جاهز";
            }
        }
        String seen="";
        if (listdata.get("opitem_isSeen")!=null){
            if (listdata.get("opitem_isSeen").toString().equals("1")){
                seen="ملغي";
            }else {
                seen="مقيد";
            }
        }
        String price="";
        if (listdata.get("opitem_price")!=null){
            price=listdata.get("opitem_price").toString();
        }
        String paths="";
        if (listdata.get("opitem_path_img")!=null) {
            paths = listdata.get("opitem_path_img").toString();

        }
        String anothersum="",notes="";
        if (listdata.containsKey("opitem_anothersum") && listdata.get("opitem_anothersum")!=null && !listdata.get("opitem_anothersum").equals("")){
            anothersum=listdata.get("opitem_anothersum").toString();
        }
        if (listdata.containsKey("opitem_notes") && listdata.get("opitem_notes")!=null && !listdata.get("opitem_notes").equals("")) {
            notes = listdata.get("opitem_notes").toString();
        }
        String reason="";
        if (listdata.get("opitem_reason")!=null) {
            reason = listdata.get("opitem_reason").toString();
        }
        String opitem_date_posted="";
        if (listdata.get("opitem_date_posted")!=null) {
            opitem_date_posted = listdata.get("opitem_date_posted").toString();
        }
        String opitem_date_done="";
        if (listdata.get("opitem_date_done")!=null) {
            opitem_date_done = listdata.get("opitem_date_done").toString();
        }

        opname=operation_name;
        if (!operation_name.equals("") && operation_name!=null){
            list.add("نوع العملية: "+operation_name+" ");

            // The activity title follows the operation name, and this cast requires context to be
            // an Activity.
            Activity activity=(Activity) context;
            activity.setTitle(operation_name);
        }
        if (!typeOperation.equals("") && typeOperation!=null){
            list.add("النوع: "+typeOperation+" ");
        }
        if (!client_name.equals("") && client_name!=null){
            list.add("الزبون: "+client_name+" ");
        }
        if (!number_reg.equals("") && number_reg!=null){
            list.add(" رقم البطاقة: "+number_reg+" ");
        }
        if (!number_sim.equals("") && number_sim!=null){
            list.add(" رقم الشريحة: "+number_sim+" ");
        }
        // All-zero dates are treated as unset and hidden.
        if (!date_issue.equals("") && date_issue!=null && !date_issue.equals("0000-00-00")){
            list.add(" تأريخ الاصدار: "+date_issue+" ");
        }
        if (!date_bd.equals("") && date_bd!=null && !date_bd.equals("0000-00-00")){
            list.add(" تأريخ الميلاد: "+date_bd+" ");
        }
        if (!tel.equals("") && tel!=null){
            list.add(" رقم التلفون: "+tel+" ");
        }
        if (!done.equals("") && done!=null){
            list.add(" الجاهزية: "+done+" ");
        }
        if (!seen.equals("") && seen!=null){
            list.add(" الحالة: "+seen+" ");
        }
        if (!typetarif.equals("") && typetarif!=null){
            list.add(" نوع الباقة: "+typetarif+" ");
        }
        if (!price.equals("") && price!=null){
            list.add(" السعر: "+price+" ");
        }
        // Picks the status icon by priority: done first, then cancelled, then in progress, else
        // queued. These equals calls need opitem_isDone, and opitem_isSeen when the item is not
        // done, to be present in the map, or they throw NullPointerException.
        if (listdata.get("opitem_isDone").equals("1")){
            txteventimg.setBackgroundResource(R.drawable.ic_true_done);
            txtevents.setText("العملية جاهزة");
        }else if (listdata.get("opitem_isSeen").equals("1")){
            txteventimg.setBackgroundResource(R.drawable.ic_true_ban);
            txtevents.setText("العملية ملغية! راجع سبب الالغاء");
        }
        else if (!runbyuser.equals("0") && listdata.get("opitem_isDone").equals("0")  && !listdata.get("opitem_isSeen").equals("1") ){
            txteventimg.setBackgroundResource(R.drawable.ic_true_running);
            txtevents.setText("جاري تنفيذ العملية...");
        }else {
            txteventimg.setBackgroundResource(R.drawable.ic_true_que);
            txtevents.setText("");
        }
        if (!anothersum.equals("") && anothersum!=null){
            list.add(" المبلغ الاضافي: "+anothersum+" ");
        }
        if (!reason.equals("") && reason!=null){
            list.add(" سبب الغاء العملية: "+reason+" ");
        }
        if (!notes.equals("") && notes!=null){
            list.add(" ملاحظات: "+notes+" ");
        }
        // The placeholder "00:00:00 0000:00:00" means no date, in the same way as the all-zero
        // dates above.
        if (!opitem_date_posted.equals("") && !opitem_date_posted.equals("00:00:00 0000:00:00") && opitem_date_posted!=null){
            list.add(" تأريخ التقديم: "+opitem_date_posted+" ");
        }
        if (!opitem_date_done.equals("") && !opitem_date_done.equals("00:00:00 0000:00:00") && opitem_date_done!=null){
            list.add(" تأريخ التنفيذ: "+opitem_date_done+" ");
        }


        // Rows are added after any existing children, so rendering again appends a second set.
        for (String item : list) {
            TextView txt = new TextView(context);
            txt.setText(item);
            txt.setBackgroundResource(R.drawable.txtlines);
            txt.setPadding(10,25,10,25);
            detalLay.addView(txt);
        }
        // image paths are separated by "@"
        if (!paths.equals("") && paths!=null){
            // Empty segments, e.g. from "a.jpg@@b.jpg", are skipped; every other path is joined to
            // Generic.baseUrl and loaded by the shared ImageLoader.
            String[] pathimgs = paths.split("@");
            for(int i=0;i<pathimgs.length;i++) {
                String path = pathimgs[i];
                if (!path.equals("") && path != null) {
                    String pathurl = Generic.baseUrl + path;
                    // Each image fills the width, keeps its aspect ratio through adjustViewBounds
                    // and is centred.
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    ImageView img = new ImageView(context);
                    imageLoader.DisplayImage(pathurl, img);
                    img.setLayoutParams(layoutParams);
                    img.setAdjustViewBounds(true);
                    detalLay.addView(img);
                }
            }
        }

    }
}
