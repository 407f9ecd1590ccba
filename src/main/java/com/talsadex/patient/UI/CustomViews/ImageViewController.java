/*
 * Shows one image at a time from an array of URLs with previous and next buttons, loading each
 * through an ImageLoader built with the session's authorization headers. currentIndex is the
 * shared position: a button click moves it by one and calls loadImage. loadImage fetches that URL
 * and then updateControlButtons hides whichever button would step past either end. Before loading,
 * getImageUrl strips any query string and prefixes https:, and the result passes through
 * Common.getRedirectQueryParamUrl.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.regex.Pattern;

public class ImageViewController extends RelativeLayout implements View.OnClickListener {


    private Button prevButton;
    private Button nextButton;
    private ImageView imageView;
    /**
     * Index into stillUrls, kept in range only by hiding the button that would step past either
     * end.
     */
    private int currentIndex=0;
    private String[] stillUrls;
    private ImageLoader imageLoader;
    private Context context;

    public ImageViewController(Context context) {
        super(context);
        this.context=context;
        inflateChildViews(context);
    }

    public ImageViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        inflateChildViews(context);
    }

    public ImageViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        inflateChildViews(context);
    }
    public ImageViewController(Context context, String[] imageUrls)
    {
        super(context);
        this.context=context;
        // Assigned before inflateChildViews, which loads the first image, so this order matters.
        this.stillUrls=imageUrls;
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = layoutInflater.inflate(R.layout.image_controller_layout, this);

        // Init the inflated child views
        imageView = (ImageView) layoutView.findViewById(R.id.image_controller_imageView);
        prevButton= (Button) layoutView.findViewById(R.id.image_controller_button_prev);
        prevButton.setOnClickListener(this);
        nextButton= (Button) layoutView.findViewById(R.id.image_controller_button_next);
        nextButton.setOnClickListener(this);

        // Built once per view; the headers are read from the shared UserSessionManager at
        // construction time.
        imageLoader = new ImageLoader(context, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
        // Only the constructor that takes URLs sets stillUrls before loading index 0; without URLs
        // no image is loaded and both buttons are hidden.
        loadImage(currentIndex);

    }

    private void updateControlButtons() {
        // With a single URL, or none, both buttons are hidden, since there is nowhere to move.
        if(stillUrls==null || stillUrls.length<=1)
        {
            prevButton.setVisibility(GONE);
            nextButton.setVisibility(GONE);
        }
        else
        {
            // Example with three URLs: index 0 shows only next, index 2 only previous, index 1
            // both.
            if(currentIndex==0)
            {
                prevButton.setVisibility(GONE);
                nextButton.setVisibility(VISIBLE);
            }
            else if(currentIndex==stillUrls.length-1)
            {
                prevButton.setVisibility(VISIBLE);
                nextButton.setVisibility(GONE);
            }
            else
            {
                prevButton.setVisibility(VISIBLE);
                nextButton.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener and are told apart by layout id.
        switch (view.getId())
        {
            case R.id.image_controller_button_prev:
                currentIndex--;
                loadImage(currentIndex);
                break;
            case R.id.image_controller_button_next:
                currentIndex++;
                loadImage(currentIndex);
                break;
            default:
                break;
        }
    }

    private void loadImage(int index) {
        // A null or empty array skips the load, but the buttons are still updated and then hidden.
        if(stillUrls!=null && stillUrls.length>0)
            imageLoader.loadImage(Common.getRedirectQueryParamUrl(getImageUrl(stillUrls[index])), 0, imageView, context);
        // Runs whether or not an image was requested, keeping button visibility in step with
        // currentIndex.
        updateControlButtons();
    }

    private String getImageUrl(String imageUrl)
    {
        if(imageUrl==null)
            imageUrl="";
        // Pattern.quote is needed because split takes a regular expression, in which ? is special.
        String[] separate = TextUtils.split(imageUrl, Pattern.quote("?"));
        String urlWithoutQuery;
        // Only the part before the first ? is kept: "a/b.jpg?x=1" gives "a/b.jpg".
        if(separate.length>1)
            urlWithoutQuery=separate[0];
        else
            urlWithoutQuery=imageUrl;
        // Only "https:" is prepended, with no slashes, so a null URL yields just "https:".
        return "https:"+urlWithoutQuery;
    }
}
