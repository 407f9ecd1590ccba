/*
 * Shows a resource web page in a WebView with an animated loading indicator. onCreate reads the
 * URL and material from the extras and sets the title. loadUrl then starts the indicator, enables
 * JavaScript and zoom, installs a WebViewClient, and loads the URL after checkForBaseProtocol has
 * added a protocol when one is missing. The client sends URLs ending in ".pdf" to an external
 * ACTION_VIEW activity, hides the indicator when a page finishes or fails, and shows about:blank
 * on error. Back walks the WebView history before leaving the screen, and the share item sends the
 * material's name, title and URL as plain text.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talsadex.patient.Model.IHHAPI_ResourceMaterial;
import com.talsadex.patient.R;

public class ResourceWebViewActivity extends IHH_BaseActivity {

    private AnimationDrawable loadingAnimation;
    private ImageView loadingIndicatorImage;
    private IHHAPI_ResourceMaterial resourceMaterial;
    private String resourceUrl;
    private WebView webView;

    /**
     * These two prefixes are what checkForBaseProtocol looks for in the URL.
     */
    private final String BASE_PROTOCOL_HTTP = "http://";
    private final String BASE_PROTOCOL_HTTPS = "https://";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_webview);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // If the bundle is missing or empty, resourceUrl stays null.
        if(getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()){
            resourceUrl = getIntent().getStringExtra("resource_url");
            resourceMaterial = (IHHAPI_ResourceMaterial) getIntent().getSerializableExtra("resource_material");

            actionBar.setTitle(resourceMaterial.getName());
        }

        webView = (WebView) findViewById(R.id.resource_webview);
        loadingIndicatorImage = (ImageView) findViewById(R.id.resource_webview_loading_indicator);
        // resourceUrl must be non-null here, because checkForBaseProtocol calls contains on it.
        loadUrl(checkForBaseProtocol(resourceUrl));

    }

    private String checkForBaseProtocol(String urlString){

        if(!urlString.contains(BASE_PROTOCOL_HTTP)
                && !urlString.contains(BASE_PROTOCOL_HTTPS)){
            urlString = BASE_PROTOCOL_HTTP + urlString;
        }

        return urlString;
    }

    private void loadUrl(String urlString) {

        // The indicator starts before the request and is hidden again by onPageFinished or
        // onReceivedError.
        showProgressBar();

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setSupportZoom(true);

        // The client is installed before webView.loadUrl so that the very first load already
        // reports to these callbacks.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true cancels the in-WebView navigation and lets another app open the
                // PDF. Returning false lets the WebView load every other link itself.
                if (url.endsWith(".pdf")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;

                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                dismissProgressBar();

                // This catches a PDF URL that never passed through shouldOverrideUrlLoading, such
                // as the URL handed directly to webView.loadUrl, which does not invoke that
                // callback.
                if (url.endsWith(".pdf")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                dismissProgressBar();
                // The failed page is replaced with a blank one after the indicator is hidden.
                webView.loadUrl("about:blank");
            }
        });

        webView.loadUrl(urlString);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages visited inside the WebView, and leaves the activity
        // only when there is no history left.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.resource_webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            // Share returns true so the superclass never sees the item. Home, by contrast, calls
            // finish and then falls through to super.
            case R.id.menu_resource_webview_share:
                shareClicked();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * resourceMaterial must be non-null here. The subject is the material's name, and the body is
     * its title, a blank line, and resourceUrl as received, without the protocol
     * checkForBaseProtocol may add.
     */
    private void shareClicked() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, resourceMaterial.getName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, resourceMaterial.getTitle()
                + "\n\n" + resourceUrl);
        startActivity(Intent.createChooser(sendIntent, this.getResources().getString(R.string.share_via)));

    }

    private void showProgressBar(){

        loadingIndicatorImage.setVisibility(View.VISIBLE);
        // The indicator's background must be an AnimationDrawable, or this cast fails. The
        // reference is kept in a field so that dismissProgressBar can stop it.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingAnimation.start();

    }

    private void dismissProgressBar(){

        // The null check covers a dismiss that arrives before any show, and stop is only called on
        // a running animation.
        if(loadingAnimation != null && loadingAnimation.isRunning()){
            loadingAnimation.stop();
        }

        // INVISIBLE keeps the indicator's layout space, so the page does not shift.
        loadingIndicatorImage.setVisibility(View.INVISIBLE);
    }
}
