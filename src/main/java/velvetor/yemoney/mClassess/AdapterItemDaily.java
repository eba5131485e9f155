/*
 * Turns a list of daily-entry maps into list rows, one map per position, drawn from the given
 * layout. getView reuses a recycled row and its Holder when one is passed in, or else inflates a
 * new row and stores its child views in a Holder tag. It then fills the date and a content line
 * built from the map, and shades every other row.
 */
package velvetor.yemoney.mClassess;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velvetor.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterItemDaily extends ArrayAdapter<HashMap<String, String>> {

    Context context;
    int layoutResourceId;
    /**
     * The same list is handed to the superclass. getView indexes it directly, so each position
     * must fall inside this list.
     */
    ArrayList<HashMap<String, String>> data =null;

    public AdapterItemDaily(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Holder holder;
        HashMap<String, String> listData = data.get(position);
        View row=convertView;

        // With no row to recycle, a row is inflated with attachToRoot false so that the list
        // attaches it itself. This path needs context to be an Activity, or the cast throws
        // ClassCastException. Keeping the Holder as the row's tag lets later recycles skip
        // findViewById.
        if(convertView==null){
            row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            holder = new Holder();
            holder.txtdate = (TextView)row.findViewById(R.id.datenote);
            holder.txtcontent = (TextView)row.findViewById(R.id.textnote);
            holder.imgdel = (ImageView)row.findViewById(R.id.imgdeletenote);
            row.setTag(holder);
        }else {
            holder = (Holder) row.getTag();
        }

        String did="",dcontent="",ddate="";

        if (listData.get("daily_id") != null) {
            did = listData.get("daily_id");
        }

        //يقول لكم ، عليك ، البيان
        dcontent="";
        // An amount is appended only when it is present, non-empty and not the string "0", so a
        // zero side is left out. For example, daily_toyou "500", daily_mustyou "0" and daily_note
        // "rent" give the first label with 500, then the note label with rent, each followed by ".
        // ".
        if (listData.get("daily_toyou") != null &&
                        !listData.get("daily_toyou").isEmpty() &&
                        !listData.get("daily_toyou").equals("0")) {
            dcontent += "لكم:" + listData.get("daily_toyou")+". ";
        }
        if (listData.get("daily_mustyou") != null &&
                !listData.get("daily_mustyou").isEmpty() &&
                !listData.get("daily_mustyou").equals("0")) {
            dcontent += "عليكم:" + listData.get("daily_mustyou")+". ";
        }
        if (listData.get("daily_note") != null &&
                !listData.get("daily_note").isEmpty()) {
            dcontent+="البيان:"+listData.get("daily_note")+". ";
        }

        ddate="";
        // A missing or empty date leaves the text blank, which also clears a date left over from a
        // recycled row.
        if (listData.get("daily_date") != null &&
                !listData.get("daily_date").isEmpty()) {
            ddate = listData.get("daily_date");
        }
        holder.txtdate.setText(ddate);
        holder.txtcontent.setText(dcontent);

        // Odd positions get the tinted color and even ones get white, e.g. 0 white, 1 tinted, 2
        // white. Both branches set a color, so a recycled row never keeps the wrong one.
        if (position % 2 == 1) {
            row.setBackgroundColor(Color.parseColor("#FFE5EDED"));
        } else {
            row.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        return row;
    }

    /**
     * Holds a row's child views so that a recycled row needs no lookups.
     */
    public static class Holder
    {
        public TextView txtcontent;
        public TextView txtdate;
        public ImageView imgdel;
    }
}
