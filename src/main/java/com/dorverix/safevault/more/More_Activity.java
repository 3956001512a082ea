package com.dorverix.safevault.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dorverix.safevault.R;

/**
 * The drawer's More screen: offers the developer's other apps in the store, by the same link as
 * the settings' More Apps row.
 */
public class More_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity);
    }

    public void More_Apps_from_us(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en"));
        startActivity(intent);
    }
}
