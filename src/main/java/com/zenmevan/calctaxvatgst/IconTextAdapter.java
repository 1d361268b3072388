package com.zenmevan.calctaxvatgst;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows each name of the array in a row of the given layout, whose root is the TextView.
 */
public class IconTextAdapter extends ArrayAdapter<String> {
    public IconTextAdapter(Context context, String[] names, int resource) {
        super(context, resource, names);
    }
}
