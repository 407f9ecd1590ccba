/*
 * Feeds a section-header list in which each episode becomes one section. The section header is an
 * episode card showing therapist, clinic, goal, unread badges and a virtual-visit button, and the
 * rows under it are exercise-set cards. The base adapter asks numberOfSections and
 * numberOfRowsInSection for the shape, then calls getSectionHeaderView and getRowView. Those
 * inflate or recycle a layout and pass binding to the EpisodeViewHolder or ExerciseSetViewHolder
 * kept in the view's tag. Both holders and the row click handler share the private helpers at the
 * bottom, which turn an exercise set's frequency, last exercise time and next exercise day into
 * label text and into the rule for whether it may be started now. User actions are only forwarded
 * to an EpisodeItemDelegate, and taps do nothing until setEpisodeDelegate has been called.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderBaseAdapter;
import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_EpisodeOfCareType;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.Fonts;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class EpisodeListAdapter extends SectionHeaderBaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied, and read on every bind, so the next redraw shows whatever the
     * list holds then.
     */
    private List<IHHAPI_Episode> episodes;
    /**
     * Null until setEpisodeDelegate is called; every click handler checks it and does nothing
     * while it is null.
     */
    private EpisodeItemDelegate episodeDelegate;

    public EpisodeListAdapter(Context context, List<IHHAPI_Episode> episodes){
        this.context = context;
        this.episodes = episodes;
    }

    /**
     * Only swaps the reference; nothing here asks the list to redraw, so the caller has to trigger
     * that.
     */
    public void setEpisodes(List<IHHAPI_Episode> episodes){
        this.episodes = episodes;
    }
    public void setEpisodeDelegate(EpisodeItemDelegate episodeDelegate){
        this.episodeDelegate = episodeDelegate;
    }

    @Override
    public int getRowViewTypeCount() {
        return 2;
    }

    @Override
    public int numberOfSections() {
        // An empty or null list still yields one section so getSectionHeaderView can show the
        // empty-state layout; three episodes give 3.
        return (episodes != null && episodes.size() > 0) ? episodes.size() : 1;
    }

    @Override
    public int numberOfRowsInSection(int sectionIndex) {
        // The placeholder section of an empty list has no rows.
        if(episodes == null || episodes.size() <= 0) return 0;
        IHHAPI_Episode episode = episodes.get(sectionIndex);
        // An episode whose exercise sets are null still gets one row, which getRowView draws as
        // the empty card; an empty, non-null list gives zero rows and so no card at all.
        return episode.getExerciseSets() == null ? 1 : episode.getExerciseSets().size();
    }

    @Override
    public int getHeightForHeaderView() {
        return 0;
    }

    @Override
    public Object getRowItem(int sectionIndex, int rowIndex) {
        // Rows are built straight from the episodes in getRowView, so no item object is handed out
        // here or in getItem.
        return null;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View row, ViewGroup container) {
        EpisodeViewHolder viewHolder;

        // Only a non-empty list uses the episode card layout and its holder; otherwise the
        // empty-state layout is inflated fresh on every call and the recycled row is not reused.
        if(episodes != null && episodes.size() > 0){
            if(row == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with attachToRoot false lets the list attach the view itself while
                // still using the container's layout params.
                row = inflater.inflate(R.layout.list_item_episode, container, false);

                viewHolder = new EpisodeViewHolder();
                viewHolder.episodeTherapistName = (TextView) row.findViewById(R.id.episode_item_therapist_name);
                viewHolder.episodeTherapistClinic = (TextView) row.findViewById(R.id.episode_item_clinic_name);
                viewHolder.episodeName = (TextView) row.findViewById(R.id.episode_item_episode_name);
                viewHolder.episodeGoal = (TextView) row.findViewById(R.id.episode_item_episode_goal);
                viewHolder.episodeTherapistImage = (ImageView) row.findViewById(R.id.episode_item_therapist_image);
                viewHolder.episodeMessageBadge = (TextView) row.findViewById(R.id.message_badge_view);
                viewHolder.episodeResourceBadge = (TextView) row.findViewById(R.id.resource_badge_view);

                viewHolder.episodeMessageBtn = row.findViewById(R.id.episode_item_messages_btn_view);
                viewHolder.episodeStatsBtn = row.findViewById(R.id.episode_item_stats_btn_view);
                viewHolder.episodeResourcesButton = row.findViewById(R.id.episode_item_resources_btn_view);

                viewHolder.episodeMessageTextview = (TextView) row.findViewById(R.id.episode_textview_messages);
                viewHolder.episodeStatsTextview = (TextView) row.findViewById(R.id.episode_textview_stats);
                viewHolder.episodeResourcesTextview = (TextView) row.findViewById(R.id.episode_textview_resources);

                viewHolder.actionButton = (Button) row.findViewById(R.id.episode_button_action);


                // The holder is stored in the tag so a recycled row skips the findViewById lookups
                // next time.
                row.setTag(viewHolder);
            }else{
                viewHolder = (EpisodeViewHolder) row.getTag();
            }
            // Fonts are reapplied on every bind, recycled rows included.
            Fonts.setFont(this.context, viewHolder.episodeTherapistName, 0);
            Fonts.setFont(this.context, viewHolder.episodeTherapistClinic, 4);
            Fonts.setFont(this.context, viewHolder.episodeName, 4);
            Fonts.setFont(this.context, viewHolder.episodeMessageTextview, 4);
            Fonts.setFont(this.context, viewHolder.episodeStatsTextview, 4);
            Fonts.setFont(this.context, viewHolder.episodeResourcesTextview, 4);
            Fonts.setFont(this.context, viewHolder.episodeMessageBadge, 1);
            Fonts.setFont(this.context, viewHolder.episodeResourceBadge, 1);

            Fonts.setFont(this.context, viewHolder.actionButton, 4);

            IHHAPI_Episode episode = episodes.get(sectionIndex);

            // Binding runs on every call because a recycled row may still show another episode's
            // text, badges and listeners.
            viewHolder.populateData(episode);
        }else{

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_episode_empty, container, false);
        }

        return row;
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View row, ViewGroup container) {

        ExerciseSetViewHolder viewHolder;
        // Exercise-set rows always use one layout and holder, recycled through the tag in the same
        // way as headers.
        if(row == null){

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_episode_exercise_set, container, false);

            viewHolder = new ExerciseSetViewHolder();

            viewHolder.exerciseSetCardContainer = row.findViewById(R.id.exercise_set_card_container);
            viewHolder.exerciseSetCardEmptyContainer = row.findViewById(R.id.exercise_set_card_empty_container);
            viewHolder.exerciseSetDivider = row.findViewById(R.id.exercise_set_card_divider);
            viewHolder.exerciseSetName = (TextView) row.findViewById(R.id.exercise_set_name);
            viewHolder.exerciseSetFrequency = (TextView) row.findViewById(R.id.exercise_set_frequency);
            viewHolder.exerciseSetWorkoutRemain = (TextView) row.findViewById(R.id.exercise_set_workout_remain);
            viewHolder.lastPerformedValue = (TextView) row.findViewById(R.id.exercise_set_last_workout);
            viewHolder.lastPerformedLabel = (TextView) row.findViewById(R.id.exercise_set_last_workout_label);
            viewHolder.nextScheduledValue = (TextView) row.findViewById(R.id.exercise_set_next_workout);
            viewHolder.nextScheduledLabel = (TextView) row.findViewById(R.id.exercise_set_next_workout_label);
            viewHolder.exerciseSetProgress = (Button) row.findViewById(R.id.exercise_set_progress_button);

            row.setTag(viewHolder);
        }else{
            viewHolder = (ExerciseSetViewHolder) row.getTag();
        }


        IHHAPI_Episode episode = episodes.get(sectionIndex);
        // With null exercise sets numberOfRowsInSection reports one row, so this call arrives with
        // rowIndex 0 and falls to the empty card below without a click listener.
        if(episode.getExerciseSets()!= null && episode.getExerciseSets().size() != 0){
            // Final so the click handler below can capture the set bound in this call.
            final IHHAPI_ExerciseSet exerciseSet = episode.getExerciseSets().get(rowIndex);

            viewHolder.populateValues(exerciseSet, episode.getType());
            // Checks run in this order: a due-only set that is not due today is ignored silently,
            // a daily set finished under two hours ago gets an alert instead, and anything else
            // goes to the delegate. These are the same tests populateValues uses to pick the green
            // or gray button.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(episodeDelegate != null){
                        if(isWorkoutOnlyWhenDue(exerciseSet)){
                            return;
                        }else if (!shouldAllowToPerformBasedOnLastCompletedTime(exerciseSet)){
                            // US symbols keep the decimal separator a dot whatever the device
                            // locale; with the fixed 2 hours the pattern #.# prints "2", and 1.5
                            // would print "1.5".
                            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                            DecimalFormat df = new DecimalFormat("#.#", otherSymbols);
                            // The resource string is filled, in order, with the episode's activity
                            // term, the relative last-workout text and the lock-out hours.
                            // Integer.parseInt throws NumberFormatException when the frequency is
                            // null or not a number, even though the hours value does not depend on
                            // it.
                            Common.createAlertDialog(context, null,
                                    context.getResources().getString(R.string.not_allowed_to_perform_alert_text,
                                            getActivityTerm(episode),
                                            getLastWorkoutTimeForExerciseSet(exerciseSet),
                                            df.format(hoursToDisableExerciseSetAfterCompletingForFrequency(Integer.parseInt(exerciseSet.getFrequency())))),
                                    "Ok", null,null, null, null, null).show();
                        }else{
                            episodeDelegate.openExerciseSet(exerciseSet);
                        }
                    }
                }
            });
        }else{
            viewHolder.populateValues(null, null);
            // Clearing the listener matters because a recycled row could still carry the handler
            // of another exercise set.
            row.setOnClickListener(null);
        }

        Fonts.setFont(this.context, viewHolder.exerciseSetName, 4);
        Fonts.setFont(this.context, viewHolder.exerciseSetFrequency, 0);
        Fonts.setFont(this.context, viewHolder.lastPerformedValue, 2);
        Fonts.setFont(this.context, viewHolder.nextScheduledValue, 2);
        Fonts.setFont(this.context, viewHolder.lastPerformedLabel, 4);
        Fonts.setFont(this.context, viewHolder.nextScheduledLabel, 4);

        // One of four card backgrounds is chosen so an episode's sets read as one stacked card. A
        // single row gets the full card; otherwise row 0 gets the top, the last row the bottom and
        // the rest the middle, so 3 rows give top, middle, bottom.
        if(numberOfRowsInSection(sectionIndex) == 1){
            viewHolder.exerciseSetCardContainer.setBackground(context.getResources().getDrawable(R.drawable.card_exercise_set_full_bg));
        }else{

            if(rowIndex == 0){
                viewHolder.exerciseSetCardContainer.setBackground(context.getResources().getDrawable(R.drawable.card_exercise_set_top_bg));
            }else if(rowIndex == numberOfRowsInSection(sectionIndex) - 1){
                viewHolder.exerciseSetCardContainer.setBackground(context.getResources().getDrawable(R.drawable.card_exercise_set_bottom_bg));
            }else{
                viewHolder.exerciseSetCardContainer.setBackground(context.getResources().getDrawable(R.drawable.card_exercise_set_middle_bg));
            }
        }

        // The divider separates a row from the one above it, so the first row of a section has
        // none.
        if(rowIndex == 0){
             viewHolder.exerciseSetDivider.setVisibility(View.GONE);
        }else{
             viewHolder.exerciseSetDivider.setVisibility(View.VISIBLE);
        }
        return row;
    }

    @Override
    public int getRowViewType(int section, int row) {
        return (episodes != null && episodes.size() > 0) ? 1 : 2;
    }

    /**
     * Caches the header card's views; populateData overwrites every text, visibility, animation
     * and listener, so it must run on each bind.
     */
    public class EpisodeViewHolder
    {
        private TextView episodeTherapistName;
        private TextView episodeTherapistClinic;
        private TextView episodeName;
        private TextView episodeGoal;
        private ImageView episodeTherapistImage;
        private TextView episodeMessageBadge;
        private TextView episodeResourceBadge;

        private View episodeMessageBtn;
        private View episodeStatsBtn;
        private View episodeResourcesButton;

        private TextView episodeMessageTextview;
        private TextView episodeStatsTextview;
        private TextView episodeResourcesTextview;

        private Button actionButton;

        /**
         * Only the first therapist is shown. With no therapists the name is blanked so a recycled
         * card does not keep an old name. The clinic is read directly, so this assumes every
         * episode has one.
         */
        public void populateData(final IHHAPI_Episode episode){
            if(episode.getTherapists() != null && !episode.getTherapists().isEmpty()){
                episodeTherapistName.setText(episode.getTherapists().get(0).getFirstName() + " " + episode.getTherapists().get(0).getLastName());
            }else{
                episodeTherapistName.setText("");
            }

            episodeTherapistClinic.setText(episode.getClinic().getName());
            episodeName.setText(episode.getDescription());


            if(episode.getGoal() != null && !episode.getGoal().isEmpty()){
                episodeGoal.setVisibility(View.VISIBLE);
                // The goal is wrapped in double quotes; a null or empty goal hides the view
                // entirely.
                episodeGoal.setText("\"" + episode.getGoal() + "\"");
            }else{
                episodeGoal.setVisibility(View.GONE);
            }

            // action button title
            actionButton.setText(context.getResources().getString(R.string.virtual_visit));

            // Visible only when virtual visits are allowed. An existing RTC room switches the
            // button to the yellow accept state, otherwise it stays in the blue plain state.
            if (episode.isVirtualVisitsAllowed()) {
                actionButton.setVisibility(View.VISIBLE);
                // Determine if there is an active chat session
                if (episode.getRtcRoom() != null) {
                    // show accept vv button
                    actionButton.setText(context.getResources().getString(R.string.accept_virtual_visit));
                    actionButton.setBackgroundResource(R.drawable.yellow_button_rounded_corner_background);

                    // Start blinking anim on the button
                    Animation anim = new AlphaAnimation(1.0f, 0.5f);
                    // Alpha goes from full to half opacity over 500 ms, then reverses, forever,
                    // until clearAnimation is called on this button.
                    anim.setDuration(500); //You can manage the time of the blink with this parameter
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setRepeatMode(Animation.REVERSE);
                    actionButton.startAnimation(anim);

                } else {
                    // show vv button
                    actionButton.setText(context.getResources().getString(R.string.virtual_visit));
                    actionButton.setBackgroundResource(R.drawable.blue_button_rounded_corner_background);
                    // Needed because a recycled button may still be blinking from an episode that
                    // had a room.
                    actionButton.clearAnimation();
                }
            } else {
                actionButton.setVisibility(View.GONE);
            }
            String therapistImageUrl = null;
            if(episode.getTherapists() != null && !episode.getTherapists().isEmpty()){
                therapistImageUrl = episode.getTherapists().get(0).getThumbnailUrl();
            }
            // A missing thumbnail becomes an empty string so the split below never sees null.
            therapistImageUrl = therapistImageUrl == null ? "" : therapistImageUrl;
            String[] imagePathStrings = TextUtils.split(therapistImageUrl, Pattern.quote("?"));
            String cleanImageUrl =  "https:" + (imagePathStrings.length > 1 ? imagePathStrings[0] : therapistImageUrl);

            // A new loader is built on every bind with the session's authorization headers. The
            // cleaned URL goes through Common.getRedirectQueryParamUrl before loading, together
            // with the user placeholder drawable.
            ImageLoader imageLoader = new ImageLoader(context, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            imageLoader.loadImage(Common.getRedirectQueryParamUrl(cleanImageUrl), R.drawable.ic_user_placeholder, episodeTherapistImage, context);

            // Each listener captures this bind's episode and is replaced on every bind, so a
            // recycled card reports the right episode id.
            episodeMessageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(episodeDelegate != null){
                        episodeDelegate.openMessages(episode.getObjectId());
                    }
                }
            });

            episodeStatsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(episodeDelegate != null){
                        episodeDelegate.openStats(episode.getObjectId());
                    }
                }
            });

            episodeResourcesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(episodeDelegate != null){
                        episodeDelegate.openResources(episode.getObjectId());
                    }
                }
            });

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(episodeDelegate != null){
                        episodeDelegate.onActionButtonClicked(episode);
                    }
                }
            });

            // A badge shows its count only above zero and is hidden otherwise. Message counts come
            // from MessageManager by episode id, resource counts from TherapyManager by episode.
            int unreadMessageCount = MessageManager.getSharedInstance().getUnreadMessageCountForEpisodeId(context, episode.getObjectId());
            if(unreadMessageCount > 0){
                episodeMessageBadge.setVisibility(View.VISIBLE);
                episodeMessageBadge.setText(String.valueOf(unreadMessageCount));
            }else{
                episodeMessageBadge.setVisibility(View.GONE);
            }

            int unreadResourceCount = TherapyManager.getSharedInstance().getUnreadResourceCount(episode);
            if(unreadResourceCount > 0){
                episodeResourceBadge.setVisibility(View.VISIBLE);
                episodeResourceBadge.setText(String.valueOf(unreadResourceCount));
            }else{
                episodeResourceBadge.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Caches an exercise-set row's views; populateValues fills them from one set, or shows the
     * empty card when given null.
     */
    public class ExerciseSetViewHolder{
        private View exerciseSetCardContainer;
        private View exerciseSetCardEmptyContainer;
        private View exerciseSetDivider;
        private TextView exerciseSetName;
        private TextView exerciseSetFrequency;
        private TextView exerciseSetWorkoutRemain;
        private TextView lastPerformedLabel;
        private TextView lastPerformedValue;
        private TextView nextScheduledLabel;
        private TextView nextScheduledValue;
        private Button exerciseSetProgress;

        public void populateValues(IHHAPI_ExerciseSet exerciseSet, IHHAPI_EpisodeOfCareType type){
            if(exerciseSet != null){
                exerciseSetCardContainer.setVisibility(View.VISIBLE);
                exerciseSetCardEmptyContainer.setVisibility(View.GONE);
               exerciseSetName.setText(exerciseSet.getName());

                // Null exercises count as zero. That drops the count from the frequency text and
                // switches the button to the complete or send-report labels.
                int totalExerciseCount = exerciseSet.getExercises() == null ? 0 : exerciseSet.getExercises().size();
                String frequencyText = getFrequencyText(totalExerciseCount, type, exerciseSet);
                exerciseSetFrequency.setText(frequencyText);

                // set visibility for workout times
                displayWorkoutRemains(exerciseSet, exerciseSetWorkoutRemain);

                String lastPerformedString = getLastWorkoutTimeForExerciseSet(exerciseSet);
                lastPerformedValue.setText(lastPerformedString);

                setNextWorkoutTimeForExerciseSet(nextScheduledValue, exerciseSet);

                String inProgressString = context.getResources().getString(R.string.exercise_set_card_label_in_progress);

                // Without exercises: "complete" when no survey is taken, otherwise "send report"
                if (totalExerciseCount == 0) {
                    if (exerciseSet.isDoNotSurvey()) {
                        exerciseSetProgress.setText(context.getString(R.string.activity_exercise_perform_button_complete));
                    } else {
                        exerciseSetProgress.setText(context.getString(R.string.exercise_set_progress_send_report));
                    }
                // For in progress state - might be resume or workout progress
                } else {
                    // A current workout holding at least one exercise id counts as started, so the
                    // label offers to resume rather than start.
                    if (exerciseSet.getCurrentWorkout() != null && exerciseSet.getCurrentWorkout().getExerciseIds() != null && exerciseSet.getCurrentWorkout().getExerciseIds().length > 0) {
                        exerciseSetProgress.setText(context.getString(R.string.exercise_set_progress_resume_workout));
                    } else {
                        // When all-done is allowed, show "start workout and log" instead of "start workout"
                        if (exerciseSet.isAllowAllDone()) {
                            exerciseSetProgress.setText(context.getString(R.string.exercise_set_progress_start_log_workout));
                            // Default label "Start workout"
                        } else {
                            exerciseSetProgress.setText(context.getString(R.string.exercise_set_progress_start_workout));
                        }
                    }
                }
                // The label is set either way; only the background colour shows whether the set
                // can be started now, using the same two checks as the row click. A daily set last
                // done 30 minutes ago stays gray until two hours have passed.
                boolean shouldBeEnabled = !isWorkoutOnlyWhenDue(exerciseSet) && shouldAllowToPerformBasedOnLastCompletedTime(exerciseSet);
                exerciseSetProgress.setBackgroundResource(shouldBeEnabled ? R.drawable.green_button_rounded_corner_background : R.drawable.gray_button_rounded_corner_background);
            }else{
                exerciseSetCardContainer.setVisibility(View.GONE);
                exerciseSetCardEmptyContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives every user action from the cards; the first three callbacks get the episode's
     * object id, the last two the bound object itself.
     */
    public interface EpisodeItemDelegate{
        void openMessages(String episodeId);
        void openStats(String episodeId);
        void openResources(String episodeId);
        void openExerciseSet(IHHAPI_ExerciseSet activeExerciseSet);
        void onActionButtonClicked(IHHAPI_Episode activeEpisode);
    }

    /**
     * True only when the set is flagged due-only and its next exercise day is known and in the
     * future. Due today (0), overdue (negative) or unknown (null) still allows starting.
     */
    private boolean isWorkoutOnlyWhenDue(IHHAPI_ExerciseSet exerciseSet) {
        return exerciseSet.isWorkoutOnlyWhenDue() && exerciseSet.getNextExerciseDay() != null && exerciseSet.getNextExerciseDay() > 0;
    }

    /**
     * The remaining-count line appears only for sets done more than once per day. Frequency 3 with
     * 1 workout today gives "(2 times remain)", and 3 or more done gives the finished text. A null
     * frequency skips the period check; non-numeric text throws NumberFormatException.
     */
    private void displayWorkoutRemains(IHHAPI_ExerciseSet exerciseSet, TextView exerciseSetWorkoutRemain) {
        // set visibility for workout times
        if (exerciseSet.getFrequency() != null && Integer.parseInt(exerciseSet.getFrequency()) > 1
                && exerciseSet.getFrequencyPeriod().equals("day")) {
            exerciseSetWorkoutRemain.setVisibility(View.VISIBLE);
            int workoutTimesRemain = Integer.parseInt(exerciseSet.getFrequency()) - exerciseSet.getWorkoutsToday();
            if (workoutTimesRemain <= 0) {
                exerciseSetWorkoutRemain.setText("(Finished for today)");
            } else if (workoutTimesRemain == 1) {
                exerciseSetWorkoutRemain.setText("(1 time remains)");
            } else {
                exerciseSetWorkoutRemain.setText("(" + workoutTimesRemain + " times remain)");
            }
        } else {
            exerciseSetWorkoutRemain.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the relative text used for "last performed" and in the lock-out alert. A null or
     * future time gives "Not yet". Different calendar days are counted by getDifferenceInDays, so
     * 23:30 yesterday seen at 00:10 today reads "1 day ago" though only 40 minutes passed. On the
     * same day the elapsed time is truncated to the largest whole unit: 150 minutes is "2 hours
     * ago", 59 seconds "59 seconds ago", under one second "moments ago".
     */
    private String getLastWorkoutTimeForExerciseSet(IHHAPI_ExerciseSet exerciseSet) {
        // Check whether the date is the same, one day different or a few days different.
        String lastExerciseTimeString = null;
        // The current instant is read once, so the millisecond difference and the day difference
        // below measure from the same moment.
        Date now = new Date();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);

        Date lastExerciseTime = exerciseSet.getLastExerciseTime();
        if (lastExerciseTime == null) {
            lastExerciseTimeString = "Not yet";
        } else {

            Calendar lastExerciseTimeCal = Calendar.getInstance();
            lastExerciseTimeCal.setTime(lastExerciseTime);

            long differenceInMilli = (nowCal.getTimeInMillis() - lastExerciseTimeCal.getTimeInMillis());

            if (differenceInMilli <= 0) {
                lastExerciseTimeString = "Not yet";
            } else {
                long differenceInDays = getDifferenceInDays(now, lastExerciseTime);
                if (differenceInDays != 0) {
                    // Few days different
                    if (differenceInDays > 1) {
                        lastExerciseTimeString = differenceInDays + " days ago";
                    } else {
                        lastExerciseTimeString = differenceInDays + " day ago";
                    }
                } else {

                    // Integer division truncates, so 119 minutes still reads "1 hour ago".
                    long differnceInHours = (differenceInMilli / 3600000);
                    if (differnceInHours > 0) {
                        if (differnceInHours > 1) {
                            lastExerciseTimeString = differnceInHours + " hours ago";
                        } else {
                            lastExerciseTimeString = differnceInHours + " hour ago";
                        }
                    } else {
                        long differnceInMinuts = (differenceInMilli / 60000);
                        if (differnceInMinuts > 0) {
                            if (differnceInMinuts > 1) {
                                lastExerciseTimeString = differnceInMinuts + " minutes ago";
                            } else {
                                lastExerciseTimeString = differnceInMinuts + " minute ago";
                            }
                        } else {
                            long differnceInSeconds = (differenceInMilli / 1000);
                            if (differnceInSeconds > 0) {
                                if (differnceInSeconds > 1) {
                                    lastExerciseTimeString = differnceInSeconds + " seconds ago";
                                } else {
                                    lastExerciseTimeString = differnceInSeconds + " second ago";
                                }
                            } else {
                                lastExerciseTimeString = "moments ago";
                            }
                        }
                    }
                }
            }
        }
        return lastExerciseTimeString;
    }

    /**
     * Ignores the frequency and always returns 2, so every daily set is locked for two hours after
     * its last exercise time.
     */
    private float hoursToDisableExerciseSetAfterCompletingForFrequency(int frequency) {
        return 2;
    }

    /**
     * Locks only sets whose period is "day" and that have a last exercise time; any other period,
     * or no last time, allows starting. The 2 hours become 7200 seconds added to the last exercise
     * time, so a set last done at 09:00 is allowed only strictly after 11:00:00. The period is
     * compared without a null check, and the frequency is parsed, which throws on non-numeric
     * text.
     */
    private boolean shouldAllowToPerformBasedOnLastCompletedTime(IHHAPI_ExerciseSet exerciseSet) {
        if (exerciseSet.getFrequencyPeriod().equals("day") && exerciseSet.getLastExerciseTime() != null) {
            int enableAfterTimeInSec = (int) (hoursToDisableExerciseSetAfterCompletingForFrequency(Integer.parseInt(exerciseSet.getFrequency())) * 3600.0f);

            Calendar cal = Calendar.getInstance();
            cal.setTime(exerciseSet.getLastExerciseTime());
            cal.add(Calendar.SECOND, enableAfterTimeInSec);

            Date now = new Date();
            Date enableAfterDate = cal.getTime();
            return now.after(enableAfterDate);
        } else {
            return true;
        }
    }


    /**
     * Counts calendar days by moving both instants to local midnight before subtracting, so dates
     * matter, not elapsed hours: Tuesday 08:00 against Monday 22:00 gives 1. Positive when date1
     * falls on the later day, and the division truncates toward zero.
     */
    private long getDifferenceInDays(Date date1, Date date2) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date1);
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);

        Calendar lastExerciseTimeCal = Calendar.getInstance();
        lastExerciseTimeCal.setTime(date2);
        lastExerciseTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        lastExerciseTimeCal.set(Calendar.MINUTE, 0);
        lastExerciseTimeCal.set(Calendar.SECOND, 0);
        lastExerciseTimeCal.set(Calendar.MILLISECOND, 0);

        long differenceInMilli = (dateCal.getTimeInMillis() - lastExerciseTimeCal.getTimeInMillis());
        return differenceInMilli / 86400000;
    }

    /**
     * Maps the next-exercise-day offset to a label and colour: 0 is today in green, 1 tomorrow,
     * above 1 the weekday name, negative overdue in the overdue colour. A null offset is also
     * shown as overdue. Every branch sets a colour, so a recycled view never keeps an old one.
     */
    private void setNextWorkoutTimeForExerciseSet(TextView nextScheduledValue, IHHAPI_ExerciseSet exerciseSet) {
        Integer nextExerciseDay = exerciseSet.getNextExerciseDay();
        if (nextExerciseDay != null) {
            if (nextExerciseDay == Constants.EXERCISE_SET_NEXT_WORKOUT_TODAY) {
                nextScheduledValue.setText(context.getString(R.string.exercise_set_card_label_next_workout_today));
                nextScheduledValue.setTextColor(context.getResources().getColor(R.color.text_green_color));
            } else if (nextExerciseDay == Constants.EXERCISE_SET_NEXT_WORKOUT_TOMORROW) {
                nextScheduledValue.setText(context.getString(R.string.exercise_set_card_label_next_workout_tomorrow));
                nextScheduledValue.setTextColor(context.getResources().getColor(R.color.text_black_color));
            } else if (nextExerciseDay < 0) {
                nextScheduledValue.setText(context.getString(R.string.exercise_set_card_label_next_workout_overdue));
                nextScheduledValue.setTextColor(context.getResources().getColor(R.color.text_overdue_color));
            } else if (nextExerciseDay > 1) {
                nextScheduledValue.setText(findDayOfTheWeek(nextExerciseDay));
                nextScheduledValue.setTextColor(context.getResources().getColor(R.color.text_black_color));
            }
        } else {
            nextScheduledValue.setText(context.getString(R.string.exercise_set_card_label_next_workout_overdue));
            nextScheduledValue.setTextColor(context.getResources().getColor(R.color.text_overdue_color));
        }
    }

    /**
     * Builds text such as "3 activities every other day" from the exercise count and the per-day
     * frequency. It uses the episode type's singular and plural terms when present and
     * "activity"/"activities" otherwise. With no exercises only the times part remains; with no
     * per-day frequency only the count part remains, keeping its trailing space.
     */
    private String getFrequencyText(int totalExerciseCount, IHHAPI_EpisodeOfCareType type, IHHAPI_ExerciseSet exerciseSet) {
        String frequencyText = "";

        String activitySingular = "activity";
        String activityPlural = "activities";

        if (type != null) {
            if (type.getActivityTermSingular() != null){
                activitySingular = type.getActivityTermSingular();
            }
            if (type.getActivityTermPlural() != null){
                activityPlural = type.getActivityTermPlural();
            }

        }

        // Exercise Text
        if (totalExerciseCount == 0) {
            frequencyText = "";
        } else if (totalExerciseCount == 1) {
            frequencyText += totalExerciseCount + " " + activitySingular + " ";
        } else {
            frequencyText += totalExerciseCount + " " + activityPlural + " ";
        }

        // Times Text
        if (exerciseSet.getFrequencyPerDay() != null) {
            double numOfTimesPerDay = exerciseSet.getFrequencyPerDay();

            // Below one per week the text becomes a day interval: 0.1 per day gives round(1/0.1) =
            // 10, "every 10 days".
            if (numOfTimesPerDay < 0.14285714285714285) {        // less often than once a week
                int days = (int) Math.round(1 / numOfTimesPerDay);
                frequencyText += "every " + days + " days";

            } else {
                String numberOfTimes;
                String period;

                // Each threshold is a midpoint between n/7 and (n+1)/7, so a rate rounds to the
                // nearest whole number of times per week. For example 0.25 per day (1.75 a week)
                // is below 2.5/7 and becomes 2 a week. Exactly 1/7 lands here as once a week.
                if (numOfTimesPerDay <= 0.21428571428571427) {        // 1*/week = 0.14285714 (daily)
                    numberOfTimes = "1";
                    period = "week";

                } else if (numOfTimesPerDay < 0.35714285714285715) {        // 2*/week = 0.2857142857 (daily)
                    numberOfTimes = "2";
                    period = "week";

                } else if (numOfTimesPerDay < 0.5) {        // 3*/week = 0.4285714 (daily)
                    numberOfTimes = "3";
                    period = "week";

                } else if (numOfTimesPerDay < 0.6428571428571429) {        // 4*/week = 0.57142857 (daily)
                    numberOfTimes = "4";
                    period = "week";

                } else if (numOfTimesPerDay < 0.7857142857142857) {        // 5*/week = 0.7142857 (daily)
                    numberOfTimes = "5";
                    period = "week";

                } else if (numOfTimesPerDay < 0.9285714285714286) {        // 6*/week = 0.8571428571428572 (daily)
                    numberOfTimes = "6";
                    period = "week";

                } else {            // daily and more
                    // From 6.5 a week up the rate is rounded per day: 1.0 gives "once a day", 2.4
                    // gives "2 times a day".
                    numberOfTimes = String.valueOf((int) Math.round(numOfTimesPerDay));
                    period = "day";
                }

                if (numberOfTimes.equals("1")) {           // 1 time
                    frequencyText += "once a " + period;
                } else if (numberOfTimes.equals("4") && period.equals("week")) {           // special case for every other day
                    // Four times a week is worded as every other day rather than "4 times a week".
                    frequencyText += "every other day";
                } else {
                    frequencyText += numberOfTimes + " times a " + period;
                }
            }
        }

        return frequencyText;
    }

    /**
     * Adds the offset to today's date and returns the full weekday name in the device locale; 3 on
     * a Monday gives Thursday. Offsets of a week or more still give only a weekday name.
     */
    private String findDayOfTheWeek(Integer nextExerciseDay) {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        cal.add(Calendar.DAY_OF_MONTH, nextExerciseDay);
        return (String) DateFormat.format("EEEE", cal.getTime());
    }
    /**
     * Supplies the singular activity term for the lock-out alert, falling back to "activity" when
     * the episode, its type or the term is missing.
     */
    private String getActivityTerm(IHHAPI_Episode selectedEpisode) {
        String activityTerm = "activity";
        if (selectedEpisode != null && selectedEpisode.getType() != null && selectedEpisode.getType().getActivityTermSingular() != null){
            activityTerm = selectedEpisode.getType().getActivityTermSingular();
        }
        return activityTerm;
    }
}
