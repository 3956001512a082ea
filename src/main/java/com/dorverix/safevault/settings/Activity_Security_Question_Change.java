/*
 * Lets the user edit the stored security question and answer. The fields start with the current
 * values from "pref", the same file that setup, forget and the pattern screen read. A save happens
 * only when neither field is blank, and then the screen closes.
 */
package com.dorverix.safevault.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorverix.safevault.R;

public class Activity_Security_Question_Change extends android.support.v7.app.AppCompatActivity {
    EditText questionField, answerField;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_question_activity);
        if(getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.change_security_question));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);

        questionField = (EditText) findViewById(R.id.editText1);
        answerField = (EditText) findViewById(R.id.editText2);

        Button sendButton = (Button) findViewById(R.id.TextView02);
        // Question and answer are checked in that order, so with both blank only the question
        // toast appears.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String question = questionField.getText().toString();
                String answer = answerField.getText().toString();

                if (question.equals("")) {
                    Toast.makeText(Activity_Security_Question_Change.this, getResources().getString(R.string.security_can_not_be_blank), Toast.LENGTH_SHORT).show();
                } else if (answer.equals("")) {
                    Toast.makeText(Activity_Security_Question_Change.this, getResources().getString(R.string.security_answer_can_not_be_blank), Toast.LENGTH_SHORT).show();
                }else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("question", question);
                    editor.putString("answer", answer);
                    editor.apply();

                    finish();
                }
            }
        });

        // Prefilling means an untouched save writes back the same values.
        questionField.setText(preferences.getString("question", ""));
        answerField.setText(preferences.getString("answer", ""));
    }


    /**
     * The up arrow closes the screen without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }
}
