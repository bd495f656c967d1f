/*
 * Adapts an ArrayList of ModelItem for a ListView and sets itself on that list in the constructor.
 * add() and changes to selectedIndex do not redraw, so callers must call the inherited
 * notifyDataSetChanged afterwards.
 */
package com.zenveno.carwebguru;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The adapter of a list of ModelItems (title over subtitle); it sets itself on the given list.
 * The row at selectedIndex is highlighted, a subtitle of state "T" is green.
 */
public class ModelAdapter extends BaseAdapter {
    public ArrayList<ModelItem> items = new ArrayList<>();
    /**
     * Positions start at 0, so -1 highlights no row.
     */
    public int selectedIndex = -1;
    private final LayoutInflater inflater;

    public ModelAdapter(Context context, ListView list) {
        inflater = LayoutInflater.from(context);
        list.setAdapter(this);
    }

    public void add(ModelItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are added before others.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused, and only a missing one is inflated.
        if (row == null) row = inflater.inflate(R.layout.item_model, parent, false);
        ModelItem item = items.get(position);

        TextView title = row.findViewById(R.id.lbl_title);
        TextView subtitle = row.findViewById(R.id.lbl_subtitle);
        title.setText(item.title);
        subtitle.setText(item.subtitle);
        // A null or empty subtitle hides the line, so the title stands alone.
        subtitle.setVisibility(item.subtitle == null || item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        // "T".equals tolerates a null state, which shows the subtitle in light grey.
        subtitle.setTextColor("T".equals(item.state) ? Color.rgb(105, 240, 174) : Color.LTGRAY);
        // The background is set on every call, because a recycled row may still carry an old
        // highlight.
        row.setBackgroundColor(position == selectedIndex ? Color.rgb(0, 105, 92) : Color.TRANSPARENT);
        return row;
    }
}
