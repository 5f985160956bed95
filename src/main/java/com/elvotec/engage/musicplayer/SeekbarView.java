/*
 * Compound seek bar that shows a track position as a bar plus elapsed and remaining time labels,
 * with millisecond values turned into text by getTime.
 */
package com.elvotec.engage.musicplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvotec.engage.R;

@SuppressWarnings("unused")
public class SeekbarView extends LinearLayout{

    private static final String TAG = SeekbarView.class.getSimpleName();
    private static final int PROGRESS_TO_SECONDS = 1000;

    private TextView timePlayed;
    private TextView timeRemaining;
    private SeekBar seekBar;

    public SeekbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation finishes, so they are looked up here rather than
        // in the constructor.
        timePlayed = (TextView)findViewById(R.id.time_played);
        timeRemaining = (TextView)findViewById(R.id.time_remaining);
        seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener){
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }


    public void updateUi(int currentPosition, int totalDuration){
        // Max is set first so that the new progress is not clamped to the previous track's length.
        seekBar.setMax(totalDuration);
        seekBar.setProgress(currentPosition);
        timePlayed.setText(getTime(currentPosition));
        timeRemaining.setText(getTime(totalDuration-currentPosition));
    }

    private String getTime(int progress) {
        // Milliseconds become whole seconds, and hours appear only from 3600 s. For example,
        // 3725000 gives 3725 s, printed as 1:02:05, and 125000 gives 2:05.
        progress /= PROGRESS_TO_SECONDS;
        String hourTime = "";
        String minuteTime;
        if (progress >= (60 * 60)) { // At least one hour
            hourTime = String.format("%d:", progress / (60 * 60));
            minuteTime = String.format("%02d:", (progress / 60) % 60);
        } else {
            minuteTime = String.format("%d:", (progress / 60) % 60);
        }
        String secondTime = String.format("%02d", progress % 60);
        return hourTime + minuteTime + secondTime;
    }
}
