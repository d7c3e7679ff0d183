/*
 * Shows the terms screen in the saved theme, with a back button that closes it, and uses slide
 * animations for opening other screens and for closing this one.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class TosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated views pick it up. An empty or
        // unmatched saved value leaves the default theme in place.
        SharedPreferences settingsFile = getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        String themeString = settingsFile.getString("theme_btn", "");
        if (themeString.equals(ThemeEnum.dark.toString())) {
            this.setTheme(R.style.AppTheme_Dark);
        }
        else if (themeString.equals(ThemeEnum.light.toString())) {
            this.setTheme(R.style.AppTheme_Light);
        }

        setContentView(R.layout.activity_tos);


        ImageButton backToConverter = this.findViewById(R.id.tosBackBtnID);
        backToConverter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through finish, so the closing slide transition below also runs for this
                // button.
                _onClickBackToConverterBtn();
            }
        });

    }

    private void _onClickBackToConverterBtn() {
        this.finish();
    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition is overridden right after the start call, so each activity this screen
        // starts slides in from the right.
        overridePendingTransition(R.anim.from_right_in, R.anim.none);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this screen's exit uses the left-in and right-out slide.
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }


}
