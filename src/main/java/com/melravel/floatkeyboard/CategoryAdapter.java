/*
 * List adapter for category titles. Each row shows an item's "title"; the row at the stored
 * position gets a light grey background and green text, and every other row is white with black
 * text. setCurrentItem only stores the position, so the new highlight shows only once the list
 * redraws its rows.
 */
package com.melravel.floatkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class    CategoryAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Defaults to 0, so the first row is highlighted until setCurrentItem changes it.
     */
    private int mCurrentItem = 0;
    private boolean isClick = false;

    public CategoryAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject currentItem = getItem(position);
        View listItemView = LayoutInflater.from(getContext()).inflate(R.layout.category_list_item, parent, false);
        TextView textView = listItemView.findViewById(R.id.title);
        textView.setText(currentItem.optString("title"));
        if (this.mCurrentItem == position) {
            textView.setBackgroundColor(Color.parseColor("#F7F7F9"));
            textView.setTextColor(Color.parseColor("#A3E811"));
        } else {
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextColor(Color.BLACK);
        }

        return listItemView;
    }

    public void setCurrentItem(int position) {
        mCurrentItem = position;
    }

    public void setClick(boolean clickBool) {
        isClick = clickBool;
    }

}
