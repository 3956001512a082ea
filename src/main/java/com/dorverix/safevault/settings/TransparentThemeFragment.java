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

public class TransparentThemeFragment extends m {
    CheckBox checkBox;
    SharedPreferences prefs;
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        if(container == null){
            return null;
        }
        View view = inflater.inflate(R.layout.settings_change_login_theme_1, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
        t.a(g()).a(R.drawable.theme_full_transparent)
                .a(imageView);
        checkBox = (CheckBox) view.findViewById(R.id.radioButton1);
        prefs = g().getSharedPreferences("SETTINGS",
                0);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTheme();
            }
        });
        TextView themeNameTextView = (TextView) view.findViewById(R.id.textView1);
        themeNameTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTheme();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTheme();
            }
        });

        return view;
    }

    private void selectTheme(){

        checkBox.setChecked(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Theme", 2);
        editor.putString("unlock_type", "pin");
        editor.apply();
        Toast.makeText(g(), h().getString(R.string.transparent_theme_selected), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void e(boolean isVisible) {
        super.e(isVisible);
        // refresh the check state when this page becomes visible
        if(isVisible && m()){
            q();
        }
    }
    @Override
    public void q(){
        super.q();
        if(o()){

            if(prefs.getInt("Theme",3)==2)
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
        }
    }

}
