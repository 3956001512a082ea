/*
 * Shows one page of the login theme picker, with a preview image, a name label and a check box,
 * and stores this page's choice in the "SETTINGS" preferences as Theme value 3 with unlock_type
 * "pin". Clicking any of the three views runs selectTheme, which writes both keys and shows a
 * toast. The check box is synced from the stored value in onResume, and setUserVisibleHint reruns
 * that sync when the page is swiped into view, so the box is checked only when the stored value is
 * 3.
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

public class CircleThemeFragment extends Fragment {
    CheckBox checkBox;
    SharedPreferences prefs;

    /**
     * Forces the box to checked because a click on it has already toggled it, so a click on an
     * already checked box would otherwise leave it cleared while the theme stays saved.
     */
    private void selectTheme(){

        checkBox.setChecked(true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Theme", 3);
        editor.putString("unlock_type", "pin");
        editor.apply();
        Toast.makeText(getActivity(), getResources().getString(R.string.circle_theme_selected), Toast.LENGTH_SHORT).show();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Without a parent there is nothing to attach to, so no view is built and checkBox and
        // prefs stay unset.
        if(container == null){
            return null;
        }
        View view = inflater.inflate(R.layout.settings_change_login_theme_1, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
        Picasso.with(getActivity()).load(R.drawable.theme_circle)
                .into(imageView);
        checkBox = (CheckBox) view.findViewById(R.id.radioButton1);
        // Uses the same file and "Theme" key as the other theme pages, so a selection here makes
        // their next sync uncheck them.
        prefs = getActivity().getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTheme();
            }
        });
        TextView themeNameTextView = (TextView) view.findViewById(R.id.textView1);
        themeNameTextView.setText(getResources().getString(R.string.circle));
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
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // refresh the check state when this page becomes visible
        if(isVisible && isResumed()){
            // Only a resumed page is refreshed here; a page that is not yet resumed gets the same
            // sync from its own onResume.
            onResume();
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        if(getUserVisibleHint()){

            // An unset Theme reads as 3, so with nothing saved this circle page is the one shown
            // checked.
            if(prefs.getInt("Theme",3)==3)
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
        }
    }
}
