/*
 * Saves a newly drawn pattern as the SHA-1 string that Confirm_Pattern_Activity compares against,
 * and records "pattern" as the unlock type. When started from the forget flow with
 * FROM_FORGET="true", it then opens MainActivity.
 */
package com.dorverix.safevault.patternlockactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dorverix.safevault.MainActivity;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

public class Set_Pattern_Activity extends SetPatternActivity {
    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        // Save the pattern.
        String patternSha1 = me.zhanghai.android.patternlock.PatternUtils.patternToSha1String(pattern);
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pattern", patternSha1);
        editor.putString("unlock_type", "pattern");
        // apply writes the values asynchronously, but later reads of the same in-memory
        // preferences already see them.
        editor.apply();

        String fromForgot = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            fromForgot = extras.getString("FROM_FORGET");

            // Any other value, or no extras at all, only saves the pattern and opens nothing.
            if (fromForgot != null && fromForgot.equals("true"))
            {
                Intent intent = new Intent(Set_Pattern_Activity.this, MainActivity.class);
                startActivity(intent);
            }
        }
    }
}
