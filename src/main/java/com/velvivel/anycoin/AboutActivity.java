/*
 * Builds the about screen. It applies the saved theme before inflating the layout and shows the
 * app version text. Its buttons go back, open a mail app, toggle a sources label and open the
 * terms screen. The overridden startActivity and finish add slide animations to every screen this
 * activity opens and to its own closing, so the back button, which calls finish, shares them.
 */
package com.velvivel.anycoin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    private TextView    _sourceLabel;
    private TextView    _appVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NOTE: SET THEME
        SharedPreferences pref = getSharedPreferences("AppSettings", MODE_PRIVATE);
        // The empty default matches neither theme name, so with no saved choice the activity keeps
        // the theme it already has.
        String theme = pref.getString("theme_btn", "");
        if (theme.equals(ThemeEnum.dark.toString())) {
            setTheme(R.style.AppTheme_Dark);
        } else if (theme.equals(ThemeEnum.light.toString())) {
            setTheme(R.style.AppTheme_Light);
        }

        // setTheme has to run before this call, because views take their styling when the layout
        // is inflated.
        setContentView(R.layout.activity_about);

        // NOTE: SET CLIP TO OUTLINE FOR LOGO IMAGE

        ImageView logo = findViewById(R.id.aboutLogoID);
        // Clips the image to the view's outline, which comes from the view's background in the
        // layout.
        logo.setClipToOutline(true);

        // NOTE: SET CLICK EVENT FOR BACK TO CONVERTER BTN

        ImageButton backToConverterBtn = findViewById(R.id.aboutBackToConverterBtnID);
        backToConverterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickBackToConverterBtn();
            }
        });

        // NOTE: SET CLICK EVENT FOR CONTACT ME BTN

        Button contactFeedbackBtn = findViewById(R.id.aboutContactMeBtnID);
        contactFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickContactMeBtn();
            }
        });

        // NOTE: SET CLICK EVENT FOR SOURCES BTN

        Button sourcesBtn = findViewById(R.id.aboutSourceBtnID);
        sourcesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickSourceBtn();
            }
        });

        // Kept as a field so that _onClickSourceBtn can show and hide it later.
        _sourceLabel = findViewById(R.id.aboutSource1ID);

        Button tosBtn = findViewById(R.id.tosBtnID);
        tosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClickTosBtn();
            }
        });

        _appVer = findViewById(R.id.aboutAppVerID);
        // The version text comes from the UserAgent singleton, not from this activity.
        _appVer.setText(UserAgent.getInstance().getAppVer());
    }

    private void _onClickSourceBtn() {

        // Only GONE turns into VISIBLE; any other state, INVISIBLE included, becomes GONE.
        if(_sourceLabel.getVisibility() == View.GONE) {
            _sourceLabel.setVisibility(View.VISIBLE);
        } else {
            _sourceLabel.setVisibility(View.GONE);
        }

    }

    private void _onClickContactMeBtn() {
        _sendMail();
    }

    private void _sendMail() {

        String to = getString(R.string.CONTACT_ME_EMAIL);

        // ACTION_SENDTO with mailto data offers only apps that handle that scheme; the address
        // comes from a string resource.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + to));
        // Without a mail app the screen stays as it is.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
        }

    }

    private void _onClickBackToConverterBtn() {
        finish();
    }

    /**
     * Every launch from here, including the mail intent, slides in from the right while this
     * screen stays unanimated.
     */
    @Override
    public void startActivity(Intent i) {
        super.startActivity(i);
        overridePendingTransition(R.anim.from_right_in, R.anim.none);
    }

    /**
     * Closing uses the reverse slide, so leaving mirrors the entry animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }

    private void _onClickTosBtn() {
        // Goes through the overridden startActivity, so the terms screen gets the same slide-in.
        Intent intent = new Intent(this, TosActivity.class);
        startActivity(intent);
    }
}
