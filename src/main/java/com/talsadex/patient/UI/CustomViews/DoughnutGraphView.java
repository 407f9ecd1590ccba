/*
 * Inflates a layout holding a CircularGraphView and three text views, then fills them from
 * setupView. The graph's percentage is applied from a one-shot global layout listener, so
 * changePercentage runs after the graph has been laid out. The text views are filled at once. A
 * null value or maxValue leaves that label as the layout defined it, and the percentage label's
 * font is set on every setupView call.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Fonts;

public class DoughnutGraphView extends RelativeLayout {
    private TextView textName;
    private TextView textPercentage;
    private TextView textMaxValue;
    private CircularGraphView circularGraphView;
    /**
     * Kept for the font call in setupView.
     */
    private Context context;

    public DoughnutGraphView(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public DoughnutGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public DoughnutGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as root, inflate attaches the layout to this view and returns this view, so
        // the lookups below search its children.
        View layoutView = layoutInflater.inflate(R.layout.view_doughnut_graph, this);
        this.context = context;

        // Init the inflated child views
        circularGraphView = (CircularGraphView) layoutView.findViewById(R.id.activity_statistic_circular_graph_view);
        // Set right after inflation, before setupView can apply any percentage.
        circularGraphView.strokeWidth = 30;
        textName = (TextView) layoutView.findViewById(R.id.stats_title_textview);
        textPercentage = (TextView) layoutView.findViewById(R.id.stats_percentage_textview);
        textMaxValue = (TextView) layoutView.findViewById(R.id.stats_max_textview);
    }

    public void setupView(final int percentage, Integer value, Integer maxValue, String name) {
        ViewTreeObserver vto = circularGraphView.getViewTreeObserver();
        // Each call adds one listener that removes itself after its first layout pass, so the
        // percentage from each call is applied once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                circularGraphView.changePercentage(percentage);
                circularGraphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (value != null) {
            textPercentage.setText(String.valueOf(value));
        }

        if (maxValue != null) {
            textMaxValue.setText(String.valueOf(maxValue));
        }

        textName.setText(name);
        // Reapplied on every setupView call.
        Fonts.setFont(context,textPercentage, 1);

    }
}
