/*
 * Shows the About screen in one of two modes, chosen by a boolean intent extra. In clinic mode, a
 * URL stored in preferences loads into a WebView, and an animated indicator runs until the page
 * finishes or fails. Offline or on failure, an alert appears that closes the activity. In the
 * other mode, a static portrait layout shows the app version, an email button and a rating bar
 * that opens the store listing. onCreate binds the views before any other step, because fonts,
 * version text and both modes read those fields.
 */
package com.talsadex.patient.UI.Activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talsadex.patient.Manager.PreferenceManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Fonts;

public class AboutActivity extends IHH_BaseActivity implements View.OnClickListener {

	/**
	 * Both protocol prefixes are final and not set at their declaration, so Java requires this
	 * constructor to assign them.
	 */
	public AboutActivity() {
		BASE_PROTOCOL_HTTP = "http://";
		BASE_PROTOCOL_HTTPS = "https://";
	}

    /**
     * Other activities put a boolean under this key to request clinic mode.
     */
    public static String CLINIC_INFO_INTENT_KEY = "clinicInfo";
    private static final String screenTitle = "About View";

    private ScrollView layoutFallback;
    private RelativeLayout layoutWebView;
	private WebView webView;
    private TextView paragraphTextView;
    private TextView contactUsTodayTextView;
    private TextView rateAppTextView;
    private TextView versionTextView;
    private TextView copyrightTextView;
    private TextView allRightsReservedTextView;
    private Button emailButton;
    private RatingBar ratingBar;
    /**
     * Defaults to false, so missing extras or a missing key lead to the fallback screen.
     */
    private boolean shouldShowClinicInfo;

	private ImageView loadingIndicatorImage;
	private AnimationDrawable loadingAnimation;

	private final String BASE_PROTOCOL_HTTP;
	private final String BASE_PROTOCOL_HTTPS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // use the data from intent
        Bundle bundle = this.getIntent().getExtras();
        // With no extras the bundle is null. getBoolean also defaults to false if the value under
        // the key is not a boolean.
        if (bundle != null) {
            if (bundle.containsKey(CLINIC_INFO_INTENT_KEY)) {
                this.shouldShowClinicInfo = bundle.getBoolean(CLINIC_INFO_INTENT_KEY, false);
            }
        }

		// Must run before setFonts, setVersion and the mode branch, since all of them use the
		// fields it assigns.
		setupViews();
		setFonts();
		setVersion();

        if (shouldShowClinicInfo) {
            actionBar.setTitle(R.string.label_clinic_info);
            // Connectivity is checked only once, here. The offline alert's OK button finishes the
            // activity, so the screen never opens without a page.
            if (Common.isNetworkAvailable(this)) {
                showWebView();
            } else {
                showAlert();
            }
        } else {
            showFallbackScreen();
        }

