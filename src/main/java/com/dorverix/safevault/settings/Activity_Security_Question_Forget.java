/*
 * Recovers access by asking the stored security question, shown read-only, and checking the typed
 * answer. A match sends pattern users (FROM_PATTERN="true") to Set_Pattern_Activity. Other users
 * see a dialog with the value stored under "password" in the PASSWORD preferences. A mismatch
 * shows a retry dialog and leaves the screen open.
 */
package com.dorverix.safevault.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorverix.safevault.R;
import com.dorverix.safevault.patternlockactivities.Set_Pattern_Activity;

public class Activity_Security_Question_Forget extends android.support.v7.app.AppCompatActivity {
    EditText questionField, answerField;
    SharedPreferences preferences;
    /**
     * Set from the FROM_PATTERN extra in onCreate; it chooses which branch a correct answer takes.
     */
    private boolean fromPattern = false;

    @SuppressLint("DefaultLocale")
    private void checkAnswer(String answerText) {
        if (answerText.toLowerCase().equals(preferences.getString("answer", "").toLowerCase())) {
            if (fromPattern) {
                Toast.makeText(Activity_Security_Question_Forget.this, "please setup new pattern", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(Activity_Security_Question_Forget.this, Set_Pattern_Activity.class);
                // Set_Pattern_Activity reads this extra and goes on to MainActivity after saving
                // the new pattern.
                intent.putExtra("FROM_FORGET", "true");
                startActivity(intent);
                finish();
            } else {
SharedPreferences pref;

pref = getSharedPreferences("PASSWORD", Context.MODE_PRIVATE);

new AlertDialog.Builder(this)
.setTitle(getResources().getString(R.string.pin))
.setMessage(getResources().getString(R.string.your_pin_is) + " " + pref.getString("password", ""))
.setPositiveButton("Done", new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int id) {
// The screen closes only when Done is pressed, not when the dialog first appears.
finish();
}
})
.setIcon(android.R.drawable.ic_dialog_alert)
.show();

// Hides the keyboard so it does not cover the dialog.
InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
imm.hideSoftInputFromWindow(answerField.getWindowToken(), 0);
            }
        } else {
new AlertDialog.Builder(this)
    .setTitle(getResources().getString(R.string.pin))
.setMessage(getResources().getString(R.string.answer_not_match_try_agan))
.setNegativeButton("OK", new DialogInterface.OnClickListener() {
// The OK button only dismisses the dialog, so the user can type another answer.
@Override
public void onClick(DialogInterface dialog, int which) {

}
})
.setIcon(android.R.drawable.ic_dialog_alert)
.show();

}
}

@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.security_question_activity);

    preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);

    if(getSupportActionBar() != null) {
getSupportActionBar().setDisplayHomeAsUpEnabled(true);
setTitle(getResources().getString(R.string.security_question));
}

questionField = (EditText) findViewById(R.id.editText1);
answerField = (EditText) findViewById(R.id.editText2);

Button sendButton = (Button) findViewById(R.id.TextView02);
sendButton.setOnClickListener(new View.OnClickListener() {
@Override
@SuppressLint("DefaultLocale")
public void onClick(View view) {
String answer = answerField.getText().toString();
String question = questionField.getText().toString();

// The question field is filled from preferences and not focusable, so this branch fires only when
// no question is stored.
if (question.equals("")) {
Toast.makeText(Activity_Security_Question_Forget.this, getResources().getString(R.string.security_can_not_be_blank), Toast.LENGTH_SHORT).show();
} else if (answer.equals("")) {
Toast.makeText(Activity_Security_Question_Forget.this, getResources().getString(R.string.security_answer_can_not_be_blank), Toast.LENGTH_SHORT).show();
} else {
checkAnswer(answer);
}
}
});
        TextView reset_text = (TextView)findViewById(R.id.textView1);
        TextView ans_text = (TextView)findViewById(R.id.TextView03);

        reset_text.setText(getResources().getString(R.string.reset_pin));
        ans_text.setText(getResources().getString(R.string.answer_your_security_question));

        questionField.setText(preferences.getString("question", ""));
        // Non-focusable makes the question read-only while still showing it.
        questionField.setFocusable(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
String fromPatternExtra = extras.getString("FROM_PATTERN");

if (fromPatternExtra != null && fromPatternExtra.equals("true")) {
fromPattern = true;
}
}
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

switch (item.getItemId()) {
case android.R.id.home:
finish();
return true;

default:
    return super.onOptionsItemSelected(item);
}
}
}
