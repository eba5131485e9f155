/*
 * Runs one screen for signing up a new client or, once logged in, loading and updating that
 * client's profile. onCreate binds the form views to static fields, and wires the register and
 * image-picker buttons. When logged in it calls getDataClient, which hides the form behind a
 * loader. The static fillFrm later fills the fields, stores client_id and shows the saved images
 * as URLs. register checks the fields, then posts them with client_id and the images picked
 * through onActivityResult. Local picks appear in an ImageAdapter grid and server images in an
 * ImageAdaptert grid.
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

public class registerActivity extends AppCompatActivity {
    /**
     * Static and rebuilt on every onCreate; the static ImageAdaptert reads it, so an activity must
     * have been created before server images are shown.
     */
    public static ImageLoader imageLoader;
    /**
     * Empty means no client is known yet; fillFrm sets it from the server response and register
     * sends it as "idget".
     */
    public static String client_id = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
      try {
          // The offline warning appears only for a logged-in user, because only that path needs
          // the server to load the profile.
          if(Generic.isNetworkAvailable(this)==false && Generic.isLogin(this)==true){

              // show() does not block, so the rest of onCreate still runs behind the dialog;
              // pressing OK closes the whole screen.
              new AlertDialog.Builder(registerActivity.this)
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
          setDefaults();
          setTitle("التسجيل");
          // a new screen registers a new client until the profile load gives the id
          client_id = "";
          setDefaults();
          imageLoader = new ImageLoader(this);
          btnlreg = (Button) findViewById(R.id.btnreg);
          btnlreg.setOnClickListener(regclick);

          lblresult = (TextView) findViewById(R.id.lblresultRegister);

          btnselectimages = (Button) findViewById(R.id.btnselectimages);
          btnselectimages.setOnClickListener(selectimagesclick);

          lnrImages = (LinearLayout) findViewById(R.id.lnrImages);
          grddisplayimgs = (GridView) findViewById(R.id.grddisplayimgs);

          chboxagreeterms=(CheckBox)findViewById(R.id.chboxagreeterms);
          txtterms=(TextView)findViewById(R.id.txtterms);

          txtterms.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  Intent intent = new Intent();
                  //set the class
                  intent.setClass(registerActivity.this, AbountActivity.class);
                  //start the activity
                  startActivity(intent);
              }
          });
          // Collects every local image path chosen in the picker; onActivityResult appends to it
          // and register turns it into files for upload.
          imagesPathList = new ArrayList<String>();

          // A logged-in user sees the update form: the terms checkbox is hidden, and register
          // skips the terms check for logged-in users.
          if(Generic.isLogin(this)==true){
              setTitle("البيانات الشخصية");
              btnlreg.setText("تحديث");
              getDataClient();
              chboxagreeterms.setVisibility(View.GONE);
}
      }catch (Exception ex){
          // Any failure during setup is caught and shown in a dialog with the exception text,
          // instead of crashing the activity.
          Generic.alert(this,"خطأ تقني!","الرجاء عرض الرسالة التالية للمدير الفني والتقني. "+"الخطأ:"+ex);
      }
    }
   /**
    * Static so response handling can reach the form without an activity instance; it writes to the
    * static views that setDefaults last bound.
    */
   public static void fillFrm(Context context, HashMap<String, String> result){

       // Email is written only when non-empty, while the other fields are written whenever their
       // key is present, even with an empty value.
       if(result.get("email")!=null && !result.get("email").toString().equals("")){
           emailField.setText(result.get("email").toString());
       }
       if(result.get("client_pass")!=null){
           passField.setText(result.get("client_pass").toString());

       }
       if(result.get("name_f")!=null){
           name_fField.setText(result.get("name_f").toString());

       }
       if(result.get("name")!=null){
           name_uField.setText(result.get("name").toString());
       }
       if(result.get("tel")!=null){
           telField.setText(result.get("tel").toString());
       }
       if(result.get("notes")!=null){
           txt_notesField.setText(result.get("notes").toString());
       }
       client_id=result.get("client_id").toString();
       // Reverses getDataClient's loading state, showing the form again and hiding the loader.
       scrollr.setVisibility(View.VISIBLE);
       loadergifr.setVisibility(View.GONE);
       btnlreg.setText("تحديث");

       // Saved images arrive as one "@"-separated string of relative paths. Each non-empty piece
       // is prefixed with Generic.baseUrl, so "a.jpg@@b.jpg" yields two URLs.
       String path=result.get("path_img");
       if(path!=null && !path.equals("")){
           String[] paths=path.split("@");
        List<String> listPath = new ArrayList<>();
           for (String path_s:paths){
            if(!path_s.equals("") && path_s!=null){
                String urlimg=Generic.baseUrl+path_s;
                listPath.add(urlimg);
            }

           }

           String[] pathsarray = listPath.toArray(new String[listPath.size()]);
           if(pathsarray.length>0) {
               // The cast needs the context to be an Activity whose layout contains
               // grddisplayimgsr and lnrImagesr; the image section is shown only when at least one
               // URL remains.
               Activity mactivity = (Activity) context;

               registerActivity.ImageAdaptert adapter = new registerActivity.ImageAdaptert(context, pathsarray);
               GridView grdimgs = (GridView) mactivity.findViewById(R.id.grddisplayimgsr);
               grdimgs.setAdapter(adapter);
               Generic.setGridViewHeightBasedOnChildren(grdimgs,3);
               LinearLayout lnrImages = (LinearLayout) mactivity.findViewById(R.id.lnrImagesr);
               lnrImages.setVisibility(View.VISIBLE);
           }
       }
   }
    /**
     * Sends the stored client_id and API key to the profile endpoint, hiding the form and showing
     * the loader until fillFrm restores them.
     */
    private void getDataClient() {

        HashMap<String, String> resultparams = new HashMap<>();
        resultparams.put("client_id",Generic.getInfoClient(this).get("client_id"));
        resultparams.put("key",Generic.keyApi);

        String[] params = Generic.paramsPost("android/getDataClient","POST");
        scrollr.setVisibility(View.GONE);
        loadergifr.setVisibility(View.VISIBLE);
        (new getData(this,resultparams,null,null,"getdataclient")).execute(params);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Rebinds the static field references to this activity's views, so static methods act on the
     * most recently created screen.
     */
    private void setDefaults (){
       emailField = (EditText) findViewById(R.id.email);
       passField = (EditText) findViewById(R.id.pass);
        name_uField = (EditText) findViewById(R.id.name_u);
        name_fField   = (EditText) findViewById(R.id.name_f);
       txt_notesField  = (EditText) findViewById(R.id.txt_notes);
        telField     = (EditText) findViewById(R.id.tel);
       loadergifr = (TextView)findViewById(R.id.loadergifr);
       scrollr = (ScrollView)findViewById(R.id.scrollr);


    }
    /**
     * The first empty required field, checked in the order email, password, name, shop name,
     * phone, triggers an alert and takes focus, and nothing is sent. Notes are optional.
     */
    private void register() {
        String email=emailField.getText().toString();
        String pass=passField.getText().toString();
        String name_u=name_uField.getText().toString();
        String name_f=name_fField.getText().toString();
        String txt_notes=txt_notesField.getText().toString();
        String tel=telField.getText().toString();

        if(email.equals("")){
            Generic.alert(this,"","من فضلك اكتب اسم الدخول");
            emailField.requestFocus();
        }else if(pass.equals("")){
            Generic.alert(this,"","من فضلك اكتب كلمة المرور");
            passField.requestFocus();
        }else if(name_u.equals("")){
            Generic.alert(this,"","من فضلك اكتب الاسم الثلاثي للعميل");
            name_uField.requestFocus();
        }else if(name_f.equals("")){
            Generic.alert(this,"","من فضلك اكتب اسم المحل");
            name_fField.requestFocus();
        }else if(tel.equals("")){
            Generic.alert(this,"","من فضلك اكتب رقم التلفون");
            telField.requestFocus();

        }else if(Generic.isLogin(this)==false && chboxagreeterms.isChecked()==false){
            Generic.alert(this,"","من فضلك يجب الموافقة على الشروط والتعليمات لاستخدام النظام");
            chboxagreeterms.requestFocus();

        }else{
            String[] params = Generic.paramsPost("android/register.php","POST");
            HashMap<String, String> resultparams = new HashMap<>();
            resultparams.put("email", email);
            resultparams.put("pass", pass);
            resultparams.put("name_u", name_u);
            resultparams.put("name_f", name_f);
            resultparams.put("tel", tel);
            resultparams.put("txt_notes", txt_notes);
            // Empty for a fresh sign-up; holds the loaded client's id after fillFrm, so the same
            // call serves both registering and updating.
            resultparams.put("idget", client_id);
            resultparams.put("key",Generic.keyApi);
            resultparams.put("dir","../uploads/clients/");
            // Picked images become File objects in selection order and go with the register button
            // to the request task.
            File[]filespath=muploadFile(imagesPathList);
          (new getData(this,resultparams,filespath,btnlreg,"register")).execute(params);
        }
    }

    /**
     * Static so the request task can show the server's reply without holding this activity.
     */
    public static void setResultRegister(String result){
        lblresult.setText(result);
    }
    /**
     * Static view references shared with fillFrm and setResultRegister; each onCreate overwrites
     * them with the current screen's views.
     */
    public static EditText name_uField,name_fField,emailField,passField,txt_notesField,telField;
    public static CheckBox chboxagreeterms;
    public static TextView lblresult;
    public static Button btnlreg;
    private   Button btnselectimages;
private LinearLayout lnrImages;
    private  GridView grddisplayimgs;
public static TextView loadergifr;
public static ScrollView scrollr;
    private View.OnClickListener regclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            register();
        }
    };
    public TextView txtterms;
    private View.OnClickListener selectimagesclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(registerActivity.this,custom_gallery.class);

            startActivityForResult(intent,PICK_IMAGE_MULTIPLE);

        }
    };

    /**
     * Request code used to recognise the custom gallery's result in onActivityResult.
     */
    private final int PICK_IMAGE_MULTIPLE = 1;
    private Bitmap mbitmap;
    private Bitmap resized;
    private ArrayList<String> imagesPathList;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE_MULTIPLE) {
                // The gallery returns paths joined by "|"; the pipe is escaped because split takes
                // a regular expression.
                String[] imagesPath = data.getStringExtra("data").split("\\|");


                // Any failure clearing the grid is only printed, so the new adapter is still set.
                try {
                    grddisplayimgs.removeAllViews();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // New picks are appended rather than replacing earlier ones, so choosing two
                // images and then one more shows and uploads all three.
                for (int i = 0; i < imagesPath.length; i++) {

                    imagesPathList.add(imagesPath[i]);

                }
                ImageAdapter imageAdapter = new ImageAdapter(registerActivity.this, imagesPathList);
                grddisplayimgs.setAdapter(imageAdapter);
                Generic.setGridViewHeightBasedOnChildren(grddisplayimgs,3);

            }
        }
    }

    /**
     * Makes one File per path in the same order without checking existence; an empty list gives an
     * empty array.
     */
    public File[] muploadFile(ArrayList<String> imgsPaths) {
        File[] sourceFile = new File[imgsPaths.size()];
        for (int i = 0; i < imgsPaths.size(); i++) {
            sourceFile[i] = new File(imgsPaths.get(i));
        }
        return sourceFile;
    }

    /**
     * Thumbnail adapter for local file paths, decoding each file itself when its cell is drawn.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        private ArrayList<String> paths;

        public ImageAdapter(Context c, ArrayList<String> list) {
            mContext = c;
            paths = list;
            mInflater = (LayoutInflater) registerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return paths.size();
        }

        public Object getItem(int position) {
            return paths.get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled cell keeps its ViewHolder in the tag, so the layout is inflated only for
            // new cells.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.img_item_gallery, null);
                holder.imgThumb = (ImageView) convertView
                        .findViewById(R.id.imgItem);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgThumb.setId(position);
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(paths.get(position));
                // Scales to a 300-pixel width and keeps the aspect ratio: a 1200x900 photo gives
                // 900 * (300 / 1200) = 225, so 300x225.
                int adviceHeight = (int) (bitmap.getHeight() * (300.0 / bitmap.getWidth()));

                bitmap = Bitmap.createScaledBitmap(bitmap,
                        300,
                        adviceHeight,true);


                holder.imgThumb.setImageBitmap(bitmap);
                holder.imgThumb.setAdjustViewBounds(true);
            } catch (Throwable e) {
                // an unreadable image leaves the thumbnail empty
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
 * Static so fillFrm can build it from a context; it shows server image URLs through the activity's
 * static imageLoader.
 */
public static class ImageAdaptert extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    private String[] paths;

    public ImageAdaptert(Context c, String[] list) {
        mContext = c;
        paths = list;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return paths.length;
    }

    public Object getItem(int position) {
        return paths[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.img_item_gallery, null);
            holder.imgThumb = (ImageView) convertView
                    .findViewById(R.id.imgItem);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.imgThumb.setId(position);
        // Loading is left to the shared imageLoader, given the URL and the cell's ImageView; this
        // adapter never decodes images itself.
        imageLoader.DisplayImage(paths[position],holder.imgThumb);
        holder.id = position;
        return convertView;
    }

    class ViewHolder {
        ImageView imgThumb;
        int id;
    }
}
}
