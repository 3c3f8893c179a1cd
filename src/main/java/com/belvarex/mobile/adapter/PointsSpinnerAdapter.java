package com.belvarex.mobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Adapter for the points filter spinner of the browse result screens: one row per entry of the
 * given string array, the first one meaning no filter.
 */
public class PointsSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public PointsSpinnerAdapter(Context context, int arrayResourceId) {
        super(context, android.R.layout.simple_spinner_item, context.getResources().getTextArray(arrayResourceId));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
