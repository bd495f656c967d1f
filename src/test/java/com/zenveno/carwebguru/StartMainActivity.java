/*
 * Starts a local web API server, writes its URL into the config folder as api-url.txt and marks
 * the current version as tested, so the launcher starts normally instead of opening the self
 * tests. It prints which service was started and every visible text in the window. It then draws
 * the decor view into a bitmap, saves it as a PNG and stops the server.
 */
package com.zenveno.carwebguru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenveno.carwebguru.utils.FileChecker;
import com.zenveno.carwebguru.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import webapi.WebApiServer;

/**
 * The README's start command: starts the launcher inside Robolectric, with the address and weather
 * stand-in server, prints the texts on its screen and writes target/main-screen.png.
 * Not part of the suite (its name doesn't end in Test): run it with -Dtest=StartMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainActivity {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.appContext = app;
        WebApiServer server = new WebApiServer(new File(WebApiServer.DEFAULT_DATA));
        server.start(0);
        new File(Utils.getConfigPath()).mkdirs();
        // The URL is read from the server after start(0) instead of being built from a fixed port;
        // the file name is appended to the config path with no separator added.
        FileChecker.saveText(Utils.getConfigPath() + "api-url.txt", server.getUrl());
        // As after the first run's self-tests
        app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("tested-version", AppConfig.VERSION_NAME).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("service started: " + (service == null ? "none" : service.getComponent().getClassName()));
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // setup has laid the decor view out, so its size is non-zero; createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        File png = new File("target/main-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        // The server is stopped only on this path, so an exception above leaves it running until
        // the JVM exits.
        server.stop();
    }

    /**
     * Walks the view tree depth first; isShown leaves out texts that are hidden themselves or sit
     * inside a hidden parent.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
