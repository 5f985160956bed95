/*
 * Turns a list of ActivityItem values into rows for a list view. Separators share one layout and
 * show either a thin line or a month-and-year heading, while each trip row shows its day, its
 * resort or city, and its max speed and vertical in the chosen units. Every getView call inflates
 * a fresh row and never reuses convertView. The unit type is held by the adapter, and changing it
 * redraws all rows.
 */
package com.elvotec.engage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvotec.engage.R;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.tripviewer.Trip;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Displays a item of possible types: activity item, line separator, or month text separator.
 */
public class ActivityListAdapter extends ArrayAdapter<ActivityItem> {
    private LayoutInflater inflater;
    /**
     * Only METRIC gives km/h and metres; any other value, including null, renders the imperial
     * figures.
     */
    private UserInfo.UNIT_TYPE unitType;

    public ActivityListAdapter(Context context, List<ActivityItem> objects, UserInfo.UNIT_TYPE unitType) {
        // The layout resource id is 0 because getView inflates its own layouts instead of using
        // ArrayAdapter's default single-text view.
        super(context, 0, objects);
        this.unitType = unitType;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set a new unit type and redraw the list view items.
     * @param unitType A metric/imperial units type.
     */
    public void setUnitType(UserInfo.UNIT_TYPE unitType) {
        this.unitType = unitType;
        notifyDataSetChanged();
    }

    /**
     * Support API < 11
     */
    @SuppressLint("NewApi")
	@Override
    public void addAll(ActivityItem... items) {
        // On API 11 and up the superclass bulk add is used; below that each item goes through
        // add() one at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(items);
        } else {
            for (ActivityItem item: items) {
                this.add(item);
            }
        }
    }

    /**
     * Support API < 11
     */
    @SuppressLint("NewApi")
	@Override
    public void addAll(Collection<? extends ActivityItem> collection) {
        // Same split as the varargs overload, so either form can be called on any supported API
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(collection);
        } else {
            for (ActivityItem item: collection) {
                this.add(item);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The row layout is chosen by the item's concrete subclass, and an unknown subclass falls
        // through to the exception below.
        ActivityItem item = getItem(position);
        if (item instanceof ActivityItem.LineSeparator) {
            // Small line separator
            view = inflater.inflate(R.layout.view_activity_item_separator, null);
            TextView large_separator = (TextView)view.findViewById(R.id.separator_large);
            View small_separator = view.findViewById(R.id.separator_small);
            // The separator layout holds both kinds, so the large text is hidden here to leave
            // only the thin line.
            large_separator.setVisibility(View.GONE);
            small_separator.setVisibility(View.VISIBLE);
        }
        else if (item instanceof ActivityItem.DateSeparator) {
            // Date separator
            ActivityItem.DateSeparator sep = (ActivityItem.DateSeparator)item;
            view = inflater.inflate(R.layout.view_activity_item_separator, null);
            TextView large_separator = (TextView)view.findViewById(R.id.separator_large);
            // LLLL is the standalone full month name, so the heading reads as the month name
            // followed by the four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("LLLL yyyy", Locale.CANADA);
            large_separator.setText(sdf.format(sep.getDate()));
        }
        else if (item instanceof ActivityItem.Activity){
            // Activity view
            ActivityItem.Activity act = (ActivityItem.Activity)item;
            Trip trip = act.getTrip();
            view = inflater.inflate(R.layout.view_activity_item_activity, null);
            
            TextView dayNum = (TextView)view.findViewById(R.id.day_num);
            TextView dayStr = (TextView)view.findViewById(R.id.weekday_string);
            TextView resort = (TextView)view.findViewById(R.id.resort_name);
            TextView desc = (TextView)view.findViewById(R.id.activity_description);
            Calendar calendar = Calendar.getInstance();
            // The timestamp is a string parsed as epoch milliseconds; a non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            calendar.setTimeInMillis(Long.valueOf(trip.trip_day_first_timestamp));
            SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.CANADA);
            dayNum.setText(sdf.format(calendar.getTime()));
            sdf = new SimpleDateFormat("EEE", Locale.CANADA);
            // EEE gives the short weekday name, upper-cased so that, for example, Mon shows as
            // MON.
            dayStr.setText(sdf.format(calendar.getTime()).toUpperCase(Locale.CANADA));

            // Display the resort name if it exists, or else the reverse-geocoded city
            if(!TextUtils.isEmpty(trip.trip_resort)){
                resort.setText(trip.trip_resort);
            }else{
                resort.setText(trip.trip_city);
            }

	        String desc_str;
			// Locale.CANADA keeps the decimal point fixed in the output, e.g. 54.26 km/h prints as
			// 54.3.
			if (unitType == UserInfo.UNIT_TYPE.METRIC) {
	        	float trip_max_speed = Float.valueOf(trip.trip_max_speed);
		        // Math.abs shows the vertical as a magnitude, so a negative total still displays
		        // as positive.
		        float trip_total_vertical = Math.abs(Float.valueOf(trip.trip_total_vertical));
		        desc_str = String.format(Locale.CANADA, "Max speed: <b>%.1f km/h</b> | Vertical: <b>%.0f m</b>", trip_max_speed ,trip_total_vertical);
	        } else {
	        	// 100 km/h times 0.621371 gives 62.1 mph, and 1000 m times 3.28084 is 3280.84,
	        	// printed as 3281 ft.
	        	float trip_max_speed = Float.valueOf(trip.trip_max_speed) * 0.621371f;
		        float trip_total_vertical = Math.abs(Float.valueOf(trip.trip_total_vertical)) * 3.28084f;
		        desc_str = String.format(Locale.CANADA, "Max speed: <b>%.1f mph</b> | Vertical: <b>%.0f ft</b>", trip_max_speed ,trip_total_vertical);
	        }

            // fromHtml turns the b tags in the format string into bold spans around the two
            // figures.
            desc.setText(Html.fromHtml(desc_str));
        }
        else {
            throw new UnsupportedOperationException("Unsupported list item type: " +
                    item.getClass().getCanonicalName());
        }
        return view;
    }
}
