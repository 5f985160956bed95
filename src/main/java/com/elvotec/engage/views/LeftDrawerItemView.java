/*
 * Builds one drawer row by inflating a layout with an icon, a title and a subtitle into itself,
 * then filling them through setters. The constructor must call initViews before any setter,
 * because every setter works on the child views that initViews looks up. The icon and subtitle
 * start hidden until a non-zero resource or non-null text arrives.
 */
package com.elvotec.engage.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotec.engage.R;

public class LeftDrawerItemView extends LinearLayout {

    private ImageView icon;
    private TextView title;
    private TextView subtitle;

    public LeftDrawerItemView(Context context, CharSequence title, int iconResId) {
        super(context);
        // Must run before setTitle and setIcon, which dereference the fields it assigns.
        initViews(context);
        setTitle(title);
        setIcon(iconResId);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_left_drawer_item, this, true);

        icon = (ImageView) findViewById(R.id.icon);
        // INVISIBLE rather than GONE, so a hidden icon still keeps its space in the row.
        icon.setVisibility(View.INVISIBLE);

        title = (TextView) findViewById(R.id.title);

        subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setVisibility(View.INVISIBLE);
    }

    public void setIcon(int resourceId){
        // If resourceId is 0, assume we should just hide it
        if (resourceId == 0){
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setImageResource(resourceId);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(CharSequence text){
        title.setText(text);
    }

    public CharSequence getTitle(){
        return title.getText();
    }

    /** Hide the subtitle, if the passed value is null */
    public void setSubtitle(CharSequence text){
        if (text == null){
            subtitle.setVisibility(View.INVISIBLE);
        } else {
            subtitle.setText(text);
            subtitle.setVisibility(View.VISIBLE);
        }
    }


}