	    screenName = screenTitle;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// close this activity and return to previous activity (if there is any)
				this.finish();
				break;
		}
		// Even after finish(), the event is still passed to the superclass and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.about_button_email_id) {
			Intent intent =new Intent(Intent.ACTION_SENDTO);
			// The recipient is the button's visible text, so that label must be an email address
			// for the mail app to fill it in.
			intent.setData(Uri.parse("mailto:" + emailButton.getText().toString()));
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Pages visited inside the WebView are stepped back through first. In fallback mode
		// nothing was loaded, so canGoBack is false and back works as usual.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

    private void setFonts() {
        Fonts.setFont(this, this.paragraphTextView, 2);
        Fonts.setFont(this, this.contactUsTodayTextView, 1);
        Fonts.setFont(this, this.emailButton, 2);
        Fonts.setFont(this, this.rateAppTextView, 2);
        Fonts.setFont(this, this.versionTextView, 1);
        Fonts.setFont(this, this.copyrightTextView, 1);
        Fonts.setFont(this, this.allRightsReservedTextView, 1);
    }

    private void setupViews() {
        this.paragraphTextView = (TextView)this.findViewById(R.id.about_text_paragraph);
        this.contactUsTodayTextView = (TextView)this.findViewById(R.id.about_text_contact_us);
        this.rateAppTextView = (TextView)this.findViewById(R.id.about_text_rate_app);
        this.versionTextView = (TextView)this.findViewById(R.id.about_text_version);
        this.copyrightTextView = (TextView)this.findViewById(R.id.about_text_copyright);
        this.allRightsReservedTextView = (TextView)this.findViewById(R.id.about_text_all_rights_reserved);

        this.emailButton = (Button)this.findViewById(R.id.about_button_email_id);
        this.emailButton.setOnClickListener(this);

        this.ratingBar = (RatingBar)this.findViewById(R.id.about_rating_bar);
        // Any rating change opens the store, even one not from the user, since fromUser is
        // ignored. The rating value itself is never read.
        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                openPlayStore();
            }
        });

		this.webView = (WebView)this.findViewById(R.id.about_webview);
		this.loadingIndicatorImage = (ImageView)this.findViewById(R.id.about_webview_loading_indicator);
        this.layoutWebView = (RelativeLayout)this.findViewById(R.id.about_layout_webview);
        this.layoutFallback = (ScrollView)this.findViewById(R.id.about_layout_fallback);


	}

    private void showWebView() {
        this.hideView(layoutFallback);
        this.showView(layoutWebView);
		String url = checkForBaseProtocol(PreferenceManager.getSharedInstance().getValueForKey("aboutUrl"));
		loadUrl(url);
    }

    private void showFallbackScreen() {
        this.hideView(this.layoutWebView);
        this.showView(this.layoutFallback);

		// Only the fallback mode locks the orientation; the web view mode leaves rotation free.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setVersion() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // Produces the version label, versionName, then the build label and versionCode in
            // parentheses. If the package lookup fails, only the version label is shown.
            this.versionTextView.setText(this.getResources().getString(R.string.about_text_rate_version) + " " + info.versionName + " (" + this.getResources().getString(R.string.about_text_build) + " " + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            this.versionTextView.setText(this.getResources().getString(R.string.about_text_rate_version));
        }
    }

    /**
     * The market scheme opens the store app. If no activity handles it, ActivityNotFoundException
     * triggers the web listing instead, and that second call is not guarded.
     */
    private void openPlayStore() {
        final String appPackageName = this.getPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

	private String checkForBaseProtocol(String url) {
		if (!url.contains(BASE_PROTOCOL_HTTP) && !url.contains(BASE_PROTOCOL_HTTPS)) {
			url = BASE_PROTOCOL_HTTP + url;
		}
		return url;
	}

	private void loadUrl(String url) {
		// Shown before the load starts. Either onPageFinished or onReceivedError hides it again.
		showProgressBar();

		// enable Javascript
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// enable zoom
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);

		// set webclient
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressBar();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dismissProgressBar();
				// Blanking the page keeps the WebView's error page from showing behind the alert.
				webView.loadUrl("about:blank");

				showAlert();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load links itself, so navigation stays in the
				// activity and builds the history used by onBackPressed.
				return false;
			}

		});

		//  load url
		this.webView.loadUrl(url);
	}

	private void showAlert() {
		// The title is empty, and OK finishes the activity, so both the offline path and a failed
		// load end the screen.
		Common.createAlertDialog(this, "", getString(R.string.alert_message_webview), null, null, null, null, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
		}
		).show();
	}

	private void showProgressBar() {
		this.loadingIndicatorImage.setVisibility(View.VISIBLE);
		// The image's background must be an AnimationDrawable or this cast throws. It is kept in a
		// field so dismissProgressBar can stop it.
		this.loadingAnimation = (AnimationDrawable)this.loadingIndicatorImage.getBackground();
		this.loadingAnimation.start();
	}

	private void dismissProgressBar() {
		// The null check covers a dismissal before showProgressBar ever ran.
		if (this.loadingAnimation != null && this.loadingAnimation.isRunning()) {
			this.loadingAnimation.stop();
		}
		// INVISIBLE keeps the indicator's layout space, unlike hideView, which uses GONE.
		this.loadingIndicatorImage.setVisibility(View.INVISIBLE);
	}

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view) {
        // GONE also frees the view's layout space, so the visible layout fills the screen.
        view.setVisibility(View.GONE);
    }
}
