/*
 * Lists the manufacturers from ModelLoader, each row drawn with its logo, and returns the first
 * tapped row to the caller. The image-file path instead starts GalleryActivity, and
 * onActivityResult turns its answer into the result. Either way the activity finishes once a
 * result is set, and backing out leaves the caller with no result.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveno.carwebguru.gallery.GalleryActivity;
import com.zenveno.carwebguru.utils.ImageLoader;
import com.zenveno.carwebguru.utils.ModelLoader;
import com.zenveno.carwebguru.utils.ViewUtils;

/**
 * Picks a manufacturer (and with it the built-in logo) from the data file. In logo mode
 * (AppState.logoPicker.logoMode) an image file can be picked instead, through GalleryActivity.
 * Result extras: "cwg_source" 2 with "val_id", "val_txt" (logo asset) and "title" for a
 * manufacturer; 3 with the image file in "val_txt".
 */
public class ChooseLogoActivity extends Activity {
    /**
     * This request code lets onActivityResult ignore answers from anything other than the gallery.
     */
    private final int requestImage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_logo);
        // logoMode is read only here and in setting the button's visibility, so changing it later
        // has no effect on an open picker.
        setTitle(AppState.logoPicker.logoMode ? R.string.txt_pick_logo : R.string.act_vehicle_manufacturer);

        ModelLoader loader = new ModelLoader();
        // This fills loader.manufacturers, which is the list handed to the adapter just below.
        loader.loadManufacturers();

        final ArrayAdapter<ModelLoader.Item> adapter = new ArrayAdapter<ModelLoader.Item>(this,
                android.R.layout.simple_list_item_1, loader.manufacturers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses simple_list_item_1, whose root is a TextView,
                // so the cast holds; the default toString text is then replaced by the title.
                TextView row = (TextView) super.getView(position, convertView, parent);
                ModelLoader.Item item = getItem(position);
                row.setText(item.title);
                row.setCompoundDrawablePadding(16);
                // The logo is loaded again on every getView call, including for recycled rows, and
                // sits left of the text.
                row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),
                        ImageLoader.loadLogo(ChooseLogoActivity.this, item.id, true)), null, null, null);
                return row;
            }
        };

        ListView list = findViewById(R.id.list_logos);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ModelLoader.Item item = adapter.getItem(position);
                Intent result = new Intent();
                // Source 2 marks a manufacturer result: its id, the asset path of its logo and its
                // name.
                result.putExtra("cwg_source", 2);
                result.putExtra("val_id", item.id);
                result.putExtra("val_txt", ImageLoader.logoPath(item.id));
                result.putExtra("title", item.title);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        ViewUtils.setVisible(R.id.btn_image_file, this, AppState.logoPicker.logoMode, true);
        findViewById(R.id.btn_image_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(ChooseLogoActivity.this, GalleryActivity.class), requestImage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled gallery or missing data leave the picker open so a
        // manufacturer can still be tapped.
        if (requestCode != requestImage || resultCode != RESULT_OK || data == null) return;

        Intent result = new Intent();
        result.putExtra("cwg_source", 3);
        // getStringExtra gives null when the gallery set no "file-img", and that null is passed
        // on.
        result.putExtra("val_txt", data.getStringExtra("file-img"));
        // An image file has no manufacturer name, so the title is empty.
        result.putExtra("title", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
