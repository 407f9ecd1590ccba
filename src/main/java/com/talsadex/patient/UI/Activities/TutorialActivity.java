/*
 * Builds a swipeable run of tip images from a fixed drawable array and keeps a PageIndicator in
 * step with the pager. That array is the single source for the pager's page count, the indicator's
 * dot count and each page's image. Adding or removing a tip therefore only means editing the
 * array. Pages are plain ImageViews that the adapter creates when the pager asks for them and
 * removes when the pager drops them.
 */
package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.PageIndicator;
import com.talsadex.patient.Utility.ZoomOutPageCustomTransformer;

/**
 * The tutorial, opened from settings: the tip images as swipeable pages, with a page indicator.
 */
public class TutorialActivity extends IHH_BaseActivity {

    private static final String screenTitle = "Tutorial View";

    /**
     * The order here is the swipe order: the page at position n shows PAGES[n].
     */
    private static final int[] PAGES = {R.drawable.tip1, R.drawable.tip2, R.drawable.tip3, R.drawable.tip4,
            R.drawable.tip5, R.drawable.tip6, R.drawable.tip7, R.drawable.tip9};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.tutorial_page_indicator);
        // The indicator spans the screen's width, so its centre is half of it.
        pageIndicator.initialize(PAGES.length, getResources().getDisplayMetrics().widthPixels / 2);

        ViewPager viewPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        viewPager.setPageTransformer(false, new ZoomOutPageCustomTransformer());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A fresh ImageView is made on each call. The pager keeps only nearby pages, so
                // destroyItem must remove what is added here, or views would pile up in the
                // container.
                ImageView page = new ImageView(TutorialActivity.this);
                page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                page.setImageResource(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the indicator follows the pager; nothing moves the pager from the
                // indicator.
                pageIndicator.setSelectedPosition(position);
            }
        });
        screenName = screenTitle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen, and the item is still passed on to the base handler.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
