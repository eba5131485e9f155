/*
 * Lists the image file paths that MediaStore reports, newest first, and shows them as thumbnails
 * in a three-column grid. Each tap toggles a path in the selection. The button returns the
 * selection joined by "|" in the order it was tapped, or returns RESULT_CANCELED when nothing is
 * selected. paths is filled once in onCreate before the adapter is attached, and the adapter
 * redraws each cell's checkbox from checked.
 */
package velvetor.yemoney;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import velvetor.yemoney.LoaderImages.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's gallery images in a grid; tapping an image checks it, and the done button
 * returns RESULT_OK with the extra "data" holding the checked paths joined by "|".
 */
public class custom_gallery extends AppCompatActivity {
    /**
     * Paths in query order. Grid positions index straight into this list.
     */
    private final List<String> paths = new ArrayList<String>();
    /**
     * Selected paths in tap order. That order is the order of the joined result.
     */
    private final List<String> checked = new ArrayList<String>();
    private ImageLoader imageLoader;
    private GalleryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader must exist before the adapter asks for its first cells.
        imageLoader = new ImageLoader(this);
        // Paths are gathered before the adapter is set, so the grid's first count already includes
        // them all.
        loadPaths();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new GalleryAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a selected path removes it and a tap on any other path appends it. For
                // example, tapping A, B, then A again leaves only B.
                String path = paths.get(position);
                if (checked.contains(path)) {
                    checked.remove(path);
                } else {
                    checked.add(path);
                }
                // This redraws the visible cells so their checkboxes match checked.
                adapter.notifyDataSetChanged();
            }
        });
        // A height of 0 with weight 1 makes the grid take all the space above the button.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText("تم");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection finishes without a data Intent.
                if (checked.isEmpty()) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    // Two selected paths "/a.jpg" and "/b.jpg" are sent as "/a.jpg|/b.jpg".
                    data.putExtra("data", TextUtils.join("|", checked));
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void loadPaths() {
        Cursor cursor = null;
        // Any exception ends the listing quietly and keeps the paths read so far, which may be
        // none.
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null or empty path are skipped, so every grid cell has a usable
                // path.
                if (path != null && !path.equals("")) {
                    paths.add(path);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private class GalleryAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always a FrameLayout built by the branch below.
            FrameLayout item = (FrameLayout) convertView;
            if (item == null) {
                item = new FrameLayout(custom_gallery.this);
                // Cells are one third of the grid width, so a 1080-pixel grid gives 360-pixel
                // cells. Before layout the grid width is 0, so the screen width is used instead.
                int size = parent.getWidth() > 0 ? parent.getWidth() / 3
                        : getResources().getDisplayMetrics().widthPixels / 3;
                item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                ImageView img = new ImageView(custom_gallery.this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                item.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                CheckBox box = new CheckBox(custom_gallery.this);
                // The checkbox takes no clicks or focus, so a tap reaches the grid's item
                // listener.
                box.setClickable(false);
                box.setFocusable(false);
                item.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            String path = paths.get(position);
            // Children are found by the order they were added: the image is child 0 and the
            // checkbox is child 1.
            ImageView img = (ImageView) item.getChildAt(0);
            // Clearing the image stops a recycled cell from showing its previous picture while the
            // new one loads.
            img.setImageDrawable(null);
            imageLoader.DisplayImage(path, img);
            ((CheckBox) item.getChildAt(1)).setChecked(checked.contains(path));
            return item;
        }
    }
}
