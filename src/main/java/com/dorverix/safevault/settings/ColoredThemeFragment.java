/*
 * Shows one page of the login theme chooser: a preview image, a label and a check box, and tapping
 * any of them stores theme 4 with PIN unlock in the "SETTINGS" preferences. The box's state is
 * refreshed from those preferences in onResume. setUserVisibleHint also calls onResume when the
 * page becomes visible while the fragment is resumed, so the check follows the stored theme as
 * pages are swiped.
 */
package com.dorverix.safevault.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dorverix.safevault.R;

public class ColoredThemeFragment extends Fragment {
	
	CheckBox coloredCheckBox;
	SharedPreferences settingsPrefs;
	
	/**
	 * Checks the box first, then writes theme 4 and unlock type "pin" in one asynchronous apply
	 * and confirms with a toast. Both fields must already have been set by onCreateView.
	 */
	private void selectColoredTheme() {
		coloredCheckBox.setChecked(true);
		SharedPreferences.Editor edit = settingsPrefs.edit();
		edit.putInt("Theme", 4);
		edit.putString("unlock_type", "pin");
		edit.apply();	
		Toast.makeText(getActivity(), getResources().getString(R.string.colored_theme_selected), Toast.LENGTH_SHORT).show();
	}
	
  @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // With no parent container, no view is built, so settingsPrefs and coloredCheckBox stay
        // null.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(
            R.layout.settings_change_login_theme_2,
            container,
            false);	
		        
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
		Picasso.with(getActivity()).load(R.drawable.theme_app).into(imageView);
		// settingsPrefs is assigned only here, so onResume depends on onCreateView having run with
		// a container.
		settingsPrefs = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		coloredCheckBox = (CheckBox)view.findViewById(R.id.radioButton2);
		coloredCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					selectColoredTheme();
				}
		});
		TextView mTextView = (TextView)view.findViewById(R.id.textView2);
		mTextView.setText(getResources().getString(R.string.colored));
		mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					selectColoredTheme();
				}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					selectColoredTheme();
				}
		});
		return view;
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser) {
			// Only a resumed fragment re-runs onResume here; one that is not yet resumed gets its
			// refresh when it resumes normally.
			if(isResumed()){
				onResume();
			}
		}	
	}
	
	@Override
	public void onResume() {
	    super.onResume();		
		if(getUserVisibleHint()){
			// A missing key defaults to 3, so the box stays unchecked until theme 4 has been
			// stored.
			if (settingsPrefs.getInt("Theme", 3) == 4) {
				coloredCheckBox.setChecked(true);
			} else {
				coloredCheckBox.setChecked(false);
			}
		}   
	}
	
}
