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

public class SemiTransparentThemeFragment extends m {
    CheckBox checkBox;
    private SharedPreferences prefs;

    private void selectTheme() {

        checkBox.setChecked(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Theme", 1);
        editor.putString("unlock_type", "pin");
        editor.apply();
        Toast.makeText(g(), h().getString(R.string.semitransparent_theme_selected), Toast.LENGTH_SHORT).show();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.settings_change_login_theme_2, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
        t.a(g()).a(R.drawable.theme_normal)
                .a(imageView);
        checkBox = (CheckBox) view.findViewById(R.id.radioButton2);
        prefs = g().getSharedPreferences("SETTINGS",
                0);
        if (prefs.getInt("Theme", 3) == 1)
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTheme();
            }
        });
        TextView themeNameTextView = (TextView) view.findViewById(R.id.textView2);
        themeNameTextView.setText(h().getString(R.string.semitransparent));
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

    @Override
    public void e(boolean isVisible) {
        super.e(isVisible);
        // refresh the check state when this page becomes visible
        if (isVisible && m()) {
            q();
        }
    }

    @Override
    public void q() {
        super.q();
        if (o()) {

            if (prefs.getInt("Theme", 3) == 1)
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
        }
    }
}
