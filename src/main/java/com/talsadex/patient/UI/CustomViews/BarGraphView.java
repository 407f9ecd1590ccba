/*
 * Draws a bar graph out of child views rather than canvas strokes. The outer layout holds a plot
 * container inset by fixed pixel margins, and the x and y axis labels sit beside it. The plot
 * container holds the footer axis line, horizontal grid lines and one gradient-filled bar per data
 * point. onMeasure records the usable plot size. drawGraph rebuilds lines, labels and bars from
 * the current data, or shows a spinner when there are no data points; it runs from onDraw once
 * after each request or directly from updateGraph. The setters only store values, so callers set
 * data and labels first and then call updateGraph.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Fonts;

import java.util.ArrayList;

public class BarGraphView extends RelativeLayout {
    private Context context;
    private static final String DEBUG_TAG = "BarGraphView";
    /**
     * These margins and sizes are raw pixels, because they are written straight into layout params
     * and views.
     */
    private static final int GRAPH_TOP_MARGIN = 30;
    private static final int GRAPH_LEFT_MARGIN = 100;
    private static final int GRAPH_RIGHT_MARGIN = 50;
    private static final int GRAPH_BOTTOM_MARGIN = 50;
    private static final int GRAPH_AXIS_X_MARKER_LABEL_WIDTH = 150;
    private static final int GRAPH_AXIS_MARKER_LABEL_HEIGHT = 50;
    private static final int GRAPH_AXIS_MARKER_LABEL_MARGIN = 0;
    private static final int GRAPH_AXIS_Y_MARKER_LABEL_WIDTH = 120;
    /**
     * These are color resource ids, not colors; setDefaults resolves them to color values through
     * the resources.
     */
    private static final int GRAPH_LABEL_DEFAULT_COLOR = R.color.text_dark_color;
    private static final int GRAPH_FOOTER_COLOR = R.color.stats_graph_footer_bg_color;
    private static final int GRAPH_FOOTER_HEIGHT = 2;
    private static final int GRAPH_MEDIAN_DEFAULT_COLOR = R.color.stats_default_median_color;
    private static final int GRAPH_GRID_LINE_WIDTH = 1;
    private static final int GRAPH_BAR_DEFAULT_MAX = 10;
    private static final int GRAPH_BAR_DEFAULT_COLOR_START = R.color.stats_graph_pain_bar_dark;
    private static final int GRAPH_BAR_DEFAULT_COLOR_END = R.color.stats_graph_pain_bar_light;

    /**
     * Each value becomes one bar whose height is its share of dataPointMax times the plot height.
     */
    private ArrayList<Integer> dataPoints;
    /**
     * Set by setDefaults and updateGraph and cleared at the end of drawGraph, so onDraw rebuilds
     * the children only once per request.
     */
    private boolean needsRedraw;
    private Integer dataPointMax;
    private ArrayList<View> barViews;
    private ArrayList<TextView> xLabelViews;
    private ArrayList<TextView> yLabelViews;
    /**
     * Inner container for the footer axis, grid lines and bars; axis labels are added to the outer
     * layout instead, so their margins count from its edges.
     */
    private RelativeLayout graphPlotView;
    private String[] xLabels;
    private String[] yLabels;
    private View footerAxisView;
    private ArrayList<View> gridLinesVertical;
    private ArrayList<View> gridLinesHorizontal;
    private int xLabelColor;
    private int xLabelFont;
    private int yLabelColor;
    private int medianColor;
    private boolean horizontalLines;
    private boolean verticalLines;
    private int barColorStart;
    private int barColorEnd;
    private int barSpacing;
    private int barWidth;
    /**
     * Plot size in pixels after the margins are subtracted; set in onMeasure and read by
     * drawGraph, calculateBarDimensions and plotBars.
     */
    private int graphWidth;
    private int graphHeight;
    private Animation barAnimation;
    private ProgressBar loadingIndicator;

    public BarGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initBarGraph();
    }

    public BarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initBarGraph();
    }

    public BarGraphView(Context context) {
        super(context);
        this.context = context;
        initBarGraph();
    }

    private void resetBarGraph() {
        this.removeAllViews();
    }

    /**
     * Builds the plot container and footer axis once per instance and then loads the defaults;
     * each constructor calls it after the super constructor.
     */
    private void initBarGraph() {
        Log.d(DEBUG_TAG, "Graph initializing with Width:"+getMeasuredWidth()+", Height:"+getMeasuredHeight());
        //create base view containers
        this.footerAxisView = new View(this.context);
        this.graphPlotView = new RelativeLayout(this.context);
        // The plot fills the parent apart from 100 px on the left for y labels, 50 px on the right
        // and 50 px at the bottom for x labels; it has no top margin.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = GRAPH_LEFT_MARGIN;
        params.rightMargin = GRAPH_RIGHT_MARGIN;
        params.bottomMargin = GRAPH_BOTTOM_MARGIN;
        this.graphPlotView.setLayoutParams(params);
        this.graphPlotView.setBackgroundColor(context.getResources().getColor(R.color.transparent_color));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, GRAPH_FOOTER_HEIGHT);
        // Any non-zero value switches on a parent-alignment rule, so 1 pins the 2 px footer line
        // to the plot's bottom edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        this.footerAxisView.setLayoutParams(params);
        this.footerAxisView.setBackgroundColor(context.getResources().getColor(GRAPH_FOOTER_COLOR));

        this.graphPlotView.addView(footerAxisView);
        this.addView(graphPlotView);

        this.barAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_up_stats_bars);

        // Runs last so the data lists and label arrays exist before any draw, and so needsRedraw
        // starts true and the first onDraw builds the graph.
        this.setDefaults();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 1080 x 600 spec gives a plot of 1080 - 100 - 50 = 930 wide and 600 - 50 - 30 = 520
        // high.
        this.graphWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.graphWidth = this.graphWidth - GRAPH_LEFT_MARGIN - GRAPH_RIGHT_MARGIN;
        this.graphHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.graphHeight = this.graphHeight - GRAPH_BOTTOM_MARGIN - GRAPH_TOP_MARGIN;
        Log.d(DEBUG_TAG, "Graph measured with Width:"+this.graphWidth+", Height:"+this.graphHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(DEBUG_TAG, "onDraw with Width:"+this.graphWidth+", Height:"+this.graphHeight);
        //draw graph
        if(this.needsRedraw) {
            this.drawGraph();
        }
    }

    /**
     * Empty lists and arrays keep drawGraph's loops and size checks working before any setter is
     * called; with no data points the first draw shows the spinner.
     */
    private void setDefaults() {
        this.needsRedraw = true;
        this.dataPointMax = GRAPH_BAR_DEFAULT_MAX;
        this.barColorStart = context.getResources().getColor(GRAPH_BAR_DEFAULT_COLOR_START);
        this.barColorEnd = context.getResources().getColor(GRAPH_BAR_DEFAULT_COLOR_END);
        this.xLabelColor = context.getResources().getColor(R.color.text_white_color);
        this.xLabelFont = 3;
        this.yLabelColor = context.getResources().getColor(GRAPH_LABEL_DEFAULT_COLOR);
        this.medianColor = context.getResources().getColor(GRAPH_MEDIAN_DEFAULT_COLOR);
        this.horizontalLines = true;
        this.dataPoints = new ArrayList<Integer>();
        this.barViews = new ArrayList<View>();
        this.xLabelViews = new ArrayList<TextView>();
        this.yLabelViews = new ArrayList<TextView>();
        this.gridLinesVertical = new ArrayList<View>();
        this.gridLinesHorizontal = new ArrayList<View>();
        this.xLabels = new String[0];
        this.yLabels = new String[0];
    }

    /**
     * Works in four passes: horizontal grid lines, x labels, y labels, then bars or the spinner.
     * Each pass first removes the views it added before, using the lists kept in the fields.
     */
    private void drawGraph() {
        //plot horizontal grid lines
        int gridLineOffset;
        View hGridLine;
        LayoutParams gridLineParams;
        int currHLineOffset = 0;

        //remove all existing lines
        for(int i = 0; i < this.gridLinesHorizontal.size(); i++) {
            this.graphPlotView.removeView(this.gridLinesHorizontal.get(i));
        }

        if(this.horizontalLines) {
            // The gap is counted as at least one, so a single y label (no gap) or none divides by 1.
            gridLineOffset = this.graphHeight / Math.max(this.yLabels.length - 1, 1);
            for(int i = 0; i < this.yLabels.length; i++) {
                Log.d(DEBUG_TAG, "grid line at :"+i+" at offset:"+currHLineOffset);
                // Index 0 sits at offset 0, where the footer axis already runs, so no line is
                // drawn there. With 3 labels and a 520 px plot the step is 260, so lines go at 260
                // and 520.
                if(i != 0) {
                    hGridLine = new View(this.context);
                    gridLineParams = new LayoutParams(this.graphWidth, GRAPH_GRID_LINE_WIDTH);
                    gridLineParams.bottomMargin = currHLineOffset;
                    gridLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    hGridLine.setLayoutParams(gridLineParams);
                    // Only the lines at index 1 and 2 get a background color, the median color and
                    // the bar end color; any further line has no background set.
                    if(i == 1) {
                        hGridLine.setBackgroundColor(this.medianColor);
                    }else if(i == 2) {
                        hGridLine.setBackgroundColor(this.barColorEnd);
                    }
                    //add line to container
                    this.graphPlotView.addView(hGridLine);
                    this.gridLinesHorizontal.add(hGridLine);
                    Log.d(DEBUG_TAG, "horizontal grid line added at offset:"+currHLineOffset);
                }
                //increment offset for next line
                currHLineOffset += gridLineOffset;
            }
        }

        //add X labels
        TextView xLabel;
        // Centre of the first x label, measured from the outer layout's left edge.
        int currXLabelOffset = 135;
        LayoutParams xLabelParams;
        String label;

        //remove all existing xLabels
        for(int i = 0; i < this.xLabelViews.size(); i++) {
            removeView(this.xLabelViews.get(i));
            Log.d(DEBUG_TAG, "xLabel removed");
        }

        if(this.xLabels != null && this.xLabels.length > 0) {
            //calculate gaps
            gridLineOffset = this.graphWidth / Math.max(this.xLabels.length - 1, 1);
            Log.d(DEBUG_TAG, "xLabel spacing"+gridLineOffset);
            this.xLabelViews = new ArrayList<TextView>();
            for(int i = 0; i < this.xLabels.length; i++) {
                // The last centre moves 75 px left, so in the 4-label example it becomes 990 and
                // its left margin 915.
                if(i == this. xLabels.length - 1) {
                    //adjust to fit last
                    currXLabelOffset = currXLabelOffset - (GRAPH_AXIS_X_MARKER_LABEL_WIDTH/2);
                }
                label = this.xLabels[i];
                xLabel = new TextView(this.context);
                xLabel.setText(label);
                xLabel.setTextColor(this.xLabelColor);
                xLabelParams = new LayoutParams(GRAPH_AXIS_X_MARKER_LABEL_WIDTH, GRAPH_AXIS_MARKER_LABEL_HEIGHT);
                // Subtracting half the 150 px label width centres the label on the current offset.
                xLabelParams.leftMargin = currXLabelOffset - (GRAPH_AXIS_X_MARKER_LABEL_WIDTH/2);
                xLabelParams.bottomMargin = GRAPH_AXIS_MARKER_LABEL_MARGIN;
                xLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                xLabel.setLayoutParams(xLabelParams);
                xLabel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                xLabel.setBackgroundColor(this.context.getResources().getColor(R.color.transparent_color));
                xLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                Fonts.setFont(context, xLabel, this.xLabelFont);
                //add label to container
                this.addView(xLabel);
                this.xLabelViews.add(xLabel);

                Log.d(DEBUG_TAG, "xLabel:"+label+" added at offset:"+(currXLabelOffset - (GRAPH_AXIS_X_MARKER_LABEL_WIDTH/2.0))+" width:"+xLabel.getMeasuredWidth()+" height:"+xLabel.getMeasuredHeight());

                currXLabelOffset = currXLabelOffset + gridLineOffset;
            }
        }

        //add Y labels
        TextView yLabel;
        // Starts at 50, the plot's bottom margin in the outer layout, so the first label lines up
        // with the footer axis.
        int currYLabelOffset = GRAPH_BOTTOM_MARGIN;
        LayoutParams yLabelParams;
        //remove all existing yLabels
        for(int i = 0; i < this.yLabelViews.size(); i++) {
            removeView(this.yLabelViews.get(i));
            Log.d(DEBUG_TAG, "yLabel removed");
        }

        // Uses the same step as the grid lines, so label i sits at the height of line i.
        if(this.yLabels != null && this.yLabels.length > 0) {
            //calculate gaps
            gridLineOffset = this.graphHeight / Math.max(this.yLabels.length - 1, 1);
            Log.d(DEBUG_TAG, "yLabel spacing"+gridLineOffset);
            this.yLabelViews = new ArrayList<TextView>();
            for(int i = 0; i < this.yLabels.length; i++) {
                label = this.yLabels[i];
                yLabel = new TextView(this.context);
                yLabel.setText(label);
                // Same color rule as the grid lines, so each label at index 1 or 2 matches its
                // line.
                if(i == 1) {
                    yLabel.setTextColor(this.medianColor);
                }else if(i == 2) {
                    yLabel.setTextColor(this.barColorEnd);
                }
                int y_padding = 30;
                yLabel.setPadding(0, 0, y_padding, 0);

                yLabelParams = new LayoutParams(GRAPH_AXIS_Y_MARKER_LABEL_WIDTH, GRAPH_AXIS_MARKER_LABEL_HEIGHT);
                // Subtracting half the 50 px label height centres the label on its line; for the
                // first label that is 50 - 25 = 25.
                yLabelParams.bottomMargin = currYLabelOffset - (GRAPH_AXIS_MARKER_LABEL_HEIGHT/2);
                yLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                yLabel.setLayoutParams(yLabelParams);
                yLabel.setGravity(Gravity.RIGHT);
                yLabel.setBackgroundColor(this.context.getResources().getColor(R.color.transparent_color));
                yLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                Fonts.setFont(context, yLabel, Typeface.NORMAL);
                //add label to container
                this.addView(yLabel);
                this.yLabelViews.add(yLabel);

                Log.d(DEBUG_TAG, "yLabel:"+label+" added at offset:"+(currYLabelOffset));
                currYLabelOffset = currYLabelOffset + gridLineOffset;
            }
        }

        //plot bars for data points
        if(this.dataPoints != null && this.dataPoints.size() > 0) {
            //calculate dimensions
            this.calculateBarDimensions();
            //plot
            this.plotBars();
            //hide progress
            this.hideLoadingIndicator();
        }else{
            //show progress
            this.showLoadingIndicator();
        }

        // The loading indicator is shown whenever there are no data points. A new spinner is
        // created each time, in place of the one shown before.
        this.needsRedraw = false;
    }

    /**
     * setter for data point array list
     * @param points array list of integers with data points
     */
    public void setDataPoints(ArrayList<Integer> points) {
        // None of these setters triggers a redraw; call updateGraph afterwards to rebuild the
        // graph.
        this.dataPoints = points;
    }

    /**
     * setter for data point max value
     * @param max max value for data plot
     */
    public void setDataPointMax(Integer max) {
        // Bar heights are val / max of the plot height, so a value above max gives a bar taller
        // than the plot.
        this.dataPointMax = max;
    }

    /**
     * setter for x axis labels
     * @param labels x axis labels
     */
    public void setxLabels(String[] labels) {
        this.xLabels = labels;
    }

    /**
     * setter for y axis labels
     * @param labels y axis labels
     */
    public void setyLabels(String[] labels) {
        this.yLabels = labels;
    }

    /**
     * setter for horizontal line flag
     */
    public void setHorizontalLines(boolean val) {
        // Read only when drawGraph runs; false skips adding new grid lines.
        this.horizontalLines = val;
    }

    /**
     * setter for vertical grid line flag
     * @param val boolean for vertical lines on graph
     */
    public void setVerticalLines(boolean val) {
        this.verticalLines = val;
    }

    /**
     * setter for median line color
     * @param color Integer color value from resources
     */
    public void setMedianColor(int color) {
        this.medianColor = color;
    }

    /**
     * setter for bar color start
     * @param color Integer color start value from resources
     */
    public  void setBarColorStart(int color) {
        this.barColorStart = color;
    }

    /**
     * setter for bar color end
     * @param color Integer color end value from resources
     */
    public  void setBarColorEnd(int color) {
        this.barColorEnd = color;
    }

    /**
     * setter for x axis label colors
     * @param color x axis label color
     */
    public void setxLabelColor(int color) {
        this.xLabelColor = color;
    }

    /**
     * setter for y axis label colors
     * @param color y axis label color
     */
    public void setyLabelColor(int color) {
        this.yLabelColor = color;
    }

    /**
     * update graph in case of data changes
     */
    public void updateGraph() {
        // Forces a rebuild at once instead of waiting for onDraw, then replays the slide animation
        // on the plot container, so bars, grid lines and footer move together.
        Log.d(DEBUG_TAG, "Updating graph");
        this.needsRedraw = true;
        this.drawGraph();
        this.graphPlotView.startAnimation(this.barAnimation);
    }

    /**
     * Splits the plot width into 60 percent for bars and 40 percent for gaps, with one more gap
     * than there are bars.
     */
    private void calculateBarDimensions() {
        int totalSpacing;
        int availBarSpace;

        // For a 930 px plot and 7 points: bars share 558 px, so each is 79 px wide; gaps share 372
        // px over 8 gaps, so each is 46 px. Integer division drops the remainders.
        availBarSpace = (60 * this.graphWidth) / 100;
        totalSpacing = (40 * this.graphWidth) / 100;
        if(this.dataPoints.size() > 0) {
            this.barWidth = availBarSpace / this.dataPoints.size();
            this.barSpacing = totalSpacing / (this.dataPoints.size() + 1);
        }
    }

    private void clipCircularTop(View view) {
        int innerRadius = view.getWidth() / 2;
        Path path = new Path();
        path.moveTo(view.getHeight(), 0);
        path.lineTo(innerRadius, 0);
        path.arcTo(new RectF(0, 0, innerRadius * 2, innerRadius * 2), 180, 180, true);
        path.lineTo(view.getWidth(), view.getHeight());
        path.close();
    }

    /**
     * Lays bars left to right as gap, bar, gap, bar, and so on, each pinned to the plot's bottom
     * with its height scaled from its value.
     */
    private void plotBars() {
        int currentBarOffset = 0;
        double barValue;
        //remove old bars
        for(View v: this.barViews) {
            this.graphPlotView.removeView(v);
        }

        this.barViews = new ArrayList<View>();
        for(Integer val: this.dataPoints) {
            //create new bar
            currentBarOffset = currentBarOffset + this.barSpacing;
            // With max 10 and a 520 px plot, a value of 5 gives a 260 px bar.
            barValue = (val.doubleValue() / this.dataPointMax.doubleValue()) * (double)this.graphHeight;
            // The draw callback needs a final copy of the height; barWidth, by contrast, is read
            // from the field each time the shape draws.
            final double barVal = barValue;

            // The bar is added before its params are read, so getLayoutParams returns params,
            // which are then cast to RelativeLayout params.
            RounderBarView barView = new RounderBarView(this.context);
            graphPlotView.addView(barView);
            LayoutParams barParams = (LayoutParams) barView.getLayoutParams();
            barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            barParams.leftMargin = currentBarOffset;
            barParams.width = this.barWidth;
            barParams.height = (int)barValue;
            barView.setLayoutParams(barParams);

            //set background shape: rounded top with a gradient filled body
            Shape s = new Shape() {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    // Draws the top half of a circle whose diameter is the bar width, giving the
                    // bar a rounded top.
                    canvas.drawArc(new RectF(0, 0, barWidth, barWidth), -180,180,false,paint);
                    // The body starts at half the bar width, where the arc's flat side lies, and
                    // runs down to the bar's height.
                    canvas.drawRect(new RectF(0, barWidth/2, barWidth, (float) barVal), paint);
                }
            };
            ShapeDrawable rectDrawable = new ShapeDrawable(s);
            Paint paint = rectDrawable.getPaint();
            // The gradient runs from barColorStart at the bar's bottom up to barColorEnd one plot
            // height above it. A full-height bar shows the whole range; a 260 px bar in a 520 px
            // plot ends halfway.
            paint.setShader(new LinearGradient(0, (int) barValue, 0, (int) (barVal - (double)this.graphHeight), this.barColorStart, this.barColorEnd, Shader.TileMode.REPEAT));
            barView.setBackground(rectDrawable);

            this.barViews.add(barView);
            Log.d(DEBUG_TAG, "bar added at offset:"+currentBarOffset+" with width:"+this.barWidth+" with height:"+ barVal+" with bar height:"+barView.getMeasuredHeight());
            // Moves the offset past this bar so the next gap starts at its right edge.
            currentBarOffset = currentBarOffset + this.barWidth;
        }

        //bring footer axis to front
        this.footerAxisView.bringToFront();
    }

    /**
     * method to show progress indicator for chart while data is loading
     */
    private void showLoadingIndicator() {
        // Removes any spinner from an earlier draw first, so only one is shown.
        this.hideLoadingIndicator();
        this.loadingIndicator = new ProgressBar(this.context);
        this.loadingIndicator.setIndeterminate(true);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // NO_ID has the same value as RelativeLayout.TRUE, so this switches centring on.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, ProgressBar.NO_ID);
        this.loadingIndicator.setLayoutParams(params);
        this.addView(this.loadingIndicator);
    }

    private void hideLoadingIndicator() {
        // Guards against the spinner never having been created.
        if(this.loadingIndicator != null) {
            removeView(this.loadingIndicator);
        }
    }
}
