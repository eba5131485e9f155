/*
 * Turns note maps into list rows and sets up two actions on each row. getView recycles or inflates
 * the row with a cached Holder, shows the note's date and text, and shades odd rows. Tapping the
 * text of a type "4" note opens DetailActivity. Tapping the delete image asks for confirmation,
 * then runs a getData task that posts to android/deleteNote with notesActivity as its delegate,
 * after storing the row position in the static NotesActivity.position.
 */
package velvetor.yemoney.mClassess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velvetor.yemoney.DetailActivity;
import velvetor.yemoney.NotesActivity;
import velvetor.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterItemNote extends ArrayAdapter<HashMap<String, String>> {

    Context context;
    int layoutResourceId;
    ArrayList<HashMap<String, String>> data =null;
    /**
     * Set as the delegate of every delete task this adapter starts.
     */
    public NotesActivity notesActivity;

    public AdapterItemNote(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data,NotesActivity notesActivity) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.notesActivity = notesActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Holder holder;
        HashMap<String, String> listData = data.get(position);
        View row=convertView;

        // Same recycling as any holder pattern: inflate only when there is no convertView (context
        // must then be an Activity for the cast), otherwise reuse the Holder kept in the tag.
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

        // Each value defaults to an empty string when its key is missing, so the equals checks in
        // the listeners never meet null.
        String notesid="",ncid="",textNote="",datePosted="",typeNote="",idsNote="",isReadByClient="";

        if (listData.get("notes_id") != null) {
            notesid = listData.get("notes_id").toString();
        }

        if (listData.get("nc_id") != null) {
            ncid = listData.get("nc_id").toString();
        }

        if (listData.get("notes_text") != null) {
            textNote = listData.get("notes_text").toString();
        }
        if (listData.get("notes_date_posted") != null) {
            datePosted = listData.get("notes_date_posted").toString();
        }

        if (listData.get("notes_type") != null) {
            typeNote = listData.get("notes_type").toString();
        }
        if (listData.get("notes_ids") != null) {
            idsNote = listData.get("notes_ids").toString();
        }
        if (listData.get("nc_isreadbyclient") != null) {
            isReadByClient = listData.get("nc_isreadbyclient").toString();
        }

        holder.txtdate.setText(datePosted);
        holder.txtcontent.setText(textNote);

        if (position % 2 == 1) {
            row.setBackgroundColor(Color.parseColor("#FFE5EDED"));
        } else {
            row.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // The current position is stored on the delete image at every bind, so a recycled row's
        // image reports its new position rather than the one it was first created for.
        holder.imgdel.setTag(position);

        // Final copies let the anonymous listeners capture this row's values. Both listeners are
        // replaced on every bind, so a recycled row does not act on the previous note's values.
        final String typeNoteValue = typeNote;
        final String idsNoteValue = idsNote;

        // Notes of type 4 open the details of the referenced item
        holder.txtcontent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Other note types do nothing. For type 4, the ids value must be non-empty and
                // pass Generic.isNumeric before it is sent as the opitem_id extra.
                if(typeNoteValue.equals("4")){

                    if(!idsNoteValue.equals("") && Generic.isNumeric(idsNoteValue)) {
                        Intent intent = new Intent();
                        intent.setClass(context, DetailActivity.class);
                        intent.putExtra("opitem_id", idsNoteValue);
                        context.startActivity(intent);
                    }

                }
            }
        });

        final String ncidValue = ncid;

        holder.imgdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads back the Integer tag set during binding; for example, tag 3 becomes "3"
                // and then 3.
                final String positionIddelStr=v.getTag().toString();
                final int positionIddel=Integer.parseInt(positionIddelStr);

                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("حذف الاشعار")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف الاشعار؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request carries the client id from Generic.getInfoClient,
                                // the API key, this note's nc_id and the tapped position as
                                // position_del.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("client_id", Generic.getInfoClient(context).get("client_id"));
                                params.put("key", Generic.keyApi);
                                params.put("nc_id", ncidValue);
                                params.put("position_del", String.valueOf(positionIddel));
                                // The position is also written to a static field shared through
                                // the class, so it stays set after this listener returns and is
                                // overwritten by the next delete.
                                NotesActivity.position = String.valueOf(positionIddel);
                                String[] url = Generic.paramsPost("android/deleteNote", "POST");
                                getData getdata = new getData(context, params, null, null, "deletenote");
                                getdata.delegate = notesActivity;

                                // From Honeycomb up, plain execute runs AsyncTasks one at a time,
                                // so the thread pool executor is named to let this request run
                                // without waiting behind other tasks. Older levels use execute.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    getdata.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                } else {
                                    getdata.execute(url);
                                }
                            }
                        })
                        .setNegativeButton("الغاء", null)
                        .show();
            }
        });
        return row;
    }

    /**
     * Holds the row's child views, including the delete image that carries the position tag.
     */
    public static class Holder
    {
        public TextView txtcontent;
        public TextView txtdate;
        public ImageView imgdel;
    }
}
