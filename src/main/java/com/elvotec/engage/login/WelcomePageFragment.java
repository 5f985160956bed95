/*
 * Builds one page of the welcome sequence. newInstance stores a position, and onCreateView uses
 * that position as one index into the background drawables and several string and color arrays.
 * The get started button forwards clicks to the host activity, which must implement ViewListener.
 */
package com.elvotec.engage.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotec.engage.R;

public class WelcomePageFragment extends Fragment {
	// Page backgrounds
	private int[] resources = {
			R.drawable.bg_welcome1,
			R.drawable.bg_welcome2,
			R.drawable.bg_welcome3
	};
	
	private int position;
	private ViewListener listener;
	
	public interface ViewListener {
		public void onGetStartedButtonClick();
	}
	
	/**
	 * The position is kept in the arguments bundle so it survives when the system recreates the
	 * fragment through its no-argument constructor.
	 */
	static WelcomePageFragment newInstance(int position) {
	    WelcomePageFragment f = new WelcomePageFragment();
	    Bundle args = new Bundle();
	    args.putInt("position", position);
	    f.setArguments(args);
	    return f;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the page defaults to position 1, which shows the second background and
		// texts.
		position = getArguments() != null ? getArguments().getInt("position") : 1;
	}
	
	@Override 
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The cast throws ClassCastException if the host does not implement ViewListener.
	    listener = (ViewListener) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout containing a title and body text.
	    ViewGroup rootView = (ViewGroup) inflater
	            .inflate(R.layout.fragment_welcome_page, container, false);
	    
	    
	    // Set up background
	    ImageView background = (ImageView) rootView.findViewById(R.id.background);
	    background.setImageResource(resources[position]);
	    
	    // Set up small subtitle
	    TextView subtitle = (TextView) rootView.findViewById(R.id.title_small);
	    subtitle.setText(getResources().getStringArray(R.array.welcome_subtitle)[position]);
	    
	    // Set up title
	    TextView title = (TextView) rootView.findViewById(R.id.title);
	    title.setText(getResources().getStringArray(R.array.welcome_title)[position]);
	    
	    // Set up description title
	    TextView descriptionTitle = (TextView) rootView.findViewById(R.id.description_title);
	    descriptionTitle.setText(getResources().getStringArray(R.array.welcome_description_title)[position]);
	    // The same color array colors both the description title and the description, so both
	    // texts on a page share one color.
	    descriptionTitle.setTextColor(getResources().getIntArray(R.array.welcome_description_colors)[position]);
	    
	    // Set up description
	    TextView description = (TextView) rootView.findViewById(R.id.description);
	    description.setText(getResources().getStringArray(R.array.welcome_description)[position]);
	    description.setTextColor(getResources().getIntArray(R.array.welcome_description_colors)[position]);
	    
	    // Set up get started button
	    TextView getStartedButton = (TextView) rootView.findViewById(R.id.get_started_button);
	    getStartedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the listener set in onAttach, so clicks always go to the activity the
				// fragment is currently attached to.
				listener.onGetStartedButtonClick();
			}
		});
	    
	    return rootView;
	}

}
