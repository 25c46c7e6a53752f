/*
 * Shows the disclaimer page in a WebView under a titled toolbar. The page's https query carries
 * the app's configured locale and the device's default locale, each as a language code and a full
 * locale string. Load errors appear as a short toast, and the toolbar's up arrow finishes the
 * screen.
 */
package com.galvilio.strangers.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lovepiyuapps.livechat.R;

import java.util.Locale;

public class DisclaimerActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {

        return R.layout.disclaimer_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.disclaimer_toolbar_title);
        }

        // Clears translucent status so that the page is not drawn under the status bar.
        setTranslucentStatusBar(false);

        final WebView view = (WebView) findViewById(R.id.webView);
        view.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Toast.makeText(DisclaimerActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        // Pass the app and device languages to the page
        Locale appLocale = getResources().getConfiguration().locale;
        // The two locales can differ. For example, resources set to en_US on a device whose
        // default is de_DE send appLanguage=en and deviceLocale=de_DE.
        Locale deviceLocale = Locale.getDefault();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("service.example")
                .appendPath("static")
                .appendPath("html")
                .appendPath("disclaimer.php")
                .appendQueryParameter("appLanguage", appLocale.getLanguage())
                .appendQueryParameter("appLocale", appLocale.toString())
                .appendQueryParameter("deviceLanguage", deviceLocale.getLanguage())
                .appendQueryParameter("deviceLocale", deviceLocale.toString());

        view.loadUrl(builder.build().toString());
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up finishes the screen directly instead of going through onBackPressed.
            case android.R.id.home:

                // Perform back button behavior
                finish();
                break;
            default:

                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
