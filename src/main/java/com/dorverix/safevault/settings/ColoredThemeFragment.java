package com.dorverix.safevault.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.b.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.t;
import com.dorverix.safevault.R;

public class ColoredThemeFragment extends m {
	
	CheckBox coloredCheckBox;
	SharedPreferences settingsPrefs;
	
	private void selectColoredTheme() {
		coloredCheckBox.setChecked(true);
		SharedPreferences.Editor edit = settingsPrefs.edit();
		edit.putInt("Theme", 4);
		edit.putString("unlock_type", "pin");
		edit.apply();	
		Toast.makeText(g(), h().getString(R.string.colored_theme_selected), Toast.LENGTH_SHORT).show();
	}
	
  @Override
    public View a(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(
            R.layout.settings_change_login_theme_2,
            container,
            false);	
		        
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
		t.a(g()).a(R.drawable.theme_app).a(imageView);
		settingsPrefs = g().getSharedPreferences("SETTINGS", 0);
		coloredCheckBox = (CheckBox)view.findViewById(R.id.radioButton2);
		coloredCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					selectColoredTheme();
				}
		});
		TextView mTextView = (TextView)view.findViewById(R.id.textView2);
		mTextView.setText(h().getString(R.string.colored));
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
	public void e(boolean isVisibleToUser) {
		super.e(isVisibleToUser);
		
		if (isVisibleToUser) {
			if(m()){
				q();
			}
		}	
	}
	
	@Override
	public void q() {
	    super.q();		
		if(o()){
			if (settingsPrefs.getInt("Theme", 3) == 4) {
				coloredCheckBox.setChecked(true);
			} else {
				coloredCheckBox.setChecked(false);
			}
		}   
	}
	
}
