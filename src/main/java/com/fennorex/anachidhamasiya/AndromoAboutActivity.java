package com.fennorex.anachidhamasiya;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Screen to display app's credits and version information.
 *
 */
public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // Configure Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only a toolbar present in the layout becomes the support action bar; otherwise
        // getSupportActionBar falls back to what the theme provides, which may be null.
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title format string receives the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        
        // Display app version
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (null != appVersion) {
            // The result goes through Html.fromHtml, so the format resource may carry markup;
            // VersionUtils supplies the version name.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
        }
        
        // Display app developer
        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (null != appDeveloper) {
            // The bold tags only render as bold because the formatted string is parsed as HTML;
            // the view is also set visible explicitly.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Example Studio" + "</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        
        // Display app build version
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (null != buildVersion) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.5/403"));
        }
        
        // Display app copyright
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (null != copyright) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }
        
        // From here on each view gets a fixed visibility: the analytics notice, about block, logo,
        // banner and custom text are hidden and only the separator is shown.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (null != analyticsNotice) {
            analyticsNotice.setVisibility(View.GONE);
        }
        
        View separator = findViewById(R.id.about_separator);
        if (null != separator) {
            separator.setVisibility(View.VISIBLE);
        }
        
        View aboutAndromo = findViewById(R.id.about_andromo);
        if (null != aboutAndromo) {
            aboutAndromo.setVisibility(View.GONE);
        }
        
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (null != andromoLogo) {
            andromoLogo.setVisibility(View.GONE);
        }
        
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (null != andromoBanner) {
            andromoBanner.setVisibility(View.GONE);
        }
        
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (null != customText) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled above arrives as android.R.id.home and closes the screen; the call
        // still falls through to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onStart and onStop only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
