package com.belvarex.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the points filter spinner that the browse result screens put in the action bar: one
 * row per entry of the given string array, the first one meaning no filter.
 */
public class PointsSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public PointsSpinnerAdapter(Context context, int arrayResourceId) {
        super(context, android.R.layout.simple_spinner_item, context.getResources().getTextArray(arrayResourceId));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * The selected row, shown on the dark action bar, is written in white; the drop-down rows keep
     * the theme's colours.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(Color.WHITE);
        return view;
    }
}
