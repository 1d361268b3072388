/*
 * Extends SimpleAdapter so that each row it builds gets a background color that alternates by
 * position. The pair of colors is chosen from the THEME_INT value in the FINANCIAL_CALCULATORS
 * preferences, which is read again every time a row is drawn.
 */
package com.zenmevan.calctaxvatgst;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class ColorAlternatvieAdapter extends SimpleAdapter {
    private int[] colors = new int[] {  Color.WHITE, 0x1848ADFF };
    Context myApp;
    public ColorAlternatvieAdapter(Context mainActivity,
            List<Map<String, String>> data, int resource, String[] from,
            int[] to) {
        super(mainActivity, data, resource, from, to);
        myApp = mainActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = super.getView(position, convertView, parent);
        // Both color pairs have two entries, so even positions take the first color and odd
        // positions take the second; position 5 gives 5 % 2 = 1.
        int colorPos = position % colors.length;
        SharedPreferences settings = myApp.getSharedPreferences("FINANCIAL_CALCULATORS", Context.MODE_PRIVATE);
        // A missing THEME_INT reads as 1, which takes the branch below; the pair held in colors is
        // used only for stored values under 1.
        int theme = settings.getInt("THEME_INT", 1);
        int[] rowColors = colors;
        // Non-default themes use transparent rows
        if(theme >= 1) {
            rowColors = new int[] {  Color.TRANSPARENT, 0x66555555 };
        }
        view.setBackgroundColor(rowColors[colorPos]);
        return view;
    }
    
    public ColorAlternatvieAdapter(Context context,
            List<Map<String, String>> data, int resource, String[] from,
            int[] to, String string) {
        super(context, data, resource, from, to);
        myApp = context;
    }
}
