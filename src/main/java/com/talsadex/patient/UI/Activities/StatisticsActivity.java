/*
 * Shows one therapy episode's statistics as doughnut rings, bar graphs and future-date labels, for
 * a time window the user picks with four buttons. onCreate loads the episode named by the
 * "episode_id" extra, wires the buttons and calls reloadGraphs with the duration remembered by
 * UsageDataManager. reloadGraphs turns the duration into a day count and asks StatisticsManager
 * for measure series from that many days ago up to today. On a successful answer it clears the
 * three containers and rebuilds them, one view per matching keyword in each series' detail format.
 * Bar graphs are filled only after their first layout pass.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.patient.Manager.StatisticsManager;
import com.talsadex.patient.Manager.StatisticsManager.StatisticsListener;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_EpisodeWorkflow;
import com.talsadex.patient.Model.IHHAPI_MeasureDataPoint;
import com.talsadex.patient.Model.IHHAPI_MeasureSeries;
import com.talsadex.patient.Model.UsageData;
import com.talsadex.patient.Model.UsageData.GraphDurationType;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.BarGraphView;
import com.talsadex.patient.UI.CustomViews.DoughnutGraphView;
import com.talsadex.patient.UI.CustomViews.StringView;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.Fonts;
import com.talsadex.patient.Utility.StringDateComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class StatisticsActivity extends IHH_BaseActivity implements View.OnClickListener{
	
	private static final String DEBUG_TAG = "StatisticsActivity";
	private static final String screenTitle = "Stats View";
	/**
	 * Read from the launching intent; the activity must be started with an "episode_id" extra, and
	 * the same key is passed on to MyProgressActivity.
	 */
	private String episodeId;
	/**
	 * Needed later for the begin date of the "all" window and for the aligner scale.
	 */
	private IHHAPI_Episode episode;
	/**
	 * Null until the first reload, so the first call always downloads; after that, picking the
	 * duration already shown skips the download.
	 */
	private UsageData.GraphDurationType activeGraphDurationType;
	Button graphButtonOneWeek, graphButtonOneMonth, graphButtonTwoMonth, graphButtonAll;
	private LinearLayout barGraphContainer, doughnutGraphContainer, stringContainer;
	
	/**
	 * Day counts for the fixed windows; the "all" window is computed from the episode begin date
	 * instead.
	 */
	private static final int GRAPH_DURATION_COUNT_ONE_WEEK = 7;
	private static final int GRAPH_DURATION_COUNT_ONE_MONTH = 30;
	private static final int GRAPH_DURATION_COUNT_TWO_MONTH = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		screenName = screenTitle;
		
		episodeId = getIntent().getExtras().getString("episode_id");
		episode  = TherapyManager.getSharedInstance().getEpisode(episodeId);

		setupViews();
		// The previously chosen duration is restored, so the screen reopens on the same tab.
		reloadGraphs(UsageDataManager.getSharedInstance().getLastGraphDurationtype());

	}

	private void setupViews() {

		graphButtonOneWeek = (Button) findViewById(R.id.stats_duration_one_week_btn);
		graphButtonOneWeek.setOnClickListener(this);

		graphButtonOneMonth = (Button) findViewById(R.id.stats_duration_one_month_btn);
		graphButtonOneMonth.setOnClickListener(this);

		graphButtonTwoMonth = (Button) findViewById(R.id.stats_duration_two_month_btn);
		graphButtonTwoMonth.setOnClickListener(this);

		graphButtonAll = (Button) findViewById(R.id.stats_duration_all_btn);
		graphButtonAll.setOnClickListener(this);

		barGraphContainer = (LinearLayout) findViewById(R.id.stats_bar_graph_container);
		doughnutGraphContainer = (LinearLayout) findViewById(R.id.stats_doughnut_graph_container);
		stringContainer = (LinearLayout) findViewById(R.id.stats_string_container);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_statistics, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The progress item is hidden each time the menu is prepared.
		menu.findItem(R.id.menu_stats_my_progress).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {

		case R.id.menu_stats_my_progress:
			openMyProgressScreen();
			break;			
		// The action-bar up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			break;			
		default:
			break;			
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void openMyProgressScreen() {

		Intent intent = new Intent(this, MyProgressActivity.class);
		intent.putExtra("episode_id", episodeId);
		startActivity(intent);
		// Finishing here replaces this screen with the progress screen instead of stacking it.
		finish();
	}

	@Override
	public void onClick(View v) {
		// Fonts.setFont runs after reloadGraphs. Unless the duration was unchanged, reloadGraphs
		// has already set sans-serif typefaces through updateTabIndicators.
		switch(v.getId()){
		case R.id.stats_duration_all_btn:
			reloadGraphs(GraphDurationType.GRAPH_DURATION_TYPE_ALL);
			Fonts.setFont(this, graphButtonOneWeek, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonOneMonth, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonTwoMonth, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonAll, Typeface.BOLD);
			break;
		case R.id.stats_duration_one_month_btn:
			reloadGraphs(GraphDurationType.GRAPH_DURATION_TYPE_ONE_MONTH);
			Fonts.setFont(this, graphButtonOneWeek, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonOneMonth, Typeface.BOLD);
			Fonts.setFont(this, graphButtonTwoMonth, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonAll, Typeface.NORMAL);
			break;
		case R.id.stats_duration_one_week_btn:
			reloadGraphs(GraphDurationType.GRAPH_DURATION_TYPE_ONE_WEEK);
			Fonts.setFont(this, graphButtonOneWeek, Typeface.BOLD);
			Fonts.setFont(this, graphButtonOneMonth, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonTwoMonth, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonAll, Typeface.NORMAL);
			break;
		case R.id.stats_duration_two_month_btn:
			reloadGraphs(GraphDurationType.GRAPH_DURATION_TYPE_TWO_MONTH);
			Fonts.setFont(this, graphButtonOneWeek, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonOneMonth, Typeface.NORMAL);
			Fonts.setFont(this, graphButtonTwoMonth, Typeface.BOLD);
			Fonts.setFont(this, graphButtonAll, Typeface.NORMAL);
			break;

		}
	}
	
	private void reloadGraphs(final GraphDurationType durationType) {
		
		// Stored before the early return, so even a repeated choice is remembered as the last
		// duration.
		UsageDataManager.getSharedInstance().setLastGraphDurationtype(durationType);
		if(activeGraphDurationType == durationType){
			return;
		}
		activeGraphDurationType = durationType;

		int daysCount = 0;
		switch(durationType){
		case GRAPH_DURATION_TYPE_ONE_WEEK:
			daysCount = GRAPH_DURATION_COUNT_ONE_WEEK;
			break;
		case GRAPH_DURATION_TYPE_ONE_MONTH:
			daysCount = GRAPH_DURATION_COUNT_ONE_MONTH;
			break;
		case GRAPH_DURATION_TYPE_TWO_MONTH:
			daysCount = GRAPH_DURATION_COUNT_TWO_MONTH;
			break;
		case GRAPH_DURATION_TYPE_ALL:
			// Days since the episode began plus one, so the begin day itself is included. For
			// example, a start 40 days ago gives 41. A start 3 days ago gives 4, which is raised
			// to the one-week minimum of 7.
			daysCount = Common.getDaysSinceDate(new Date(episode.getBeginDate())) + 1;
			if(daysCount < GRAPH_DURATION_COUNT_ONE_WEEK){
				daysCount = GRAPH_DURATION_COUNT_ONE_WEEK;
			}
			break;
		}

		// Only a NO_ERROR answer clears and redraws. On an error the graphs already shown stay in
		// place. The duration captured here decides the x-axis labels of the redraw.
		StatisticsListener listener = new StatisticsListener() {

			@Override
			public void statisticsDownloaded(ArrayList<IHHAPI_MeasureSeries> measures,
					AppError error) {

				if(error.getErrorCode() == AppError.NO_ERROR){
					clearGraphContainers();
					setupGraphContainer(measures, durationType);

				}
			}
		};

		// The window runs from today minus daysCount days to the current date.
		StatisticsManager.getSharedManager().downloadMeasures(episodeId, getStartDate(daysCount), Common.getCurrentDate(), listener);
		// The buttons switch at once, before the download finishes.
		updateTabIndicators(durationType);
	}
	
	/**
	 * Nothing is added to the ring when the series has no points. Otherwise only the point that
	 * sorts last under StringDateComparator is used. A value of 1 or more fills the ring. A value
	 * of 0 or less, or a null scale, leaves progress and percentage at 0.
	 */
	private void populateDoughnutGraph(IHHAPI_MeasureSeries measureSeries, DoughnutGraphView doughnutGraphView){

		if(measureSeries.getDataPoints().size() > 0){

			Integer scale;
			// Progress-type measures take their maximum from the episode's aligner count rather
			// than the measure.
			if(measureSeries.getMeasure().getSummaryFormat() != null && measureSeries.getMeasure().getSummaryFormat().equals("progress")){
				scale = getAlignerScale();
			}else{
				scale = measureSeries.getMeasure().getScale();
			}

			int dataPercentage = 0;
			int progress = 0;
			if(scale != null){


				Collections.sort(measureSeries.getDataPoints(), new StringDateComparator());
				IHHAPI_MeasureDataPoint dataPoint = measureSeries.getDataPoints().get(measureSeries.getDataPoints().size()-1);
				if(dataPoint.getValue() > 0){
					if(dataPoint.getValue() >= 1){

						progress = scale;
						dataPercentage = 100;

					}else{

						// Rounds against the ring's scale (the aligner scale for a progress
						// measure), and is clamped to it below.
						int value = Math.round(dataPoint.getValue() * scale);

						if(value > scale){
							value = scale;
						}

						progress = value;
						// For example, value 0.42 with scale 24 rounds to 10, and 10/24 gives 41
						// percent after truncation.
						dataPercentage = (int) (((double)value / (double)scale) * 100);
					}
				}
			}

			doughnutGraphView.setupView(dataPercentage, progress, scale, getGraphTitle(measureSeries));
		}
	}
	
	/**
	 * Called from the layout listener, once the view has a size. It sets the title, both axes, the
	 * bar colours and the scaled points, then calls updateGraph.
	 */
	private void populateBarGraph(TextView textView, BarGraphView barGraphView, IHHAPI_MeasureSeries measureSeries, GraphDurationType durationType) {

		textView.setText(getGraphTitle(measureSeries));

		Integer scale;
		if(measureSeries.getMeasure().getSummaryFormat() != null && measureSeries.getMeasure().getSummaryFormat().equals("progress")){
			scale = getAlignerScale();
		}else{
			scale = measureSeries.getMeasure().getScale();
		}

		barGraphView.setHorizontalLines(true);
		barGraphView.setVerticalLines(false);
		barGraphView.setxLabels(getXLabels(measureSeries.getDataPoints(), durationType));

		// Without a scale the y axis reads 0 at every labelled step.
		if(scale != null){
			barGraphView.setyLabels(getYLabels(scale, measureSeries.getMeasure().getUnits()));
		}else{ 
			barGraphView.setyLabels(getYLabels(0, measureSeries.getMeasure().getUnits()));
		}

		// Colours may arrive with or without a leading '#'. A missing or unparseable secondary
		// colour falls back to the primary. An unparseable primary leaves the view's default
		// colours.
		String startColor = measureSeries.getMeasure().getColor();
		String endColor = measureSeries.getMeasure().getSecondaryColor();

		if(startColor != null){
			if(!startColor.startsWith("#")){
				startColor = "#" + startColor;
			}

			if(isValidHex(startColor)){
				if(endColor != null){
					if(!endColor.startsWith("#")){
						endColor = "#" + endColor;
					}

					if(!isValidHex(endColor)){
						endColor = startColor;
					}
				}else{
					endColor = startColor;
				}

				// The middle colour is the channel average of the two ends, see getMedianColor.
				String medianColor = getMedianColor(startColor, endColor);

				barGraphView.setBarColorStart(Color.parseColor(startColor));
				barGraphView.setBarColorEnd(Color.parseColor(endColor));
				barGraphView.setMedianColor(Color.parseColor(medianColor));
			}
		}

		if(measureSeries != null){
			// Points are scaled by the axis's scale (the aligner scale for a progress measure), or
			// by the measure's own scale when the axis has none.
			ArrayList<Integer> dataPoints = getDataPoints(measureSeries.getDataPoints(), scale != null ? scale : measureSeries.getMeasure().getScale());

			int max = getMaxValue(dataPoints);

			Log.d(DEBUG_TAG, "Pain data max:"+max);

			// The axis maximum is raised to the largest point so no bar exceeds it. For example,
			// scale 10 with a point of 12 gives a maximum of 12. The y labels were already set
			// from the original 10. With no scale, no maximum is set.
			if(scale != null){

				if(max > scale){
					scale = max;
				}

				barGraphView.setDataPointMax(scale);
			}
			barGraphView.setDataPoints(dataPoints);

		}
		
		barGraphView.updateGraph();
	}
	
	/**
	 * The score is the newest point (last after sorting) times the measure scale, rounded. For
	 * example, 0.5 × 20 gives 10. With no points the score stays 0. StatisticsManager turns the
	 * score into the date shown.
	 */
	private void populateStringView(IHHAPI_MeasureSeries measureSeries, StringView stringView){

		int score = 0;
		if(measureSeries.getDataPoints().size() > 0){
			int scale = measureSeries.getMeasure().getScale();

			Collections.sort(measureSeries.getDataPoints(), new StringDateComparator());
			IHHAPI_MeasureDataPoint dataPoint = measureSeries.getDataPoints().get(measureSeries.getDataPoints().size()-1);
			score = Math.round(dataPoint.getValue() * scale);
		}

		stringView.setupView(measureSeries.getMeasure().getDescription(), StatisticsManager.getSharedManager().getFutureDate(score));


		String color = measureSeries.getMeasure().getColor();
		if(color != null){
			if(!color.startsWith("#")){
				color = "#" + color;
			}

			if(isValidHex(color)){
				// Only the label colour is set from the measure; an invalid colour leaves the
				// view's default.
				stringView.setLabelColor(Color.parseColor(color));
			}
		}
	}
	
	/**
	 * Reads the first three two-digit hex pairs after '#' and averages each pair with integer
	 * division. For example, #FF0000 and #000080 give 7F, 00 and 40, so the result is #7F0040.
	 */
	private String getMedianColor(String startColor, String endColor) {

		StringBuilder medianHex = new StringBuilder();
		medianHex.append("#");
		for(int i=0; i<3; i++){
			String startStr = startColor.substring((i*2)+1, (i*2)+3);
			String endStr = endColor.substring((i*2)+1, (i*2)+3);
			int startValue = Integer.parseInt(startStr, 16);
			int endValue = Integer.parseInt(endStr, 16);
			int medianValue = (startValue + endValue)/2;
			medianHex.append(String.format("%02X", medianValue));
		}

		return medianHex.toString();
	}
	
	/**
	 * Validity is defined by whether Color.parseColor throws IllegalArgumentException.
	 */
	private boolean isValidHex(String hex){
		try{
			Color.parseColor(hex);
			return true;
		}catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	/**
	 * A non-empty description is preferred over the measure name.
	 */
	private String getGraphTitle(IHHAPI_MeasureSeries measureSeries) {
		if(measureSeries.getMeasure().getDescription() != null && !measureSeries.getMeasure().getDescription().isEmpty()){
			return measureSeries.getMeasure().getDescription();
		}else{
			return measureSeries.getMeasure().getName();
		}
	}
	
	/**
	 * The array length depends on the duration: two labels for a week or all time, and the
	 * configured counts for one or two months. Only the first and last slots get dates, from the
	 * first and last points in the list's current order. The rest hold a space. With no points
	 * every slot stays null.
	 */
	private String[] getXLabels(ArrayList<IHHAPI_MeasureDataPoint> dataPoints, GraphDurationType durationType){

		
		int labelsCount = 0;
		switch(durationType){
		case GRAPH_DURATION_TYPE_ONE_MONTH:
			labelsCount = Constants.STATS_GRAPH_X_AXIS_LABEL_COUNT_ONE_MONTH;
			break;
		case GRAPH_DURATION_TYPE_ALL:
		case GRAPH_DURATION_TYPE_ONE_WEEK:
			labelsCount = 2;
			break;
		case GRAPH_DURATION_TYPE_TWO_MONTH:
			labelsCount = Constants.STATS_GRAPH_X_AXIS_LABEL_COUNT_TWO_MONTH;
			break;
		}
		
		String[] xValues = new String[labelsCount];

		if(dataPoints != null && dataPoints.size() > 0){
			for(int i=0;i<labelsCount;i++){
				xValues[i] = " ";
			}
			xValues[0] = Common.getDateInDayMonthFormat(dataPoints.get(0).getCalendarDate());
			Date lastDate = dataPoints.get(dataPoints.size()-1).getCalendarDate();
			xValues[xValues.length-1] = Common.getDateInDayMonthFormat(lastDate);
		}

		return xValues;
	}
	
	/**
	 * Three labels, bottom to top: empty, half the maximum, and the maximum. For example, 25 gives
	 * "", "12" and "25", with "%" appended for percent units.
	 */
	private String[] getYLabels(int maxLimit, String units) {
		String[] yValues;
		yValues = new String[3];
		yValues[0] = "";
		if(units != null && units.equals("percent")){
			yValues[1] = String.valueOf(maxLimit/2)+"%";
			yValues[2] = String.valueOf(maxLimit)+"%";
		}else{
			yValues[1] = String.valueOf(maxLimit/2);
			yValues[2] = String.valueOf(maxLimit);
		}

		return yValues;
	}
	
	/**
	 * Each raw value times the scale, rounded to the nearest integer, in list order.
	 */
	private ArrayList<Integer> getDataPoints(ArrayList<IHHAPI_MeasureDataPoint> apiDataPoints, int scale){
		ArrayList<Integer> dataPoints = new ArrayList<Integer>();
		for(IHHAPI_MeasureDataPoint apiDataPoint : apiDataPoints){
			dataPoints.add(Math.round(apiDataPoint.getValue() * scale));
		}
		return dataPoints;
	}
	
	/**
	 * One series can produce several views, because the detail format is matched by substring for
	 * "doughnut", "bar" and "futuredate". A null or empty format produces nothing.
	 */
	private void setupGraphContainer(ArrayList<IHHAPI_MeasureSeries> measureSeriesList, final GraphDurationType durationType) {
		for(final IHHAPI_MeasureSeries measureDetail : measureSeriesList){
			String detailFormat = measureDetail.getMeasure().getDetailFormat();
			if(detailFormat != null && !detailFormat.isEmpty()){
				if(detailFormat.contains("doughnut")){
					
					DoughnutGraphView doughnutGraphView = new DoughnutGraphView(this);
					doughnutGraphContainer.addView(doughnutGraphView);
					
					populateDoughnutGraph(measureDetail, doughnutGraphView); 
				}

				if(detailFormat.contains("bar")){
					
					final TextView textView = new TextView(this);
					textView.setTextSize(14);
					textView.setTextColor(getResources().getColor(R.color.text_white_color));
					textView.setGravity(Gravity.CENTER);
					Fonts.setFont(this, textView, Typeface.NORMAL);
					LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Multiplying by density converts 20 dp into pixels for the top margin.
					textViewLayoutParams.setMargins(0, (int)(20*getResources().getDisplayMetrics().density), 0, 0);
					textView.setLayoutParams(textViewLayoutParams);
					
					final BarGraphView barGraphView = new BarGraphView(this);
					// Bar graphs get a fixed height of 100 dp.
					int height = (int) (100 * getResources().getDisplayMetrics().density);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
					barGraphView.setLayoutParams(layoutParams);
					
					barGraphContainer.addView(textView);
					barGraphContainer.addView(barGraphView);
					
					// The bar graph is filled in once it has been laid out
					barGraphView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							populateBarGraph(textView, barGraphView, measureDetail, durationType);
							// The listener removes itself after the first fill; otherwise every
							// later layout pass would repopulate the graph.
							barGraphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					});
				}
				
				if(detailFormat.contains("futuredate")){
					StringView stringView = new StringView(this);
					stringContainer.addView(stringView);
					
					populateStringView(measureDetail, stringView);
				}
			}
		}
		// The doughnut row is hidden when no series asked for a ring.
		if(doughnutGraphContainer.getChildCount() == 0){
			doughnutGraphContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called before each rebuild, so views from the previous window do not pile up.
	 */
	private void clearGraphContainers() {
		barGraphContainer.removeAllViews();
		doughnutGraphContainer.removeAllViews();
		stringContainer.removeAllViews();
	}
	
	/**
	 * All four buttons are reset to normal, then only the selected one is made bold.
	 */
	private void updateTabIndicators(GraphDurationType durationType){
		Typeface typeFaceNormal = Typeface.create("sans-serif", Typeface.NORMAL);
		Typeface typeFaceBold = Typeface.create("sans-serif", Typeface.BOLD);

		graphButtonOneWeek.setTypeface(typeFaceNormal);
		graphButtonOneMonth.setTypeface(typeFaceNormal);
		graphButtonTwoMonth.setTypeface(typeFaceNormal);
		graphButtonAll.setTypeface(typeFaceNormal);

		switch (durationType) {
		case GRAPH_DURATION_TYPE_ONE_WEEK:
			graphButtonOneWeek.setTypeface(typeFaceBold);
			break;
		case GRAPH_DURATION_TYPE_ONE_MONTH:
			graphButtonOneMonth.setTypeface(typeFaceBold);
			break;
		case GRAPH_DURATION_TYPE_TWO_MONTH:
			graphButtonTwoMonth.setTypeface(typeFaceBold);
			break;
		case GRAPH_DURATION_TYPE_ALL:
			graphButtonAll.setTypeface(typeFaceBold);	
			break;
		}
	}
	
	/**
	 * Returns 0 for a null or empty list. Otherwise it returns the largest element, which may be
	 * negative when every point is.
	 */
	private int getMaxValue(ArrayList<Integer> list){
		int max = 0;
		if(list != null && list.size() > 0){
			max = list.get(0);
			for(int value : list){
				if(max < value){
					max = value;
				}
			}
		}

		return max;
	}
	
	/**
	 * Calendar.add rolls across month and year ends. For example, 7 gives the date one week before
	 * now.
	 */
	private String getStartDate(int dayCount){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -dayCount);
		return Common.getDateString(calendar.getTime());
	}
	
	/**
	 * Reads the scale from the episode's custom values under the key named by the workflow.
	 * Returns null when there is no workflow, key or stored value, and throws if the stored value
	 * is not an integer.
	 */
	private Integer getAlignerScale(){
		IHHAPI_EpisodeWorkflow workflow = episode.getType().getWorkflow();
		if(workflow != null){
			String key = workflow.getScaleAttributeId();
			if(key != null && episode.getCustomValues() != null && episode.getCustomValues().get(key) != null){
				String valueStr = episode.getCustomValues().get(key);
				return Integer.parseInt(valueStr);
			}
		}
		return null;
	}
}
