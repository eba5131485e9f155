/*
 * Binds chat messages from maps into bubble rows. Each row shows the text, the post date, a
 * sent-or-pending mark and a read mark, and the bubble is aligned left or right by comparing type
 * with msg_from. Tapping a bubble opens a dialog whose delete action posts the message id to
 * android/delMsg through getData. The message is then removed from the list at once, without
 * waiting for the server's reply.
 */
package velvetor.yemoney.mClassess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvetor.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterItemChat extends ArrayAdapter<HashMap<String, String>> {

    Context context;
    int layoutResourceId;
    ArrayList<HashMap<String, String>> data = null;
    /**
     * Holds the dialog most recently opened by any row, so the cancel and delete handlers dismiss
     * that shared instance.
     */
    public Dialog dialog;

    public AdapterItemChat(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HashMap<String, String> listdata = data.get(position);

        View row = convertView;
        Holder holder = null;

        if (convertView == null) {
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            holder = new Holder();
            holder.txt = (TextView) row.findViewById(R.id.singlmsgchat);
            holder.txtdate = (TextView) row.findViewById(R.id.singldmsgchat);
            holder.txterror = (TextView) row.findViewById(R.id.singlerrormsg);
            holder.lincon = (LinearLayout) row.findViewById(R.id.contentWithBackground);
            holder.txterrord = (TextView) row.findViewById(R.id.singlerrormsgd);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // msg_text, msg_date_posted, type, msg_from and isseen must all be present, since toString
        // on a missing value throws.
        holder.txt.setText(listdata.get("msg_text").toString());
        holder.txtdate.setText(listdata.get("msg_date_posted").toString());
        String type = listdata.get("type").toString();
        String msg_from = listdata.get("msg_from").toString();
        // msg_id falls back to "0" when missing or empty, so the parseInt below gets a number as
        // long as any stored id is numeric.
        String msg_id = "0";
        if(listdata.get("msg_id") != null && !listdata.get("msg_id").equals(""))
            msg_id = listdata.get("msg_id").toString();
        String isseen = listdata.get("isseen").toString();

        final int msgId = Integer.parseInt(msg_id);
        // A message id of "0" means it has not been stored on the server yet
        if (msg_id.equals("0"))
            holder.txterror.setBackgroundResource(R.drawable.ic_send_pinding);
        else
            holder.txterror.setBackgroundResource(R.drawable.ic_true);

        // The read mark shows only on the current client's own messages, where type is "c_" plus
        // the client id and isseen is "1". Resource 0 clears it on recycled rows.
        if (type.equals("c_" + Generic.getInfoClient(context).get("client_id").toString()) && isseen.equals("1"))
            holder.txterrord.setBackgroundResource(R.drawable.ic_true);
        else
            holder.txterrord.setBackgroundResource(0);

        // A message whose type matches "c_" plus its own msg_from is drawn as incoming on the
        // right; for example msg_from "7" with type "c_7" goes right, and anything else goes left
        // as outgoing.
        String fulltype = "c_" + msg_from;
        if (type.equals(fulltype)) {
            holder.lincon.setBackgroundResource(R.drawable.in_message_bg);
            holder.lincon.setGravity(Gravity.RIGHT);
            // New layout params are set on each bind so a recycled row does not keep the previous
            // bubble's side.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            holder.lincon.setLayoutParams(lp);
        } else {
            holder.lincon.setBackgroundResource(R.drawable.out_message_bg);
            holder.lincon.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            holder.lincon.setLayoutParams(lp);
        }

        final String finalMsgId = msg_id;
        holder.lincon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap and replaces the shared dialog field.
                dialog = new Dialog(context);
                dialog.setContentView(R.layout.item_dialog_chat);

                TextView deltxt = (TextView) dialog.findViewById(R.id.delmsgchat);
                TextView canceltxt = (TextView) dialog.findViewById(R.id.cancelmsgchat);
                canceltxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                // The delete text's view id is set to the message id; the request itself uses
                // finalMsgId.
                deltxt.setId(msgId);
                deltxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        HashMap<String, String> hash = new HashMap<String, String>();
                        hash.put("client_id", Generic.getInfoClient(context).get("client_id"));
                        hash.put("key", Generic.keyApi);
                        hash.put("msg_id", finalMsgId);

                        String[] params = Generic.paramsPost("android/delMsg", "POST");
                        // From Honeycomb on, the serial executor runs these deletions one at a
                        // time in submission order; older versions use plain execute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new getData(context, hash, null, null, "delmsg").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                        } else
                            new getData(context, hash, null, null, "delmsg").execute(params);

                        // The row is removed by the position captured when it was bound, right
                        // after the request is queued, so the list updates whatever the server
                        // answers.
                        data.remove(position);
                        notifyDataSetChanged();

                        dialog.dismiss();

                    }
                });


                dialog.show();

            }
        });


        return row;
    }


    /**
     * Caches the row's text views and bubble container so findViewById runs once per inflated row.
     */
    private static class Holder {
        public TextView txt, txtdate, txterror, txterrord;
        public LinearLayout lincon;

    }


}
