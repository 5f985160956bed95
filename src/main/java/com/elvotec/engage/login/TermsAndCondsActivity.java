/*
 * Shows the terms and conditions page in a WebView. A progress bar is hidden once the page
 * finishes loading. On a load error, the web view is hidden, a no-internet toast is shown, and the
 * screen closes through onBackPressed. The action bar title and overlay style come from base class
 * hooks.
 */
package com.elvotec.engage.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elvotec.engage.EngageActionBarActivity;
import com.elvotec.engage.R;

public class TermsAndCondsActivity extends EngageActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        final WebView webView = (WebView) findViewById(R.id.webview);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.ProgressBar);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);
                Toast.makeText(TermsAndCondsActivity.this.getApplicationContext(),R.string.error_terms_no_internet, Toast.LENGTH_LONG).show();
                // Closing through onBackPressed sends the error case through the same path as the
                // user pressing Back, including the RESULT_CANCELED result.
                TermsAndCondsActivity.this.onBackPressed();
            }
        });

        webView.loadUrl("http://terms.example/terms?hide_header=true");
    }


    @Override
    public void onBackPressed() {
        // Every exit through Back reports RESULT_CANCELED to a caller that started this screen for
        // a result.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected boolean hasOverlayActionBar() { return true; }

    @Override
    protected String getActionBarTitle() { return getString(R.string.title_terms_conditions); }
}
