/*
 * Spinner adapter over a fixed list of icon names. Each row shows the name as text, with the
 * drawable resource of the same name tinted in the theme accent color and placed at its right. The
 * closed spinner view and the dropdown rows use the same lookup and tint.
 */
package com.solsazo.packinglist;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;

public class IconArrayAdapter extends ArrayAdapter<String> {
    Context context;
    /**
     * Theme accent color, read once in the constructor and used to tint every icon.
     */
    int accentColor;

    public IconArrayAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        this.context = context;
        // Each string must match a drawable resource name in the app package, because the views
        // resolve the icon by this name.
        add("baby_room");
        add("basement");
        add("bathroom");
        add("bedroom");
        add("car");
        add("closet");
        add("computer");
        add("cupboard");
        add("dining_room");
        add("familyroom");
        add("fridge");
        add("garage");
        add("kid_room");
        add("kitchen");
        add("laundry_room");
        add("night_stand");
        add("office");
        add("shed");
        add("shelf");
        add("tv_stand");

        ApplicationUtility applicationUtility = new ApplicationUtility(context);
        accentColor = applicationUtility.getThemeAccentColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        String s = getItem(position);
        text.setText(s);
        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, context.getResources().getIdentifier(s, "drawable", context.getPackageName()));
        drawable.mutate();
        drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        // Intrinsic bounds give the icon its natural size, placed at the right of the text.
        text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        return text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows repeat getView's lookup and tint, so the open list looks like the closed
        // spinner.
        TextView text = (TextView) super.getDropDownView(position, convertView, parent);
        String s = getItem(position);
        text.setText(s);
        Drawable drawable = ContextCompat.getDrawable(context, context.getResources().getIdentifier(s, "drawable", context.getPackageName()));
        drawable.mutate();
        drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        return text;
    }
}
