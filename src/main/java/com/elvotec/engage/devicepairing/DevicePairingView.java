/*
 * Shows the HUD connection screen for three connection states and forwards taps on its one button
 * to a listener. The child views are looked up once in onFinishInflate, so the view must come from
 * a layout that contains those ids. attachListener has to be called before the first tap, since
 * both click handlers call the listener directly. For each state, updateUi sets the button's
 * selection and enabled flag, the status text, the icon or progress spinner, and the instruction
 * text together.
 */
package com.elvotec.engage.devicepairing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvotec.engage.R;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;

/**
 * The only constructor takes an AttributeSet, so this view is built from XML.
 */
public class DevicePairingView extends LinearLayout {


    /***********
     * Listener Interface
     ***********/

    public interface ViewListener {
        public void onConnectButtonClick();
        public void onConnectButtonLongClick();
    }


    /***********
     * Variables
     ***********/

    // UI
    private TextView connectInstructions;
    /**
     * Selected marks the connected look; disabled while connecting so no taps reach the listener
     * then.
     */
    private Button connectButton;
    private TextView connectionState;
    private ImageView statusIcon;
    private ProgressBar progressBar;

    // Listener
    private ViewListener listener;





    /****************
     * View Life Cycle
     ****************/

    public DevicePairingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        connectInstructions = (TextView) findViewById(R.id.pairing_instructions);
        connectionState = (TextView) findViewById(R.id.connection_status);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        connectButton = (Button) findViewById(R.id.connect_button);
        // Called after the lookup above, because it needs connectButton to be set.
        InitializeConnectButton();
    }


    /*************************
     * Interface
     *************************/

    public void attachListener(ViewListener listener) {
        this.listener = listener;
    }


    /************
     * Init Logic
     ************/

    private void InitializeConnectButton() {
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onConnectButtonClick();
            }
        });
        connectButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                listener.onConnectButtonLongClick();
                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });
    }


    /*******************
     * UI
     *******************/

    public void updateUi(HUDStateUpdateListener.HUD_STATE state) {
        // A state matched by no case leaves every view as it was.
        switch(state) {
            case DISCONNECTED:
                connectButton.setSelected(false);
                connectButton.setEnabled(true);
                connectionState.setText(R.string.hud_state_disconnected);
                // The icon is set again on each entry to a state, since DISCONNECTED and CONNECTED
                // share the one ImageView.
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pairing_not_connected));
                statusIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                connectInstructions.setText(R.string.hud_do_connect);
                break;
            case CONNECTING:
                connectButton.setSelected(false);
                connectButton.setEnabled(false);
                connectionState.setText(R.string.hud_state_connecting);
                // While connecting, the spinner takes the icon's place, and the other two states
                // reverse this.
                statusIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                connectInstructions.setText(R.string.hud_do_scan);
                break;
            case CONNECTED:
                // The selected state marks the button as connected; a long press on it then asks
                // the fragment to disconnect.
                connectButton.setSelected(true);
                connectButton.setEnabled(true);
                connectionState.setText(R.string.hud_state_connected);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pairing_connected));
                statusIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                connectInstructions.setText(R.string.hud_do_disconnect);
                break;
        }
    }
}
