/*
 * Serves as both the sign-up form and, for a logged-in user, the profile editor. onCreate binds
 * the views into static fields and, when the user is logged in, requests the client record through
 * getDataClient. fillFrm then copies that record into the form, stores client_id and shows the
 * saved images through ImageAdaptert. Images picked in custom_gallery come back in
 * onActivityResult, collect in imagesPathList and are previewed through ImageAdapter. register
 * validates the form and sends it with those files as one request, while updatePass sends a
 * separate password change. Because fillFrm and setResultRegister are static, they act on the
 * views of the most recently created instance.
 */
package velvetor.yemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import velvetor.yemoney.LoaderImages.ImageLoader;
import velvetor.yemoney.mClassess.Generic;
import velvetor.yemoney.mClassess.getData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditProfile extends AppCompatActivity {


    /**
     * Request code for custom_gallery; onActivityResult accepts a result only when it matches.
     */
    private final int PICK_IMAGE_MULTIPLE = 1;
    private Bitmap mbitmap, resized;
    private GridView grddisplayimgs;
    /**
     * Local paths of every image picked while this screen lives; register uploads all of them.
     */
    private ArrayList<String> imagesPathList;
    private LinearLayout lnrImages;
    private Button btnselectimages;
    /**
     * These fields are static so that the static fillFrm and setResultRegister can reach them.
     * onCreate and setDefaults reassign them on every creation, so they point at the latest
     * instance's views.
     */
    public  static  Button btnlreg,btnupdatepass;
    public static EditText emailField, passField,name_uField,name_fField,txt_notesField,telField;
    public static EditText passconfirm,currentpass;
    public static ImageLoader imageLoader;
    public static ScrollView scrollr;
    public static TextView loadergifr,lblresult,lblupdatepass;
    public static CheckBox chboxagreeterms;
    /**
     * Starts empty, and fillFrm replaces it with the record's client_id. register and updatePass
     * send whatever it holds at the moment they run.
     */
    public static String client_id="";
    public TextView txtterms;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // When offline, a logged-in user gets a dialog whose button closes the screen, while a
        // user who is not logged in gets no dialog. In both cases the setup below still runs.
        if(!Generic.isNetworkAvailable(this))
        {
            if(Generic.isLogin(this)) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("يجب الاتصال باالنترنت")
                        .setMessage("جب الاتصال بالانترنت لكي تتمكن من تحديث بياناتك الشخصية")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })

                        .show();
            }
        }
        // setDefaults binds the fields and the password button. It has to run before
        // getDataClient, which toggles scrollr and loadergifr.
        setDefaults();
        setTitle("التسجيل");
        setDefaults();
        // Created on each onCreate and read by the static ImageAdaptert, which has no other way to
        // reach a loader.
        imageLoader=new ImageLoader(this);
        btnlreg=(Button)findViewById(R.id.btnreg);
        btnlreg.setOnClickListener(regclick);
        lblresult=(TextView)findViewById(R.id.lblresultRegister);
        btnselectimages=(Button)findViewById(R.id.btnselectimages);
        btnselectimages.setOnClickListener(selectimagesclick);
        lnrImages=(LinearLayout)findViewById(R.id.lnrImages);
        grddisplayimgs=(GridView)findViewById(R.id.grddisplayimgs);
        chboxagreeterms=(CheckBox) findViewById(R.id.chboxagreeterms);
        txtterms=(TextView) findViewById(R.id.txtterms);
        txtterms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EditProfile.this, AbountActivity.class);
                startActivity(intent);
            }
        });
        // A fresh list for each creation, so images picked in an earlier instance are not
        // uploaded.
        imagesPathList =  new ArrayList<String>();

        // For a logged-in user the screen turns into profile editing: the title and button text
        // change and the stored record is requested. The terms checkbox is hidden because register
        // only demands it when the user is not logged in.
        if(Generic.isLogin(this)){
            setTitle("البيانات الشخصية");
            btnlreg.setText("تحديث");
            getDataClient();
            chboxagreeterms.setVisibility(View.GONE);
        }
    }
    /**
     * Fills the static fields from the client record. A missing optional key leaves its field as
     * it was; client_id must be present.
     */
    public static void fillFrm(Context current,HashMap<String, String> hashclient)
    {
        // Email is copied only when it is non-empty. The other keys are copied whenever they are
        // present, even with an empty value, which clears that field.
        if(hashclient.get("email")!=null
                && !hashclient.get("email").toString().equals("")) {
            emailField.setText(hashclient.get("email").toString());
        }
        if(hashclient.get("name_f")!=null
        ) {
            name_fField.setText(hashclient.get("name_f").toString());
        }
        if(hashclient.get("name")!=null
        ) {
            name_uField.setText(hashclient.get("name").toString());
        }
        if(hashclient.get("tel")!=null
        ) {
            telField.setText(hashclient.get("tel").toString());
        }
        if(hashclient.get("notes")!=null
        ) {
            txt_notesField.setText(hashclient.get("notes").toString());
        }
        // Read without a null check, so a record without client_id throws here, before the loader
        // is hidden and the form shown.
        client_id=hashclient.get("client_id").toString();
        // Reverses the loading state that getDataClient set.
        scrollr.setVisibility(View.VISIBLE);
        loadergifr.setVisibility(View.GONE);
        btnlreg.setText("تحديث");
        String path=hashclient.get("path_img");

        if(path!=null && !path.equals(""))
        {
            // Stored paths are joined with @ and each is relative to Generic.baseUrl. For example,
            // "a.jpg@@b.jpg" splits into "a.jpg", "" and "b.jpg"; the empty piece is dropped and
            // two URLs remain.
            String[] allimgs=path.split("@");
            List<String> imgspath=new ArrayList<>();
            for(String rstimg:allimgs)
            {
                if(!rstimg.equals("") && rstimg!=null)
                {
                    String urlimg = Generic.baseUrl + rstimg;
                    imgspath.add(urlimg);
                }
            }
            String[] allurls=imgspath.toArray(new String[imgspath.size()]);
            if(allurls.length>0)
            {
                // Saved images go to grddisplayimgsr and lnrImagesr, which are separate from
                // grddisplayimgs, the grid that previews newly picked files. They are looked up
                // through the given Context, which must be an Activity or the cast throws.
                Activity activitycurrnet=(Activity)current;
                ImageAdaptert imgAdapter = new EditProfile.ImageAdaptert(current,allurls);
                GridView grddisplayimgs=(GridView)activitycurrnet.findViewById(R.id.grddisplayimgsr);
                grddisplayimgs.setAdapter(imgAdapter);
                Generic.setGridViewHeightBasedOnChildren(grddisplayimgs, 3);
                LinearLayout lnrImages=(LinearLayout)activitycurrnet.findViewById(R.id.lnrImagesr);
                lnrImages.setVisibility(View.VISIBLE);
            }

        }


    }
    /**
     * Sends client_id from Generic.getInfoClient and the API key under the tag "getdataclient".
     * The form stays hidden and the loader visible until fillFrm swaps them back.
     */
    private void   getDataClient()
    {
        HashMap<String,String> hash=new HashMap<>();
        hash.put("client_id", Generic.getInfoClient(this).get("client_id"));
        hash.put("key",Generic.keyApi);
        String[] params=Generic.paramsPost("android/getDataClient","POST");
        scrollr.setVisibility(View.GONE);
        loadergifr.setVisibility(View.VISIBLE);
        getData getClient=new getData(this,hash,null,null,"getdataclient");
        getClient.execute(params);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Binds the form fields and the password-change controls and wires btnupdatepass to
     * updatePass.
     */
    private void setDefaults()
    {
        emailField=(EditText)findViewById(R.id.email);
        passField=(EditText)findViewById(R.id.pass);
        name_uField=(EditText)findViewById(R.id.name_u);
        name_fField=(EditText)findViewById(R.id.name_f);
        txt_notesField=(EditText)findViewById(R.id.txt_notes);
        telField=(EditText)findViewById(R.id.tel);
        loadergifr=(TextView)findViewById(R.id.loadergifr);
        scrollr=(ScrollView)findViewById(R.id.scrollr);
        btnupdatepass=(Button)findViewById(R.id.btnupdatepass);
        passconfirm=(EditText)findViewById(R.id.confirmpass);
        currentpass=(EditText)findViewById(R.id.currentpass);
        lblupdatepass=(TextView)findViewById(R.id.lblupdatepass);
        btnupdatepass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePass();
            }
        });
    }
    /**
     * The checks run in order and only the first failure is alerted: new password, confirmation,
     * current password, then that the new password equals the confirmation. If all pass, the new
     * password and its confirmation, the current password, client_id and the key are posted under
     * "updatepass", with btnupdatepass handed to getData.
     */
    public void updatePass()
    {
        String pass = passField.getText().toString();
        String passc = passconfirm.getText().toString();
        String curpass = currentpass.getText().toString();
        if(pass.equals("")){
            Generic.alert(this,"","من فضلك اكتب كلمة المرور الجديدة");
        }
        else if(passc.equals("")){
            Generic.alert(this,"","من فضلك اكتب تأكيد كلمة المرور الجديدة");
        }
        else if(curpass.equals("")){
            Generic.alert(this,"","من فضلك اكتب كلمة المرور الحالية");
        }
        else if(!pass.equals(passc))
        {
            Generic.alert(this,"","تأكيد كلمة المرور الجديدة غير متطابقة!");
        }
        else
        {
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("key",Generic.keyApi);
            map.put("client_id",client_id);
            map.put("pass",pass);
            map.put("passc",passc);
            map.put("currpass",curpass);
            String[] params=Generic.paramsPost("android/updatePass","POST");
            getData getUpdate=new getData(this,map,null,btnupdatepass,"updatepass");
            getUpdate.execute(params);
        }
    }
    private View.OnClickListener regclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            register();
        }
    };
    /**
     * Opens custom_gallery for a result, which arrives in onActivityResult under
     * PICK_IMAGE_MULTIPLE.
     */
    private View.OnClickListener selectimagesclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditProfile.this, custom_gallery.class);
            startActivityForResult(intent, PICK_IMAGE_MULTIPLE);

        }
    };
    /**
     * Checks email, name_u, name_f and tel in that order, alerting about the first empty one and
     * focusing it. The terms checkbox counts only when the user is not logged in, and pass and
     * txt_notes are sent as typed, even when empty.
     */
    private void register()
    {
        String email = emailField.getText().toString();
        String pass = passField.getText().toString();
        String name_u = name_uField.getText().toString();
        String name_f = name_fField.getText().toString();
        String txt_notes = txt_notesField.getText().toString();
        String tel = telField.getText().toString();
        if(email.equals("")){
            Generic.alert(this,"","من فضلك اكتب اسم الدخول");
            emailField.requestFocus();
        }
        else if(name_u.equals("")){
            Generic.alert(this,"","من فضلك اكتب الاسم الثلاثي للعميل");
            name_uField.requestFocus();
        }
        else if(name_f.equals("")){
            Generic.alert(this,"","من فضلك اكتب اسم المحل");
            name_fField.requestFocus();
        }
        else if(tel.equals("")){
            Generic.alert(this,"","من فضلك اكتب رقم التلفون");
            telField.requestFocus();
        }
        else if(!Generic.isLogin(this) && !chboxagreeterms.isChecked())
        {
            Generic.alert(this,"","من فضلك يجب الموافقة على الشروط والتعليمات لاستخدام النظام");
            chboxagreeterms.requestFocus();

        }
       else
        {
            // One request carries the form, the key, client_id as idget, an upload directory and
            // the picked files under the tag "updateregister". Sign-up and profile update share
            // this endpoint and differ only in what idget holds.
            String[] params=Generic.paramsPost("android/register.php","POST");
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("email",email);
            map.put("pass",pass);
            map.put("name_u",name_u);
            map.put("name_f",name_f);
            map.put("tel",tel);
            map.put("txt_notes",txt_notes);
            map.put("idget",client_id);
            map.put("key",  Generic.keyApi);
            map.put("dir","../uploads/clients/");
            // Files are built from imagesPathList at click time; if no images were picked, the
            // array is empty.
            File[] files=muploadFile(imagesPathList);
            getData get=new getData(this,map,files,btnlreg,"updateregister");
            get.execute(params);
        }


    }
    /**
     * Static so it can be called without an instance. It writes to the lblresult of the most
     * recently created EditProfile.
     */
    public static void setResultRegister(String result)
    {
        lblresult.setText(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_MULTIPLE) {
            // The gallery returns its paths joined with |. The escape is needed because split
            // takes a regex, so "a.jpg|b.jpg" yields two paths. A result without a "data" extra
            // throws here.
            String[] all_path = data.getStringExtra("data").split("\\|");
            try {
                // GridView, as an AdapterView, rejects removeAllViews with an exception, so the
                // catch is what lets the method go on. The grid is reset by setting the new
                // adapter below.
                grddisplayimgs.removeAllViews();
                } catch (Throwable e) {
                e.printStackTrace();
                }
            // Paths are appended, so images from earlier picks stay in the list, remain in the
            // grid and are uploaded too.
            for (int i = 0; i < all_path.length; i++) {
                imagesPathList.add(all_path[i]);
                }
            ImageAdapter imgAdapter = new ImageAdapter(EditProfile.this, imagesPathList);
            grddisplayimgs.setAdapter(imgAdapter);
            Generic.setGridViewHeightBasedOnChildren(grddisplayimgs, 3);
            }
        }
    /**
     * Converts the image paths into files for upload.
     *
     * @param filesUriList
     */
    public File[] muploadFile(ArrayList<String> filesUriList) {
        // Builds one File per path in the same order, without checking that the file exists; an
        // empty list gives an empty array.
        File[] fileok=new File[filesUriList.size()];

        for (int i = 0; i < filesUriList.size(); i++) {
            File imgFile = new File(filesUriList.get(i));

            fileok[i]=imgFile;
        }
       return fileok;
    }
    /**
     * An inner class so it can use EditProfile.this for the inflater. It previews local files by
     * decoding each one again every time getView binds a row.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> paths;
        private LayoutInflater mInflater;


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
            // Every row reports id 0; nothing here reads item ids.
            return 0;
        }

        public ImageAdapter(Context c, ArrayList<String> path) {
            mContext = c;
            paths = path;
            mInflater = (LayoutInflater) EditProfile.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;


            // A holder is inflated and cached only for a new row. A recycled row reuses its
            // holder, so its ImageView keeps the old image until the decode below replaces or
            // clears it.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.img_item_gallery, null);
                holder.imgThumb = (ImageView) convertView.findViewById(R.id.imgItem);


                convertView.setTag(holder);

            } else
                holder = (ViewHolder) convertView.getTag();
            // The view id and holder.id both follow the position and are rewritten each time a
            // recycled row is bound.
            holder.imgThumb.setId(position);

            try {
                // decodeFile returns null for a file it cannot decode. The following call then
                // throws into the catch, which empties the recycled view's image.
                Bitmap myBitmap = BitmapFactory.decodeFile(paths.get(position));
                int h = (int) (myBitmap.getHeight() * (300.0 / myBitmap.getWidth()));
                // 300 wide, keeping the photo's shape: a 1200x800 photo gives 300x200.
                Bitmap scaled = Bitmap.createScaledBitmap(myBitmap, 300, h, true);
                holder.imgThumb.setImageBitmap(scaled);
                holder.imgThumb.setAdjustViewBounds(true);
            } catch (Throwable t) {
                holder.imgThumb.setImageBitmap(null);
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
     * Static so that fillFrm can build it without an instance. It shows remote URLs through the
     * static imageLoader, which onCreate must have set first.
     */
    public static class ImageAdaptert extends BaseAdapter {
        private Context mContext;
        private String[] paths;
        private LayoutInflater mInflater;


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
            // As in ImageAdapter, every row reports id 0.
            return 0;
        }

        public ImageAdaptert(Context c, String[] path) {
            mContext = c;
            paths = path;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final EditProfile.ImageAdaptert.ViewHolder holder;


            if (convertView == null) {
                holder = new EditProfile.ImageAdaptert.ViewHolder();

                convertView = mInflater.inflate(R.layout.img_item_gallery, null);
                holder.imgThumb = (ImageView) convertView.findViewById(R.id.imgItem);


                convertView.setTag(holder);

            } else
                holder = (EditProfile.ImageAdaptert.ViewHolder) convertView.getTag();
            holder.imgThumb.setId(position);

            // Hands the URL and the target view to the shared loader; rows are not decoded here.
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
