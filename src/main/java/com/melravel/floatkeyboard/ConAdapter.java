/*
 * List adapter that shows each JSONObject's "content" string in a row, reusing the row view the
 * list passes in when it has one.
 */
package com.melravel.floatkeyboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ConAdapter extends ArrayAdapter<JSONObject> {


    public ConAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject currentItem = getItem(position);

        View listItemView = convertView;
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.content_list_item, parent, false);
        }

        TextView textView = listItemView.findViewById(R.id.textCon);
        // optString gives "" for a missing key, so such rows are blank rather than failing.
        textView.setText(currentItem.optString("content"));
        return listItemView;
    }

}
