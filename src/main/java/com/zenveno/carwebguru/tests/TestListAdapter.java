/*
 * Backs a ListView with an ordered list of test rows keyed by test id. addItem appends a row,
 * setResult records the outcome on every row with that id, and getView renders the message and
 * result into the platform's two-line list item. addItem and setResult do not notify the list, so
 * callers must trigger a refresh for a change to appear. clear does notify.
 */
package com.zenveno.carwebguru.tests;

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
 * Rows of the welcome screen's test list: the test's message, and under it its result once known
 * (green when passed, red when failed; empty until then, and for the summary row). The adapter
 * attaches itself to the given list.
 */
public class TestListAdapter extends BaseAdapter {

    /**
     * The state of one row. hasResult tells "not run yet" apart from a failed result, since passed
     * is false in both cases.
     */
    private static class Item {
        int id;
        String message;
        boolean hasResult = false;
        boolean passed = false;
        String details = "";
    }

    private final Context context;
    private final ArrayList<Item> items = new ArrayList<Item>();

    public TestListAdapter(Context context, ListView listView) {
        this.context = context;
        // With a null list, the adapter is simply not attached.
        if (listView != null) listView.setAdapter(this);
    }

    public void addItem(int id, String message) {
        Item item = new Item();
        item.id = id;
        item.message = message;
        items.add(item);
    }

    public void setResult(int id, boolean passed, String details) {
        // Updates every row with the id, not only the first one. An unknown id changes nothing.
        for (Item item : items) {
            if (item.id == id) {
                item.hasResult = true;
                item.passed = passed;
                item.details = details;
            }
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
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
        // The test id doubles as the row id.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused as they are, so both text lines must be set on every call.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        Item item = items.get(position);
        TextView title = row.findViewById(android.R.id.text1);
        TextView result = row.findViewById(android.R.id.text2);
        title.setText(item.message);

        if (item.hasResult) {
            // Example: a failure with details "No camera" shows "Error: No camera" in red. Null or
            // empty details show only OK or Error.
            result.setText((item.passed ? "OK" : "Error") + (item.details == null || item.details.isEmpty() ? "" : ": " + item.details));
            result.setTextColor(item.passed ? Color.rgb(46, 125, 50) : Color.rgb(198, 40, 40));
        } else {
            // Cleared explicitly, because otherwise a recycled row would show another test's
            // result.
            result.setText("");
        }
        return row;
    }
}
