/*
 * Shows the launch layout, then immediately starts ConverterActivity.
 */
package com.velvivel.anycoin;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        _launchMainActivity();
    }

    private void _launchMainActivity() {
        Intent intent = new Intent(this, ConverterActivity.class);
        startActivity(intent);
        // Finishing here means Back from the converter does not return to this screen.
        finish();
    }
}
