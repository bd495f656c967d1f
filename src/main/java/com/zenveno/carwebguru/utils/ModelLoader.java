/*
 * Both loaders parse the whole JSON array from the assets on every call, through
 * AppConfig.appContext. Each fills a public list that is cleared first, so a failed read leaves
 * that list empty. Each array entry is a manufacturer object with id and title, plus an optional
 * models array of id and title objects.
 */
package com.zenveno.carwebguru.utils;

import android.content.Context;

import com.zenveno.carwebguru.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the manufacturers and their models from the data file in the assets. The same file feeds
 * the logo picker (manufacturers) and the model list of the options screen (models).
 */
public class ModelLoader {
    public static final String DATA_FILE = "data/manufacturers.json";

    public static class Item {
        public int id;
        public String title;

        Item(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public ArrayList<Item> manufacturers = new ArrayList<>();
    public ArrayList<Item> models = new ArrayList<>();

    /**
     * Fills the manufacturer list. Returns false when the data file can not be read.
     */
    public boolean loadManufacturers() {
        manufacturers.clear();
        JSONArray all = readData();
        // Null means there is no context, or the file can not be read or parsed.
        if (all == null) return false;

        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            // optInt and optString give 0 and "" for missing keys instead of throwing.
            manufacturers.add(new Item(m.optInt("id"), m.optString("title")));
        }
        return true;
    }

    /**
     * Fills the model list of one manufacturer. An unknown manufacturer gives an empty list.
     */
    public boolean load(int manufId) {
        models.clear();
        JSONArray all = readData();
        if (all == null) return false;

        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            // Every entry with this id adds its models, so duplicate entries merge into one list.
            if (m.optInt("id") != manufId) continue;

            JSONArray list = m.optJSONArray("models");
            // A missing models array yields null and counts as no models.
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject model = list.optJSONObject(j);
                models.add(new Item(model.optInt("id"), model.optString("title")));
            }
        }
        return true;
    }

    private JSONArray readData() {
        Context context = AppConfig.appContext;
        if (context == null) return null;

        try {
            InputStream in = context.getAssets().open(DATA_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The asset is copied in 4 KB chunks until read signals the end; the bytes are decoded
            // as UTF-8 only once complete, so a character split across chunks stays intact.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            return new JSONArray(out.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
