/*
 * Binds group rows. Each row shows a text from data and either an icon glyph from the
 * fontawesome-webfont.ttf asset font or an image. getView reads the parallel arrays data, icons,
 * colors and backs at the same position to set the text, the glyph, the glyph colour and the glyph
 * background. It then uses the maps in list to choose between glyph and image; an image is loaded
 * through ImageLoader from Generic.baseUrl plus a cleaned path. When the hosting context is
 * MainActivity, positions 0, 1 and the last position show fixed drawables, and the other rows read
 * list two entries earlier.
 */
package velvetor.yemoney.mClassess;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velvetor.yemoney.LoaderImages.ImageLoader;
import velvetor.yemoney.NotesActivity;
import velvetor.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

public class   AdapterGroup extends  ArrayAdapter<String> {
	Context context; 
    int layoutResourceId;     
    String data[] = null;
    public   NotesActivity   notesActivity;
	private  String[] colors;
     private  String[] icons;
    private  String[] backs;
    ArrayList<HashMap<String, String>> list;
    ImageLoader imageLoader;
    /**
     * All four arrays are indexed by the same row position, so colors, icons and backs must be at
     * least as long as data. The context must be an Activity, because getView casts it to get a
     * LayoutInflater.
     */
    public AdapterGroup(Context context, int layoutResourceId,   String[] data,
                            String[] colors , String[] icons, String[] backs, ArrayList<HashMap<String, String>> listdata) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.colors = colors;
        this.icons = icons;
        this.backs = backs;
        this.list = listdata;
        imageLoader = new ImageLoader(context);
    }
    
	@Override
    public View getView(int position, View convertView,ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
		
		// Only a freshly inflated row gets a new Holder stored in its tag; a recycled row reuses
		// the tagged Holder, so every visible property set below must be reset on each call.
		if(convertView == null){
			if(row == null){
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	            row = inflater.inflate(layoutResourceId, parent, false);
			}
			holder = new Holder();
            holder.txtcontent = (TextView) row.findViewById(R.id.textnote);
            holder.txticon = (TextView) row.findViewById(R.id.txticon);
            holder.img = (ImageView) row.findViewById(R.id.img);
            row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
        // Any exception while binding is caught at the end, so the row is returned with whatever
        // fields were set before the failure, for example when a colors entry is null.
        try {
        	String item = data[position]; 
            holder.txtcontent.setText(item);
          
            // The typeface is created from assets on every call, and only applied when a glyph is
            // set.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
            // A glyph is shown only when the icon name contains "fa"; otherwise the glyph text is
            // cleared so a recycled row does not keep an old icon.
            if(icons[position] != null && !icons[position].isEmpty() && !icons[position].equals("") 
            		&& icons[position].contains("fa") ){
            	// The icon name is resolved as a string resource name, and the resulting resource
            	// id is passed to setText, which shows that string.
            	int resid = Generic.getStringResourceByName(context , icons[position]) ;
            	holder.txticon.setText( resid );
                holder.txticon.setTypeface(font);
                
            } else {
                holder.txticon.setText("");
            }
            // A colour is parsed only if it contains "#", e.g. "#ff0000"; anything else falls back
            // to colorBasemain2.
            if(colors[position].isEmpty() == false && !colors[position].equals("") 
            		&& colors[position].contains("#") ){
            	      holder.txticon.setTextColor(Color.parseColor(colors[position]));
			} else {
				 holder.txticon.setTextColor(  ContextCompat.getColor(context, R.color.colorBasemain2) );
			}
            // The glyph's background must be a GradientDrawable for this cast to succeed; an empty
            // or hash-less backs entry leaves the previous fill in place.
            if(backs[position].isEmpty() == false  && backs[position].contains("#") ){
            	GradientDrawable drawable = (GradientDrawable) holder.txticon.getBackground();
            	drawable.setColor(Color.parseColor(backs[position]));
            }
            
            // In the main screen the first two rows and the last row are fixed items, so list entries are offset by 2
            if(context.getClass().getSimpleName().equals("MainActivity") ){
            	  if(position == 0){
	            	 holder.txticon.setVisibility(View.GONE);
	            	 holder.img.setImageResource(R.drawable.yemenmobilefore);
	            	 holder.img.setVisibility(View.VISIBLE);
	            } else  if(position == 1){
	            	  holder.txticon.setVisibility(View.GONE);
	            	  holder.img.setImageResource(R.drawable.line);
	             	  holder.img.setVisibility(View.VISIBLE);
	              } else  if(position == icons.length -1){
	            	  holder.txticon.setVisibility(View.GONE);
	            	  holder.img.setImageResource(R.drawable.transfer);
	             	  holder.img.setVisibility(View.VISIBLE);
	              } else  if(list.get(position-2).get("typedisplay").equals("img") ){
       	      	        holder.txticon.setVisibility(View.GONE);
       	      	      
       	      	   String srcpath = list.get(position-2).get("path_img");
       	      		       // Only a path containing "jpg" is loaded. "@" and ".." are removed
       	      		       // first, so "../up/a.jpg" becomes "/up/a.jpg" before Generic.baseUrl is
       	      		       // prepended.
       	      		       if( srcpath != null && !srcpath.equals("") && srcpath.contains("jpg") ){
           		           srcpath = srcpath.replace("@", "").replace("..", "");
           		           try {
           		            imageLoader.DisplayImage(Generic.baseUrl+srcpath, holder.img);
                       	   } catch(Exception ex){  }
           		           holder.img.setVisibility(View.VISIBLE);
	           			} else {
	           				 holder.img.setVisibility(View.GONE);
	           				 holder.txticon.setVisibility(View.VISIBLE);
	           			}
       	      	 } else   {
       	      		  holder.img.setVisibility(View.GONE); 
       	      		  holder.txticon.setVisibility(View.VISIBLE);
	             }
           } else {
           
           
               // Outside MainActivity the list is indexed by position directly, and a missing
               // typedisplay falls through to the glyph branch.
               String imgedisplay = list.get(position).get("typedisplay"); 
            	  if(imgedisplay != null && imgedisplay.equals("img") ){
      	      	      
      	      	   holder.txticon.setVisibility(View.GONE);
      	      	   String srcpath = list.get(position).get("path_img");
      	      		       if( srcpath != null && !srcpath.equals("") && srcpath.contains("jpg") ){
          		           srcpath = srcpath.replace("@", "").replace("..", "");
          		           try {
          		            imageLoader.DisplayImage(Generic.baseUrl+srcpath, holder.img);
                      	   } catch(Exception ex){  }
          		           holder.img.setVisibility(View.VISIBLE);
	           			} else {
	           				 holder.img.setVisibility(View.GONE);
	           				 holder.txticon.setVisibility(View.VISIBLE);
	           			}
      	      	 } else   {
      	      		  holder.img.setVisibility(View.GONE); 
      	      	      holder.txticon.setVisibility(View.VISIBLE);
	             }
           }
            
            
            
        } catch(Exception ex){}
         
		return row;
        
    }    
	
	/**
	 * Caches the three child views of a row so findViewById runs once per inflated row.
	 */
	public static class Holder {
	    public  TextView txtcontent, txticon;
	    ImageView img;
	}

}
