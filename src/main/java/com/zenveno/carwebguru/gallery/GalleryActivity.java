/*
 * Lets the user pick a JPEG photo from the device's public DCIM and Pictures folders and hands its
 * path back to the calling activity as a result. onCreate builds the grid and the adapter once.
 * onResume rescans the folders each time the screen comes back, refills that adapter with up to
 * 100 photos, and switches between the grid and an empty-list message. Tapping a cell returns that
 * photo's path and closes the screen.
 */
package com.zenveno.carwebguru.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.zenveno.carwebguru.R;
import com.zenveno.carwebguru.adapter.ItemClickListener;
import com.zenveno.carwebguru.adapter.GalleryAdapter;
import com.zenveno.carwebguru.adapter.GalleryImage;
import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.utils.FileUtils;
import com.zenveno.carwebguru.utils.ViewUtils;

import java.util.ArrayList;

public class GalleryActivity extends Activity {

    private RecyclerView recyclerView = null;
    private GalleryAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        initViews();
        this.setTitle("CarWebGuru - " + getResources().getString(R.string.background_descr));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPhotos();
    }

    private void loadPhotos() {
        // This runs on every resume, so the adapter is emptied first; without it, each return to
        // this screen would append the same photos again.
        adapter.clear();
        ArrayList<String> photo_folders = new ArrayList<>();
        ArrayList<String> sub_folders = new ArrayList<>();
        sub_folders.clear();
        // Folders are scanned in this order: DCIM root, its subfolders, Pictures root, its
        // subfolders. The earlier folders therefore fill the 100-photo limit first.
        photo_folders.add(FileUtils.getPublicDirectoryPath(Environment.DIRECTORY_DCIM,""));
        FileUtils.listSubFolders(sub_folders, FileUtils.getPublicDirectoryPath(Environment.DIRECTORY_DCIM,""), true);
        for (int i = 0; i < sub_folders.size(); i++) {
            photo_folders.add(sub_folders.get(i));
        }
        sub_folders.clear();
        photo_folders.add(FileUtils.getPublicDirectoryPath(Environment.DIRECTORY_PICTURES,""));
        FileUtils.listSubFolders(sub_folders, FileUtils.getPublicDirectoryPath(Environment.DIRECTORY_PICTURES,""), true);
        for (int i = 0; i < sub_folders.size(); i++) {
            photo_folders.add(sub_folders.get(i));
        }
        sub_folders.clear();

        for (int i = 0; i < photo_folders.size(); i++) {
            ArrayList<String> photos = new ArrayList<>();
            logDebug("Scan folder: " + photo_folders.get(i));
            FileUtils.listFiles(
                    photos, photo_folders.get(i),
                    "jpg,jpeg",
                    true);
            for (int ii=0; ii<photos.size(); ii++) {
                logDebug(" > Photo: " + photos.get(ii));
                // Once 100 photos are held, scanning continues but further photos are skipped.
                if (adapter.getItemCount()<100) adapter.add(photos.get(ii));
            }
        }

        if (adapter.images.size()<=0) {
            hideList();
        }else{
            // set the list visible!
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The message label's visibility follows the same empty test as the grid, so exactly one
        // of the two is shown.
        ViewUtils.setVisible(R.id.lblMessage, GalleryActivity.this, (adapter.images.size()<=0), true);

        // Refreshes the grid once, after the clear and all adds.
        adapter.notifyDataSetChanged();
    }

    private void hideList() {
        recyclerView.setVisibility(View.GONE);
    }

    private void initViews(){


        recyclerView = findViewById(R.id.list);
        adapter = new GalleryAdapter(getApplicationContext());

        int nCols = getColumnCount();

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, nCols);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Maps the tapped position back to its image; a null item is ignored instead of returning
        // an empty result.
        adapter.onItemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(int position, int id) {
                GalleryImage img = adapter.getItem(position);
                if (img!=null) returnImage(img.getPath());
            }
        };
    }


    /**
     * Allows one column per 160 dp of screen width, truncated. For example, 1080 px at density 3.0
     * is 360 dp, and 360 / 160 = 2.25 gives 2 columns.
     */
    public int getColumnCount(){

        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

        int cols = (int) (displayMetrics.widthPixels / displayMetrics.density
                    / 160);

        return cols;
    }


    /**
     * The caller reads the chosen path from the "file-img" extra of the RESULT_OK intent.
     */
    public void returnImage(String file){
        Intent intent = new Intent();
        intent.putExtra("file-img", file);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Logs only when AppConfig.debug is set, tagged with the class's simple name.
     */
    private void logDebug(String text) {
        if (AppConfig.debug)
            Log.d("SAS-" + this.getClass().getSimpleName(), text);
    }


}
