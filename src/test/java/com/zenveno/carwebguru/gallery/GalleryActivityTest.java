/*
 * Tests GalleryActivity under Robolectric by writing small JPEG files into the emulated public
 * DCIM and Pictures folders, building the activity and reading its list's GalleryAdapter. The
 * first test checks which files are listed and in what order, and that a resume does not duplicate
 * them. It then lays the list out, clicks one row and expects the activity to finish with
 * RESULT_OK and the tapped file's path. The second test, with no files written, expects the
 * message label to show in place of the list.
 */
package com.zenveno.carwebguru.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenveno.carwebguru.R;
import com.zenveno.carwebguru.adapter.GalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Compresses an 8x8 ARGB bitmap as JPEG at quality 90 into the public folder of the given
     * type. The name may include a subfolder, which mkdirs on the parent creates; for example,
     * "Camera/c.jpg" lands in DCIM/Camera.
     */
    private static File image(String type, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(type), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void listsDcimThenPicturesAndReturnsTheTappedPath() throws Exception {
        File a = image(Environment.DIRECTORY_DCIM, "a.jpg");
        File b = image(Environment.DIRECTORY_DCIM, "b.jpeg");
        File sub = image(Environment.DIRECTORY_DCIM, "Camera/c.jpg");
        File pic = image(Environment.DIRECTORY_PICTURES, "d.jpg");
        // This file holds JPEG bytes but has a .png name. The expected count of 4 leaves it out
        // while d.jpg in the same folder stays, so only its name can exclude it.
        image(Environment.DIRECTORY_PICTURES, "e.png");

        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list);
        GalleryAdapter adapter = (GalleryAdapter) list.getAdapter();

        // Expected order is a, b, then Camera/c from the DCIM subfolder, then d: DCIM and its
        // subfolders come before Pictures.
        assertEquals(4, adapter.getItemCount());
        assertEquals(a.getAbsolutePath(), adapter.getItem(0).getPath());
        assertEquals(b.getAbsolutePath(), adapter.getItem(1).getPath());
        assertEquals(sub.getAbsolutePath(), adapter.getItem(2).getPath());
        assertEquals(pic.getAbsolutePath(), adapter.getItem(3).getPath());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lblMessage).getVisibility());

        // A resume lists them again, not twice.
        controller.pause().resume();
        assertEquals(4, adapter.getItemCount());

        // RecyclerView creates view holders only after measure and layout, so the list gets an
        // exact 640x800 size before position 2 is looked up. Idling the main looper then runs any
        // work the layout posted.
        list.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 640, 800);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(2);
        assertNotNull(holder);
        // Position 2 is Camera/c.jpg, so the result checked below must carry that file's absolute
        // path.
        holder.itemView.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The activity returns the picked path under the "file-img" extra.
        assertEquals(sub.getAbsolutePath(), shadow.getResultIntent().getStringExtra("file-img"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoImagesTheMessageShowsAndTheListHides() {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblMessage).getVisibility());
    }
}
