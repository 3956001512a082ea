/*
 * Collects the first security question and answer and stores them in "pref". It is reached from
 * Confirm_Pattern_Activity when no question exists. After saving, it continues to email setup if
 * SETTINGS has no email_address, otherwise to LoginActivityNew. Both branches finish this screen.
 */
package com.dorverix.safevault.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorverix.safevault.LoginActivityNew;
import com.dorverix.safevault.R;
import com.dorverix.safevault.utils.VaultFileUtils;

public class Activity_Security_Question_Setup extends android.support.v7.app.AppCompatActivity {
	
	EditText questionField, answerField;
	SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_question_activity);
		
		setTitle(getResources().getString(R.string.security_question_setup));
		preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
		
		questionField = (EditText) findViewById(R.id.editText1);
		answerField = (EditText) findViewById(R.id.editText2);
		
		Button saveQuestion = (Button) findViewById(R.id.TextView02);
		saveQuestion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String question = questionField.getText().toString();
				String answer = answerField.getText().toString();

				// Each blank field gets its own toast, checked question first, and nothing is
				// saved.
				if (question.equals("")) {
					VaultFileUtils.showToast(getResources().getString(R.string.security_can_not_be_blank), Activity_Security_Question_Setup.this);
				} else if (answer.equals("")) {
					VaultFileUtils.showToast(getResources().getString(R.string.security_answer_can_not_be_blank), Activity_Security_Question_Setup.this);
				} else {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("question", question);
					editor.putString("answer", answer);
					editor.apply();
					// The email address is read only after the answer is saved, so the next screen
					// always follows a stored question.
					SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
					String emailText = prefs.getString("email_address", "");
					if (emailText.equals("")) {
						Intent intent = new Intent(Activity_Security_Question_Setup.this, Settings_Email_Address_Setup_Activity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(Activity_Security_Question_Setup.this, LoginActivityNew.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});
	}
}
