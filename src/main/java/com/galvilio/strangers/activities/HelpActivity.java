/*
 * Shows the support page in a WebView the way the disclaimer screen does, passing the app and
 * device locales as query parameters and toasting load errors. sendSupportEmail asks the user for
 * confirmation and, on yes, opens an email app chooser addressed to the support mailbox with a
 * subject taken from resources. If no app can handle the email, a long toast says so instead.
 */
package com.galvilio.strangers.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lovepiyuapps.livechat.R;

import java.util.Locale;

public class HelpActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {

        return R.layout.help_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The action bar exists only when the layout supplied a toolbar, hence the null check.
        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle(R.string.help_toolbar_title);
        }

        setTranslucentStatusBar(false);

        final WebView view = (WebView) findViewById(R.id.webView);
        view.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Toast.makeText(HelpActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        // Pass the app and device languages to the page
        Locale appLocale = getResources().getConfiguration().locale;
        // The app locale comes from the resources' configuration and the device locale from the
        // JVM default, so each query parameter pair can differ.
        Locale deviceLocale = Locale.getDefault();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("service.example")
                .appendPath("static")
                .appendPath("html")
                .appendPath("support.php")
                .appendQueryParameter("appLanguage", appLocale.getLanguage())
                .appendQueryParameter("appLocale", appLocale.toString())
                .appendQueryParameter("deviceLanguage", deviceLocale.getLanguage())
                .appendQueryParameter("deviceLocale", deviceLocale.toString());

        view.loadUrl(builder.build().toString());
    }

    /**
     * The View parameter lets a layout's onClick attribute call this method; the parameter itself
     * is unused.
     */
    public void sendSupportEmail(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
        builder.setMessage(R.string.help_confirmation)
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                launchEmailClient();
                            }
                        })
                .setNegativeButton(R.string.no, null);

        builder.show();
    }

    private void launchEmailClient() {

        // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle mailto links, and
        // the same address is also put in EXTRA_EMAIL.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@service.example", null));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@service.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

        try {

            // startActivity throws ActivityNotFoundException when no app can take the intent, and
            // the catch turns that into a toast.
            startActivity(Intent.createChooser(i, getResources().getText(R.string.email_title)));
        } catch (ActivityNotFoundException ex) {

            Toast.makeText(this, R.string.email_no_clients, Toast.LENGTH_LONG).show();
        }
    }

}
