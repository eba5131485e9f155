/*
 * Renders each operation-item map as a row with a title, a summary line built from the labelled
 * fields that are present, a status icon and action icons. The action icons carry string tags that
 * encode the action and the ids. The shared imgclick listener parses those tags for delete and
 * edit, while print, message, summary and title clicks start DetailActivity or ChatActivity
 * directly with the item id. Delete asks for confirmation, then posts the item id, client id, API
 * key and row position to android/delete through getData. Edit opens OperationActivity with the
 * item and operation ids.
 */
package velvetor.yemoney.mClassess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvetor.yemoney.ChatActivity;
import velvetor.yemoney.DetailActivity;
import velvetor.yemoney.OperationActivity;
import velvetor.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterItem extends ArrayAdapter<HashMap<String, String>> {

    Context context;
    int layoutResourceId;
    ArrayList<HashMap<String, String>> data = null;

    public AdapterItem(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Declared final so the click listeners created below can capture this row's map.
        final HashMap<String, String> listdata = data.get(position);
        View row = convertView;
        Holder holder = null;

        // A new Holder is built only for freshly inflated rows; recycled rows reuse the one stored
        // in their tag.
        if (convertView == null) {
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            holder = new Holder();
            holder.txttitle = (TextView) row.findViewById(R.id.item_title);
            holder.txtspans = (TextView) row.findViewById(R.id.item_spans);
            holder.linactions = (LinearLayout) row.findViewById(R.id.linactions);
            holder.imgdelete = (ImageView) row.findViewById(R.id.imgdeleteItem);
            holder.imgedit = (ImageView) row.findViewById(R.id.imgeditItem);
            holder.imgmsg = (ImageView) row.findViewById(R.id.imgmsgItem);
            holder.imgprint = (ImageView) row.findViewById(R.id.imgprintItem);

            holder.txteventimgm = (TextView) row.findViewById(R.id.txteventimgm);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }


        // operation_name wins whenever its key is present and non-null, even when it is empty, in
        // which case the title stays empty; opitem_name_op is used only when operation_name is
        // absent or null.
        String name_op = "";
        if (listdata.containsKey("operation_name") && listdata.get("operation_name") != null) {
            if (!listdata.get("operation_name").toString().equals("") && listdata.get("operation_name").toString() != null) {
                name_op = listdata.get("operation_name").toString();

            }

        } else if (listdata.containsKey("opitem_name_op") && listdata.get("opitem_name_op") != null) {
            name_op = listdata.get("opitem_name_op").toString();
        }

        final String nameop = name_op;
        holder.txttitle.setText(nameop);

        String typeOperation = "";
        if (listdata.get("opitem_typeoperation") != null)
            typeOperation = listdata.get("opitem_typeoperation").toString();

        String opitemid = "";
        if (listdata.get("opitem_id") != null)
            opitemid = listdata.get("opitem_id").toString();

        // Each map must carry a numeric opitem_id, because an empty or non-numeric value makes
        // parseInt throw and nothing here catches it.
        int opitem_id = Integer.parseInt(opitemid);


        // Type code "1" or "2" becomes an Arabic label; any other code becomes empty, so the type
        // is left out of the summary.
        if (typeOperation.equals("1"))
            typeOperation = "شريحة";
        else if (typeOperation.equals("2"))
            typeOperation = "برمجة";
        else
            typeOperation = "";

        String client_name = "";
        if (listdata.get("opitem_name") != null)
            client_name = listdata.get("opitem_name").toString();

        String number_sim = "";
        if (listdata.get("opitem_number_sim") != null)
            number_sim = listdata.get("opitem_number_sim").toString();

        String number_reg = "";
        if (listdata.get("opitem_number_reg") != null)
            number_reg = listdata.get("opitem_number_reg").toString();


        String date_issue = "";
        if (listdata.get("opitem_date_issue") != null)
            date_issue = listdata.get("opitem_date_issue").toString();

        String tel = "";
        if (listdata.get("opitem_tel") != null)
            tel = listdata.get("opitem_tel").toString();

        // A missing opitem_isDone leaves done empty and hides readiness; otherwise "1" picks the
        // ready label and anything else the not-ready label.
        String done = "";
        if (listdata.get("opitem_isDone") != null)
            if (listdata.get("opitem_isDone").toString().equals("1"))
                done = "جاهز";
            else
                done = "غير جاهز";


        // Same two-way mapping for opitem_isSeen, with "1" selecting the first label.
        String seen = "";
        if (listdata.get("opitem_isSeen") != null)
            if (listdata.get("opitem_isSeen").toString().equals("1"))
                seen = "ملغي";
            else
                seen = "مقيد";


        String price = "";
        if (listdata.get("opitem_price") != null)
            price = listdata.get("opitem_price").toString();


        String anothersum = "";
        if (listdata.get("opitem_anothersum") != null)
            anothersum = listdata.get("opitem_anothersum").toString();

        String runbyuser = "";
        if (listdata.get("opitem_runningbyuser") != null)
            runbyuser = listdata.get("opitem_runningbyuser").toString();


        String alltxt = "";


        // Rows alternate white for even positions and light green for odd ones, so position 3 gets
        // #dbe6d4.
        if (position % 2 == 0)
            row.setBackgroundColor(Color.parseColor("#ffffff"));

        else
            row.setBackgroundColor(Color.parseColor("#dbe6d4"));


        // Fields are appended in a fixed order, each with its Arabic label, and only when
        // non-empty, so the summary shrinks to what the map holds.
        if (!price.equals("") && price != null)
            alltxt = alltxt + " السعر: " + price + " ";

        // An advance of "0" is treated as none and omitted.
        if (!anothersum.equals("") && anothersum != null && !anothersum.equals("0"))
            alltxt = alltxt + " سلفة: " + anothersum + " ";

        if (!typeOperation.equals("") && typeOperation != null)
            alltxt = alltxt + "النوع: " + typeOperation + " ";

        if (!client_name.equals("") && client_name != null)
            alltxt = alltxt + " الزبون: " + client_name + " ";

        if (!tel.equals("") && tel != null)
            alltxt = alltxt + "  التلفون: " + tel + " ";

        if (!number_reg.equals("") && number_reg != null)
            alltxt = alltxt + " رقم البطاقة: " + number_reg + " ";

        if (!number_sim.equals("") && number_sim != null)
            alltxt = alltxt + " رقم الشريحة: " + number_sim + " ";

        // The zero date "0000-00-00" is treated as no issue date and omitted.
        if (!date_issue.equals("") && date_issue != null && !date_issue.equals("0000-00-00"))
            alltxt = alltxt + " تأريخ الاصدار: " + date_issue + " ";

        if (!done.equals("") && done != null)
            alltxt = alltxt + " الجاهزية: " + done + " ";

        holder.txtspans.setText(alltxt);
        // The delete icon's view id holds the row position, which imgclick sends as position_del.
        holder.imgdelete.setId(position);
        holder.imgdelete.setTag("del_" + opitemid);
        // The edit tag carries a third part, the operation id, so every map must contain
        // opitem_operation_id or toString throws.
        holder.imgedit.setTag("edit_" + opitemid + "_" + listdata.get("opitem_operation_id").toString());
        holder.imgmsg.setTag("msg_" + opitemid);
        holder.imgprint.setTag("print_" + opitemid);
        // Only delete and edit go through imgclick; the message and print icons get their own
        // listeners below.
        holder.imgdelete.setOnClickListener(imgclick);
        holder.imgedit.setOnClickListener(imgclick);

        // The status icon is chosen by priority: done, then cancelled, then running, then queued.
        // opitem_isDone must be present or equals throws. An empty runbyuser counts as not "0", so
        // done "0", seen "0" and runbyuser "" shows the running icon.
        if (listdata.get("opitem_isDone").equals("1"))
            holder.txteventimgm.setBackgroundResource(R.drawable.ic_true_done);
        else if (listdata.get("opitem_isSeen").equals("1"))
            holder.txteventimgm.setBackgroundResource(R.drawable.ic_true_ban);
        else if (runbyuser.equals("0") == false && (listdata.get("opitem_isDone").equals("0") == true && listdata.get("opitem_isSeen").equals("1") == false))
            holder.txteventimgm.setBackgroundResource(R.drawable.ic_true_running);
        else
            holder.txteventimgm.setBackgroundResource(R.drawable.ic_true_que);

        // Print passes the whole map, which a HashMap of strings allows as a Serializable extra,
        // plus the item id to DetailActivity.
        holder.imgprint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.putExtra("listData", listdata);
                in.putExtra("opitem_id", listdata.get("opitem_id").toString());
                in.setClass(context, DetailActivity.class);
                context.startActivity(in);
            }
        });
        // Opens the chat for this item with its id and the resolved title.
        holder.imgmsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.putExtra("opitem_id", listdata.get("opitem_id").toString());
                in.putExtra("operation_name", nameop);
                in.setClass(context, ChatActivity.class);
                context.startActivity(in);
            }
        });
        holder.txtspans.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.putExtra("listData", listdata);
                in.putExtra("opitem_id", listdata.get("opitem_id").toString());
                in.setClass(context, DetailActivity.class);
                context.startActivity(in);
            }
        });
        // Unlike the summary and print clicks, the title click passes only the item id, so
        // DetailActivity receives no listData in this case.
        holder.txttitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.putExtra("opitem_id", listdata.get("opitem_id").toString());
                in.setClass(context, DetailActivity.class);
                context.startActivity(in);
            }
        });
        // The row's own view id is the item id, while the delete icon's id is the position.
        row.setId(opitem_id);
        return row;
    }

    private static class Holder {
        public ImageView imgdelete, imgedit, imgmsg, imgprint;
        public TextView txttitle, txtspans, txteventimgm;
        public LinearLayout linactions;
    }

    // Tags have the form "<action>_<opitem_id>[_<operation_id>]"
    private View.OnClickListener imgclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tagValues = String.valueOf(v.getTag());

            // The tag is split on "_", so neither the item id nor the operation id may contain an
            // underscore, or the parts shift.
            String[] tagtab = tagValues.split("_");

            String typeimg = tagtab[0];
            final String id = tagtab[1];


            if (typeimg.equals("del")) {
                // Read before the dialog opens, so the confirm callback uses the position stored
                // in the icon's id at bind time.
                final int positionIddel = v.getId();
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("حذف العملية")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request carries the current client id from
                                // Generic.getInfoClient, the API key, the item id and the row
                                // position; the list itself is not changed in this method.
                                HashMap<String, String> hash = new HashMap<String, String>();
                                hash.put("client_id", Generic.getInfoClient(context).get("client_id"));
                                hash.put("key", Generic.keyApi);
                                hash.put("opitem_id", id);
                                hash.put("position_del", String.valueOf(positionIddel));

                                // Builds the arguments for the android/delete endpoint, sent with
                                // POST, and runs getData with the "deleteitem" label.
                                String[] params = Generic.paramsPost("android/delete", "POST");
                                new getData(context, hash, null, null, "deleteitem").execute(params);
                            }

                        })
                        .setNegativeButton("الغاء", null).

                        show();
            }

            // Edit needs tagtab[2], which only edit tags contain, and opens OperationActivity
            // without confirmation.
            if (typeimg.equals("edit")) {
                Intent in = new Intent();
                in.setClass(context, OperationActivity.class);
                in.putExtra("opitem_id", id);
                in.putExtra("op_id", tagtab[2]);
                context.startActivity(in);
            }

        }

    };


}
