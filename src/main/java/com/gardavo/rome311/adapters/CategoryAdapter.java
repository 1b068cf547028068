/*
 * Shows each Category in the platform's one-line list row by its name, instead of the toString()
 * text that ArrayAdapter would draw.
 */
package com.gardavo.rome311.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardavo.rome311.model.Category;

import java.util.ArrayList;

/**
 * One row per category, showing its name.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        super(context, android.R.layout.simple_list_item_1, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a single TextView; super.getView inflates
        // or reuses the row.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getCategory());
        return view;
    }
}
