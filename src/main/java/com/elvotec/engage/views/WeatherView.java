/*
 * A compound view that inflates a weather layout with an icon, a description and a temperature
 * line into itself, then lets callers fill each part. Every constructor inflates the same layout,
 * so the setters can be called right after construction. Each setter looks up its child by id on
 * every call rather than keeping a reference.
 */
package com.elvotec.engage.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotec.engage.R;
import com.elvotec.mobilesdk.engageweb.UserInfo;

/**
 * Comppound View. Displays a weather icon, temperature and a text line
 */
public class WeatherView extends LinearLayout {

    /**
     * Sentinel a caller passes for an absent reading; setTemperatures prints a dash in its place
     * instead of a number.
     */
    public static final int TEMPERATURE_NONE = -273;

    @SuppressLint("NewApi")
    public WeatherView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        create(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public WeatherView(Context context) {
        super(context);
        create(context);
    }

    private void create(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_weather_view, this, true);
    }

    public void setWeatherIcon(int icon){
        ImageView iv = (ImageView) findViewById(R.id.weather_icon);
        iv.setImageResource(icon);
    }

    public void setWeatherDescription(String text){
        TextView tv = (TextView) findViewById(R.id.weather_text);
        tv.setText(text);
    }

    /**
     *
     * @param minimum low temperature in Celsius, or TEMPERATURE_NONE
     * @param maximum high temperature in Celsius, or TEMPERATURE_NONE
     * @param unit Should be UNIT_TYPE.imperial or UNIT_TYPE.metric
     */
    public void setTemperatures(int minimum, int maximum, UserInfo.UNIT_TYPE unit){

        String lowText;
        String highText;

        // Get minimum and maximum values
        switch (unit){
            case METRIC:
                lowText = (minimum == TEMPERATURE_NONE) ? "-" : String.valueOf(minimum);
                highText = (maximum == TEMPERATURE_NONE) ? "-" : String.valueOf(maximum);
                break;
            case IMPERIAL:
                lowText = (minimum == TEMPERATURE_NONE) ? "-" : String.valueOf(toInferiorUnits(minimum));
                highText = (maximum == TEMPERATURE_NONE) ? "-" : String.valueOf(toInferiorUnits(maximum));
                break;
            default:
                throw new IllegalStateException("Unit type should be metric or imperial");
        }

        // Display in view
        TextView tv = (TextView) findViewById(R.id.weather_temperature);
        // Shows the high before the low. For example, maximum 21 and minimum 12 in METRIC give
        // "High 21°  |  Low 12°".
        tv.setText(String.format("High %s\u00b0  |  Low %s\u00b0", highText, lowText));
    }

    // Transform metric into imperial
    private int toInferiorUnits(int celsius) {
        int fahrenheit = 0;
        // Integer division truncates toward zero. For example, 21 °C gives 189/5 = 37, plus 32 =
        // 69, and -3 °C gives -27/5 = -5, plus 32 = 27.
        fahrenheit = ((celsius*9)/5 + 32);
        // ℉ = (°C × 9/5) + 32
        return fahrenheit;
    }
}
