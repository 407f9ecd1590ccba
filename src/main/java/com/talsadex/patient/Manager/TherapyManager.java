/*
 * Keeps a patient's therapy data (episodes, exercise sets, workouts and resources) in step between
 * the web services and the local repositories, and downloads exercise and resource media to
 * external storage through a bound download service. downloadTherapyData starts a chain in which
 * the episodes response is reconciled into the database, then one workout request is started for
 * each stored exercise set. taskCompleted counts started and completed requests and reports
 * success once the counts meet, or reports the first non-cancellation error and cancels the rest.
 * Workouts are uploaded by POST when new and by PUT when they exist, and a PUT conflict is settled
 * by refetching, merging and resending. Media downloads record pending names in downloadingItems,
 * and the callback that empties that list notifies the user and stops the service.
 */
package com.talsadex.patient.Manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.talsadex.patient.Model.IHHAPI_Clinic;
import com.talsadex.patient.Model.IHHAPI_CustomAttribute;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_EpisodeOfCareType;
import com.talsadex.patient.Model.IHHAPI_EpisodeWorkflow;
import com.talsadex.patient.Model.IHHAPI_Exercise;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.Model.IHHAPI_Measure;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_Preset;
import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.Model.IHHAPI_ResourceMaterial;
import com.talsadex.patient.Model.IHHAPI_Therapist;
import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.Model.IHHAPI_WorkoutMeasure;
import com.talsadex.patient.Model.Reminder;
import com.talsadex.patient.R;
import com.talsadex.patient.Repository.ClinicRepository;
import com.talsadex.patient.Repository.CustomAttributeRepository;
import com.talsadex.patient.Repository.EpisodeOfCareTypeRepository;
import com.talsadex.patient.Repository.EpisodeRepository;
import com.talsadex.patient.Repository.EpisodeWorkflowRepository;
import com.talsadex.patient.Repository.ExerciseRepository;
import com.talsadex.patient.Repository.ExerciseSetRepository;
import com.talsadex.patient.Repository.MeasureRepository;
import com.talsadex.patient.Repository.PatientRepository;
import com.talsadex.patient.Repository.PersonTherapistRepository;
import com.talsadex.patient.Repository.PresetRepository;
import com.talsadex.patient.Repository.ResourceRepository;
import com.talsadex.patient.Repository.WorkoutMeasureRepository;
import com.talsadex.patient.Repository.WorkoutRepository;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.DowloadMediaService;
import com.talsadex.patient.Utility.FileDownloader;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.GetEpisodesWebService;
import com.talsadex.patient.WebService.GetExerciseSetsWebService;
import com.talsadex.patient.WebService.GetWorkoutsWebService;
import com.talsadex.patient.WebService.PostWorkoutWebService;
import com.talsadex.patient.WebService.PutResourceWebService;
import com.talsadex.patient.WebService.PutWorkoutWebService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A single shared instance holds the cached lists, the download counters and the service binding,
 * so all callers see the same state until resetManager drops the instance.
 */
public class TherapyManager {
	
	public static final String DEBUG_TAG = "TherapyManager";

	/**
	 * Created lazily by getSharedInstance and cleared by resetManager; anonymous listeners created
	 * earlier still point at the instance that created them.
	 */
	private static TherapyManager sharedInstance = null;
	
	/**
	 * Overwritten by the episodes web service result and again by every getEpisodeArray call,
	 * which reloads it from the database, so it holds whichever of the two ran last.
	 */
	private List<IHHAPI_Episode> episodeArray;
	/**
	 * Reloaded from storage by getExerciseSetArray and by taskCompleted after the episodes stage;
	 * taskCompleted walks this list to start one workout request per set.
	 */
	private List<IHHAPI_ExerciseSet> exerciseSetArray;
	/**
	 * Workout held in memory for callers between screens; nothing in this class saves or uploads
	 * it on its own.
	 */
	private IHHAPI_Workout tempWorkout;
	
	/**
	 * Receives the outcome of a public operation; success paths here pass a freshly constructed
	 * AppError, and callers compare its code with AppError.NO_ERROR.
	 */
	public interface TherapyManagerListener {
		public void onCompletion(AppError error);
	}
	/**
	 * Receives the local path that FileDownloader reports for a fetched file.
	 */
	public interface TherapyManagerFileDownloadListener {
		public void onCompletion(String filePath);
	}
	
	// Managers
	private Context managerContext = null;

	// Services
	private ArrayList<WebService> activeWebServices;

	// Download data management
	private static final int TASK_GET_EPISODES = 1;
	/**
	 * Stage ids passed back through TaskCompletedListener so taskCompleted knows which request
	 * finished; the PUT and POST ids only reach upload callers and are not handled by the switch
	 * in taskCompleted.
	 */
	private static final int TASK_GET_EXERCISE_SETS = 2;
	private static final int TASK_GET_WORKOUTS = 3;
	private static final int TASK_PUT_WORKOUTS = 4;
	private static final int TASK_POST_WORKOUTS = 5;

	/**
	 * taskCompleted finishes the download when completed reaches started. Example with three
	 * stored sets: started is 1 for the episodes request, completed becomes 1, the loop raises
	 * started to 4, and the third workout response brings completed to 4 and ends the chain.
	 */
	private int activeStartedDownloadTasks = 0;
	private int activeCompletedDownloadTasks = 0;
	/**
	 * Blocks a second downloadTherapyData while one runs; cleared on success and on any error.
	 */
	private boolean downloadTaskActive = false;
	/**
	 * Set only when the whole chain succeeds, and read by isTherapyDataOutdated for its one-hour
	 * rule.
	 */
	private Date lastTherapyDataDownloaded;
	/**
	 * Once set by expireTherapyData, isTherapyDataOutdated returns true until the next successful
	 * download clears it.
	 */
	private boolean lastTherapyDataExpired;
	/**
	 * File name prefix for announcement audio; the exercise id is appended so each exercise keeps
	 * its own file.
	 */
	private String AUDIO_FILE_NAME = "Audio_Announcement";
	private ResourceRepository resourceRepository = new ResourceRepository();
	// Added to on the caller's thread and removed from on the download threads.
	private List<String> downloadingItems = Collections.synchronizedList(new ArrayList<String>());
	// Set when a queued download fails, so downloadComplete does not announce the videos as downloaded.
	private volatile boolean mediaDownloadFailed;

	//Download Service
	private DowloadMediaService dowloadMediaService;
	/**
	 * True from onServiceConnected until stopService or onServiceDisconnected;
	 * downloadVideosFromServer uses it to choose between queuing at once and binding first.
	 */
	private boolean mBounded;
	/**
	 * Built by initializeDownloadService and reused by stopService so the same service is stopped.
	 */
	Intent serviceIntent;

	private ArrayList<IHHAPI_ExerciseSet> tempExerciseSetArray = new ArrayList<>();
			

	//Video size
	private static final int ESTIMATED_AVERAGE_VIDEO_SIZE = 8;

	// Public API s
	public static TherapyManager getSharedInstance() {
		// The first call builds the instance and gives it the application context; later calls
		// return that object until resetManager clears it.
		if (sharedInstance == null) {
			sharedInstance = new TherapyManager();
			sharedInstance.managerContext = IHHPatientApplication.getAppContext();
			return sharedInstance;
		}
		return sharedInstance;
	}

	/**
	 * After this the next getSharedInstance builds an instance with empty caches, zeroed counters
	 * and no service binding.
	 */
	public static void resetManager() {
		sharedInstance = null;
	}

	/*
	 * private methods
	 */

	// Download management
	private void downloadEpisodes(final TaskCompletedListener callback) {
		
		// Build the URL parameters
		String timeZoneQuery = getTimeZone();
		// The person id comes from the current session; when it is null the request below is
		// skipped and an error is reported instead.
		String patientIdQuery = UserSessionManager.getSharedUserSessionManager().getPersonId();

		HashMap<String, String> pathVariables = new HashMap<String, String>();
		// Without a person id no path variable is set and no request is made below; the callback
		// is told of the error.
		if (patientIdQuery != null) {
			pathVariables.put("personId", patientIdQuery);
		}
		HashMap<String, String> requestParams = new HashMap<String, String>();
		// Only active episodes are requested, with the device offset from getTimeZone, e.g.
		// "GMT+0530".
		requestParams.put("active", String.valueOf(true));
		requestParams.put("timezone", timeZoneQuery);

		if (patientIdQuery != null) {
			GetEpisodesWebService getEpisodesWebService = new GetEpisodesWebService(pathVariables, requestParams,
					new GetEpisodesWebService.GetEpisodesWebServiceListener() {
						@Override
						public void onCompletion(Object result, AppError error) {
							// The response is saved and reconciled before the callback runs, so
							// taskCompleted's reload of stored exercise sets already reflects this
							// response.
							if (error.getErrorCode() == AppError.NO_ERROR) {
								episodeArray = (ArrayList<IHHAPI_Episode>) result;
								saveEpisodesToDatabase();

								// Media downloads depend on the user's setting and run through the
								// service on their own; the download chain does not wait for them.
								if(UserAppSettingsManager.getSharedInstance().isDownloadMedia()) {
									//to download the videos in the background service
									downloadVideosFromServer();
								}
							}
							// Called on success and failure alike; taskCompleted decides what to
							// do from the error code.
							callback.completedTask(TASK_GET_EPISODES, error);
						}
					});
			// Execute the task
			activeWebServices.add(getEpisodesWebService);
			// The request is tracked in activeWebServices first so cancelAllActiveRequests can
			// stop it.
			getEpisodesWebService.execute();
		} else {
			// Reported as WEBSERVICE_ERROR_UNEXPECTED, so taskCompleted passes it to the listener
			// and cancels other tracked requests.
			callback.completedTask(TASK_GET_EPISODES, new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, "No signed-in person."));
		}
	}

	/**
	 * The "Z" pattern formats with the formatter's default zone, the device zone, not the
	 * calendar's GMT zone, because a Date is only an instant; a device at UTC+05:30 gives "+0530"
	 * and the method returns "GMT+0530".
	 */
	private String getTimeZone() {
		Date date = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("Z");
		String localTime = formatter.format(date);
		return "GMT" + localTime;
	}

	/**
	 * Reads stored episodes, which also refreshes episodeArray, and sums the sizes of non-null set
	 * lists; true as soon as the total is above zero, false when there are no episodes or every
	 * list is null or empty.
	 */
	public boolean doesUserHaveExerciseSets() {

		int count = 0;
		List<IHHAPI_Episode> episodes = getEpisodeArray();
		if (episodes != null) {
			for(IHHAPI_Episode episode : episodes) {
				if (episode.getExerciseSets() != null) {
					if (episode.getExerciseSets().size() == 0) {
						continue;
					} else {
						count = count + episode.getExerciseSets().size();
					}
				}
			}
		}
		return (count > 0);
	}

	/**
	 * Needs episodeArray to hold the fresh server list. Stored sets missing from every fresh
	 * episode are archived and their videos deleted. Stored episodes missing from the fresh list
	 * are archived with their media. Each fresh episode is then saved, which clears its archived
	 * flag again.
	 */
	private void saveEpisodesToDatabase() {

		//Check for deleted exercise sets and delete them
		for (IHHAPI_ExerciseSet exerciseSet : getExerciseSetArray()) {
			// A set counts as deleted until an id match is found; the break only leaves the inner
			// loop, so the outer loop keeps scanning while the flag stays false.
			boolean exerciseSetDeleted = true;
			for (int i = 0; i < episodeArray.size(); i++) {

				IHHAPI_Episode recentEpisode = episodeArray.get(i);
				if (recentEpisode.getExerciseSets() != null) {
					for (int j = 0; j < recentEpisode.getExerciseSets().size(); j++) {
						if (recentEpisode.getExerciseSets().get(j).getObjectId().equals(exerciseSet.getObjectId())) {
							exerciseSetDeleted = false;
							break;
						}
					}
				}
			}
			if (exerciseSetDeleted) {
				// Archiving also removes reminders for this set before the videos are removed from
				// disk.
				archiveExerciseSet(exerciseSet);
				//Delete videos of the exercises in exerciseSet
				deleteMediaForExerciseSet(exerciseSet);
			}
		}

		//Check for deleted episodes and delete them
		for (IHHAPI_Episode episode : getStoredEpisodes()) {
			// Same idea for episodes: an episode is archived only if no fresh episode has its
			// objectId.
			boolean episodeDeleted = true;
			for (int i = 0; i < episodeArray.size(); i++) {
				IHHAPI_Episode recentEpisode = episodeArray.get(i);
				if(episode.getExerciseSets()!=null) {
					tempExerciseSetArray.addAll(episode.getExerciseSets());
				}
				if(recentEpisode.getExerciseSets() != null) {
					for(int j=0;j<recentEpisode.getExerciseSets().size();j++) {
						// Stamps each fresh set with the current time; saveExerciseSet in the
						// final pass stamps it again.
						recentEpisode.getExerciseSets().get(j).setLastGetWorkout(new Date());
					}
				}
				if (recentEpisode.getObjectId().equals(episode.getObjectId())) {
					episodeDeleted = false;
					break;
				}
			}
			if (episodeDeleted) {
				// archiveEpisode also archives each of the episode's sets and removes their
				// reminders.
				archiveEpisode(episode);
				//Delete media of the exercises and resources of this episode
				deleteMediaForEpisode(episode);
			}
		}


		//Save all the episodes
		for (int i = 0; i < episodeArray.size(); i++) {
			IHHAPI_Episode episode = episodeArray.get(i);
			// saveEpisode writes the clinic, therapists, sets, exercises, resources and type
			// before the episode itself.
			saveEpisode(episode);
		}
	}

	/**
	 * To delete the media of all the exercises and resources for the episode
	 * @param episode
	 */
	private void deleteMediaForEpisode(IHHAPI_Episode episode) {
		//Delete exercises videos for the deleted episode
		if(episode.getExerciseSets()!=null){
			// Each set's exercises list is iterated directly and has no null check here.
			for(IHHAPI_ExerciseSet exerciseSet : episode.getExerciseSets()){

				for(IHHAPI_Exercise exercise : exerciseSet.getExercises()) {
					deleteVideosForExercise(exercise);
				}
			}
		}

		if (episode.getResources() != null && !episode.getResources().isEmpty()) {
			for(IHHAPI_Resource resource : episode.getResources()){
				// Only materials with a null or empty URL are handled, the same rule
				// downloadExercises uses to decide which resources to download.
				if(resource.getResourceMaterial().getUrl() == null || resource.getResourceMaterial().getUrl().isEmpty()){
					deleteResourceMedia(resource);
				}
			}
		}
	}

	/**
	 * To delete the videos of all the exercises for the Exercise Set
	 * @param exerciseSet
	 */
	private void deleteMediaForExerciseSet(IHHAPI_ExerciseSet exerciseSet) {
		//Delete exercises videos for the deleted exercise set
		for(IHHAPI_Exercise exercise : exerciseSet.getExercises()) {
			// deleteVideosForExercise also resets both video statuses and saves the exercise.
			deleteVideosForExercise(exercise);
		}
	}

	public IHHAPI_Workout getTempWorkout() {
		return tempWorkout;
	}

	public void setTempWorkout(IHHAPI_Workout tempWorkout) {
		this.tempWorkout = tempWorkout;
	}

	/**
	 * Afterwards getTempWorkout returns null.
	 */
	public void resetTempWorkout() {
		this.tempWorkout = null;
	}

	/**
	 * Requests the sets of one episode. On success the stored sets of that episode are archived
	 * first, then each returned set is tagged with the episode id and saved, which un-archives it;
	 * sets absent from the response stay archived. The episode is saved again once for every
	 * returned set.
	 */
	private void downloadExerciseSets(final IHHAPI_Episode episode, final TaskCompletedListener callback) {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
		requestParams.put("episodeId", episode.getObjectId());

		GetExerciseSetsWebService getExerciseSetsWebService = new GetExerciseSetsWebService(requestParams,
				new GetExerciseSetsWebService.GetExerciseSetsWebSeriveListener() {
					@Override
					public void onCompletion(Object result, AppError error) {
						if (error.getErrorCode() == AppError.NO_ERROR) {
							ArrayList<IHHAPI_ExerciseSet> recentExerciseSetArray;
							recentExerciseSetArray = (ArrayList<IHHAPI_ExerciseSet>) result;
							// Appended to the cached list, which taskCompleted's
							// TASK_GET_EXERCISE_SETS branch walks to start workout requests.
							exerciseSetArray.addAll(recentExerciseSetArray);
							archiveStoredExerciseSets(episode.getObjectId());
							for (int i = 0; i < recentExerciseSetArray.size(); i++) {
								IHHAPI_ExerciseSet exerciseSet = recentExerciseSetArray.get(i);
								exerciseSet.setEpisodeId(episode.getObjectId());
								saveEpisode(episode);
								saveExerciseSet(exerciseSet);
							}
						}
						callback.completedTask(TASK_GET_EXERCISE_SETS, error);
					}
				});
		activeWebServices.add(getExerciseSetsWebService);
		getExerciseSetsWebService.execute();
	}

	/**
	 * Asks for the set's unfinished workouts (finished=false), with person, episode and set ids in
	 * the path; the episode id comes from the set, so the set must already carry it.
	 */
	private void downloadWorkouts(final IHHAPI_ExerciseSet exerciseSet, final TaskCompletedListener callback) {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
		requestParams.put("episodeId", exerciseSet.getEpisodeId());
		requestParams.put("exerciseSetId", exerciseSet.getObjectId());

		HashMap<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("finished", String.valueOf(false));

		GetWorkoutsWebService getWorkoutsWebService = new GetWorkoutsWebService(requestParams, queryParams,
				new GetWorkoutsWebService.GetWorkoutsWebServiceListener() {
					@Override
					public void onCompletion(Object result, AppError error) {
						if (error.getErrorCode() == AppError.NO_ERROR) {
							// This time stamp feeds isWorkoutDataOutdated; saveExerciseSet below
							// also stamps the time of saving.
							exerciseSet.setLastGetWorkout(new Date());
							ArrayList<IHHAPI_Workout> recentWorkoutArray = (ArrayList<IHHAPI_Workout>) result;
							Log.d(DEBUG_TAG, "Ex Id : " + exerciseSet.getObjectId() + "  Workout : " + recentWorkoutArray);
							// A set whose newest unfinished workout is missing (none, or only
							// placeholder ids), or has a finish date, ends up with no current
							// workout, so the next submission creates a new one.
							if (recentWorkoutArray != null && recentWorkoutArray.size() > 0) {
								// getRecentWorkout ignores placeholder ids and picks the latest
								// start time.
								IHHAPI_Workout recentWorkout = getRecentWorkout(recentWorkoutArray);
								if (recentWorkout != null && recentWorkout.getFinished() == null) {
									exerciseSet.setCurrentWorkout(recentWorkout);
									Log.d(DEBUG_TAG, "Workout downloaded:" + recentWorkout.getObjectId());
									// The workout and its measures are stored before the set, so
									// the set's stored current workout has a matching row.
									saveWorkout(recentWorkout);
								} else {
									exerciseSet.setCurrentWorkout(null);
								}
								// Persists the set with either its new current workout or null.
								saveExerciseSet(exerciseSet);
							} else {
								Log.d(DEBUG_TAG, "No workout for the exercise set:" + exerciseSet.getObjectId());
								exerciseSet.setCurrentWorkout(null);
								saveExerciseSet(exerciseSet);
							}
						}
						callback.completedTask(TASK_GET_WORKOUTS, error);
					}
				});
		activeWebServices.add(getWorkoutsWebService);
		getWorkoutsWebService.execute();
	}
	
	/**
	 * POSTs a workout for the set. On success the returned workout, which has the server's id,
	 * becomes the set's current workout and both are stored; a null result leaves the set as it
	 * was but is still reported with the success error.
	 */
	private void uploadNewWorkout(final IHHAPI_ExerciseSet exerciseSet, final IHHAPI_Workout workout, final TaskCompletedListener callback) {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
		requestParams.put("episodeId", exerciseSet.getEpisodeId());
		requestParams.put("exerciseSetId", exerciseSet.getObjectId());

		PostWorkoutWebService postWorkoutWebService = new PostWorkoutWebService(workout, requestParams,
				new PostWorkoutWebService.PostWorkoutWebServiceListener() {
					@Override
					public void onCompletion(Object result, AppError error) {
						if (error.getErrorCode() == AppError.NO_ERROR) {
							Log.d(DEBUG_TAG, "Upload new workout completed.");
							IHHAPI_Workout workout = (IHHAPI_Workout) result;
							if (workout != null) {
								exerciseSet.setCurrentWorkout(workout);
								saveWorkout(workout);
								saveExerciseSet(exerciseSet);
							}
						} else {
							Log.d(DEBUG_TAG, "Upload new workout failed.");
						}
						// The callback gets the error whether or not the upload worked.
						callback.completedTask(TASK_POST_WORKOUTS, error);
					}
				});
		activeWebServices.add(postWorkoutWebService);
		postWorkoutWebService.execute();
	}
	
	/**
	 * PUTs the workout to its server id, so the workout must already have an objectId.
	 */
	private void uploadExistingWorkout(final IHHAPI_ExerciseSet exerciseSet, final IHHAPI_Workout workout, final TaskCompletedListener callback) {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
		requestParams.put("episodeId", exerciseSet.getEpisodeId());
		requestParams.put("exerciseSetId", exerciseSet.getObjectId());
		requestParams.put("workoutId", workout.getObjectId());

		PutWorkoutWebService putWorkoutWebService = new PutWorkoutWebService(workout, requestParams,
				new PutWorkoutWebService.PutWorkoutWebServiceListener() {
					@Override
					public void onCompletion(Object result, AppError error) {
						if (error.getErrorCode() == AppError.NO_ERROR) {
							Log.d(DEBUG_TAG, "Upload existing workout completed..");
							IHHAPI_Workout workout = (IHHAPI_Workout) result;
							if (workout != null) {
								exerciseSet.setCurrentWorkout(workout);
								saveWorkout(workout);
								saveExerciseSet(exerciseSet);
							}
							// On success the server copy replaces the set's current workout, as in
							// uploadNewWorkout.
							callback.completedTask(TASK_PUT_WORKOUTS, error);
						} else if (error.isUpdateConflictError()) {
							// A conflict is not reported at once; the callback waits for the
							// fetch-merge-resend flow and then reports its result under
							// TASK_PUT_WORKOUTS.
							handlePutWorkoutConflict(exerciseSet, workout, new TaskCompletedListener() {
								@Override
								public void completedTask(int taskId, AppError error) {
									callback.completedTask(TASK_PUT_WORKOUTS, error);
								}
							});
						}else {
							Log.d(DEBUG_TAG, "Upload existing workout failed.");
							callback.completedTask(TASK_PUT_WORKOUTS, error);
						}
					}
				});
		activeWebServices.add(putWorkoutWebService);
		putWorkoutWebService.execute();
	}
	
	/**
	 * Resolves an update conflict. It fetches the server's current workout, merges the local
	 * workout into it, and sends the merged result back. A failed fetch, or a server with no
	 * unfinished workout to merge into, is reported as an error.
	 */
	private void handlePutWorkoutConflict(final IHHAPI_ExerciseSet exerciseSet, final IHHAPI_Workout workout, final TaskCompletedListener callback) {
		// downloadWorkouts saves the server's current workout on the set before this callback
		// runs.
		downloadWorkouts(exerciseSet, new TaskCompletedListener() {
			@Override
			public void completedTask(int taskId, AppError error) {
				// Reads the set back from storage to get the current workout that downloadWorkouts
				// just saved.
				IHHAPI_ExerciseSet currentExerciseSet = getExerciseSet(exerciseSet.getObjectId());
				if (error.getErrorCode() != AppError.NO_ERROR || currentExerciseSet.getCurrentWorkout() == null) {
					// A failed fetch passes its own error on; a successful fetch with no
					// unfinished workout becomes a conflict error.
					callback.completedTask(TASK_GET_WORKOUTS, error.getErrorCode() != AppError.NO_ERROR ? error : new AppError(AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_UPDATE_CONFLICT, "No current workout to merge into."));
					return;
				}
				// The local changes are merged into the server's copy, which is then sent back.
				currentExerciseSet.getCurrentWorkout().combineWithWorkout(workout);
				
				// If the resend conflicts again, uploadExistingWorkout enters this method again;
				// each further conflict starts another round.
				uploadExistingWorkout(currentExerciseSet, currentExerciseSet.getCurrentWorkout(), new TaskCompletedListener() {
					@Override
					public void completedTask(int taskId, AppError error) {
						// Reported as TASK_GET_WORKOUTS, but the wrapper in uploadExistingWorkout
						// reports it to its caller as TASK_PUT_WORKOUTS.
						callback.completedTask(TASK_GET_WORKOUTS, error);
					}
				});
			}
		});
	}

	/*
	 * getter and setters
	 */

	public List<IHHAPI_Episode> getEpisodeArray() {
		// Reads from the database on every call, so callers see stored state and the cached field
		// is replaced.
		episodeArray = getStoredEpisodes();
		return episodeArray;
	}

	public void setEpisodeArray(ArrayList<IHHAPI_Episode> episodeArray) {
		// Only sets the field; the next getEpisodeArray call replaces it from the database.
		this.episodeArray = episodeArray;
	}

	public IHHAPI_Episode getEpisode(String episodeId) {
		return getStoredEpisode(episodeId);
	}

	public List<IHHAPI_ExerciseSet> getExerciseSetArray() {
		// Reads from the database on every call and replaces the cached list.
		exerciseSetArray = getStoredExerciseSets();
		return exerciseSetArray;
	}

	public IHHAPI_ExerciseSet getExerciseSet(String exerciseSetId) {
		return getStoredExerciseSet(exerciseSetId);
	}

	/**
	 * Searches the stored set's exercises by id; returns null when the set is not stored or no
	 * exercise matches. The exercises list is used without a null check.
	 */
	public IHHAPI_Exercise getExercise(String exerciseSetId, String exerciseId) {
		IHHAPI_ExerciseSet exerciseSet = getExerciseSet(exerciseSetId);
		if (exerciseSet == null) {
			return null;
		}
		IHHAPI_Exercise exercise = null;

		for (int i = 0; i < exerciseSet.getExercises().size(); i++) {
			if (exerciseSet.getExercises().get(i).getObjectId().equals(exerciseId)) {
				exercise = exerciseSet.getExercises().get(i);
				break;
			}
		}
		return exercise;
	}
	
	/**
	 * Entries whose id is "" or "string" are skipped; of the rest, the one with the latest start
	 * time wins, and a tie keeps the earlier entry. Example: A started at 10:00, "string" at
	 * 11:00, B at 09:00 gives A. An empty list or all skipped gives null. Each kept entry needs a
	 * non-null id and start date.
	 */
	public IHHAPI_Workout getRecentWorkout(ArrayList<IHHAPI_Workout> workouts) {
		IHHAPI_Workout recentWorkout = null;
		for (IHHAPI_Workout workout : workouts) {
			if (workout.getObjectId().equals("") || workout.getObjectId().equals("string")) {
				continue;
			}
			if (recentWorkout == null) {
				recentWorkout = workout;
			} else if (recentWorkout.getStarted().getTime() < workout.getStarted().getTime()) {
				recentWorkout = workout;
			}
		}
		return recentWorkout;
	}	
	
	/**
	 * Check if the exercise is done in the current workout
	 * 
	 * @param exerciseSetId
	 * @param exerciseId
	 * @return
	 */
	public boolean isExerciseCompletedInCurrentWorkout(String exerciseSetId, String exerciseId) {
		// Reads the stored set, so the answer reflects the last saved current workout, not unsaved
		// edits.
		IHHAPI_ExerciseSet exerciseSet = getExerciseSet(exerciseSetId);
		IHHAPI_Workout workout = exerciseSet.getCurrentWorkout();
		// An exercise counts as done when its id is in the current workout's exerciseIds.
		if (workout != null && workout.getExerciseIds() != null) {
			String[] exerciseIdArray = workout.getExerciseIds();
			for (String recentExerciseId : exerciseIdArray) {
				if (recentExerciseId.equals(exerciseId)) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Public methods
	 */
	
	// Terms of service
	public boolean isTermsAndConditionsAccepted() {
		return UsageDataManager.getSharedInstance().isTermsOfServicesAccepted();
	}

	public void termsAndConditionsAccepted() {
		UsageDataManager.getSharedInstance().setTermsOfServicesAccepted(true);
	}
	
	// Usage data management
	public boolean isPreWorkoutFeedbackNeeded(String episodeId) {
		// With no stored date, getLastFeedbackDate returns null and feedback is needed.
		Date lastFeedbackDate = getLastFeedbackDate(episodeId);
		if (lastFeedbackDate != null) {
			// Check if the last feedback was before today
			Date today = new Date();
			
			// Both dates are formatted to calendar days in the device zone and parsed back to
			// midnight, so only the day matters. Example: feedback at 23:50 yesterday and now
			// 00:10 gives different days and returns true; any time earlier today returns false.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			String todayDate = formatter.format(today);
			String lastFeedbackDateString = formatter.format(lastFeedbackDate);
			
			Log.d(DEBUG_TAG, "Last feedback:"+lastFeedbackDateString+" today:"+todayDate);
			
			try {
				Date date1 = formatter.parse(todayDate);
				Date date2 = formatter.parse(lastFeedbackDateString);
				// A last feedback on a later day than today, e.g. after the clock was moved back,
				// also gives false.
				if (date1.after(date2)) {
					return true;
				} else {
					Log.d(DEBUG_TAG, "Feedback for today already done.");
					return false;	
				}
			} catch (ParseException e) {
				// A parse failure is treated as feedback not needed.
				e.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Records today first, so the prompt is not shown again even if the uploads fail. For each set
	 * it POSTs a new workout carrying the measures or PUTs the current one with its measures
	 * replaced; results are ignored. Requests are added to the current activeWebServices list, so
	 * one must already have been made by an earlier download or upload call.
	 */
	public void submitPreWorkoutFeedback(IHHAPI_Episode episode, ArrayList<IHHAPI_WorkoutMeasure> defaultMeasures) {
		saveLastFeedbackDate(episode.getObjectId(), new Date());
		// The episode's set list is iterated without a null check.
		for (IHHAPI_ExerciseSet exerciseSet : episode.getExerciseSets()) {
			Log.d(DEBUG_TAG, "workout for exercise set:"+exerciseSet.getObjectId());
			if (exerciseSet.getCurrentWorkout() == null) {
				IHHAPI_Workout workout = new IHHAPI_Workout();
				workout.setMeasures(defaultMeasures);
				
				uploadNewWorkout(exerciseSet, workout, new TaskCompletedListener() {
					@Override
					public void completedTask(int taskId, AppError error) {
					}
				});
			} else {
				IHHAPI_Workout currentWorkout = exerciseSet.getCurrentWorkout();
				currentWorkout.setMeasures(defaultMeasures);
				
				uploadExistingWorkout(exerciseSet, currentWorkout, new TaskCompletedListener() {
					@Override
					public void completedTask(int taskId, AppError error) {
					}
				});
			}
		}
	}

	/**
	 * To check if Reminder is set for specific Exercise Set
	 * @param exerciseSetId
	 * @return reminder status
	 */
	public boolean isReminderPresent(String exerciseSetId) {

		return UserAppSettingsManager.getSharedInstance().isReminderPresent(exerciseSetId);
	}

	/**
	 * Records today as if feedback were given, so isPreWorkoutFeedbackNeeded returns false until
	 * the date changes; nothing is uploaded.
	 */
	public void cancelPreWorkoutFeedback(String episodeId) {
		saveLastFeedbackDate(episodeId, new Date());
	}
	
	// Download management
	public boolean isTherapyDataOutdated() {
		// True when no download has finished yet, when the data was expired, or when the last
		// download is over an hour old.
		if (lastTherapyDataDownloaded == null) {
			return true;
		}
		if (lastTherapyDataExpired) {
			return true;
		}
		Date today = new Date();
		long timeDiff = today.getTime() - lastTherapyDataDownloaded.getTime();
		
		Log.d(DEBUG_TAG, "Last download:"+( timeDiff / (60*1000))+" minutes ago.");
		
		// Strictly more than 3,600,000 ms: 61 minutes ago gives 3,660,000 and true, exactly 60
		// minutes gives false.
		if (timeDiff > (60 * 1000 * 60)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same one-hour rule applied to a set's last workout fetch; a null time counts as outdated.
	 */
	public boolean isWorkoutDataOutdated(Date lastGetWorkout) {
		if (lastGetWorkout == null) {
			return true;
		}
		Date today = new Date();
		long timeDiff = today.getTime() - lastGetWorkout.getTime();
		
		if (timeDiff > (60 * 1000 * 60)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void expireTherapyData() {
		// Takes effect on the next isTherapyDataOutdated call and lasts until a download succeeds.
		lastTherapyDataExpired = true;
	}

	public void downloadTherapyData(final TherapyManagerListener downloaderListener) {
		
		// A call made while a download runs is answered at once with a default AppError; it does
		// not wait for the running download.
		if (downloadTaskActive) {
			downloaderListener.onCompletion(new AppError());
		} else {
		
			// started begins at 1 for the episodes request; the list is replaced so
			// cancelAllActiveRequests only reaches this run's requests.
			activeCompletedDownloadTasks = 0;
			activeStartedDownloadTasks = 1;
			downloadTaskActive = true;
			activeWebServices = new ArrayList<WebService>();			
			downloadEpisodes(new TaskCompletedListener() {
				@Override
				public void completedTask(int taskId, AppError error) {
					taskCompleted(taskId, error, downloaderListener);
				}
			});
		}
	}
	
	/**
	 * On error the active flag is cleared and completed is not counted. Cancellation errors get no
	 * callback, so a request cancelled here that reports WEBSERVICE_ERROR_CANCELLED does not call
	 * the listener a second time. Other errors reach the listener before the remaining tracked
	 * requests are cancelled.
	 */
	private void taskCompleted(int taskId, AppError error, TherapyManagerListener callbackListener) {
		if (error.getErrorCode() != AppError.NO_ERROR) {
			// Something went wrong
			downloadTaskActive = false;
			if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED)  {
				callbackListener.onCompletion(error);
				cancelAllActiveRequests();
			}
		} else {
			activeCompletedDownloadTasks++;
			switch (taskId) {
				case TASK_GET_EPISODES:
					// Reloaded from storage, which saveEpisodesToDatabase has already brought in
					// line with the server.
					exerciseSetArray = getStoredExerciseSets();
					// Guard for the counts; at this stage started is 1, so the first completion
					// passes.
					if (activeCompletedDownloadTasks >= activeStartedDownloadTasks) {
						if (exerciseSetArray.size() != 0) {
							for (int i = 0; i < exerciseSetArray.size(); i++) {
								// started is raised before each request starts, so completed
								// cannot reach it while this loop is still starting requests.
								activeStartedDownloadTasks++;
								downloadWorkouts(exerciseSetArray.get(i), new TaskCompletedListener() {
									@Override
									public void completedTask(int taskId, AppError error) {
										taskCompleted(taskId, error, callbackListener);
									}
								});
							}
						} else {
							// With no stored sets there are no workouts to fetch, so the run ends
							// here: the time is stamped, the expiry is cleared and success is
							// reported.
							downloadTaskActive = false;
							// Emptying the list leaves cancelAllActiveRequests nothing from a
							// finished run.
							activeWebServices.clear();
							lastTherapyDataDownloaded = new Date();
							lastTherapyDataExpired = false;
							callbackListener.onCompletion(new AppError());
						}
					}
					break;
				// Reached only through a callback from downloadExerciseSets; it starts workout
				// requests for the cached exerciseSetArray the same way as the episodes branch.
				case TASK_GET_EXERCISE_SETS:
					if (activeCompletedDownloadTasks >= activeStartedDownloadTasks) {
						for (int i = 0; i < exerciseSetArray.size(); i++) {
							activeStartedDownloadTasks++;
							downloadWorkouts(exerciseSetArray.get(i), new TaskCompletedListener() {
								@Override
								public void completedTask(int taskId, AppError error) {
									taskCompleted(taskId, error, callbackListener);
								}
							});
						}
					}
					break;
				case TASK_GET_WORKOUTS:
					// The workout response that brings completed up to started ends the whole
					// download.
					if (activeCompletedDownloadTasks >= activeStartedDownloadTasks) {
						downloadTaskActive = false;
						activeWebServices.clear();
						lastTherapyDataDownloaded = new Date();
						lastTherapyDataExpired = false;
						callbackListener.onCompletion(new AppError());
					}
					break;
			}
		}
	}
	
	/**
	 * Refreshes one set's workout outside the counted chain, so the counters and the active flag
	 * are left alone.
	 */
	public void reloadWorkout(IHHAPI_ExerciseSet exerciseSet, final TherapyManagerListener downloadListener) {
		downloadWorkouts(exerciseSet, new TaskCompletedListener() {
			@Override
			public void completedTask(int taskId, AppError error) {
				downloadListener.onCompletion(error);
			}
		});
	}
	
	/**
	 * Called when a set of exercise is submitted, create a workout for it.
	 * 
	 * @param exerciseSet
	 * @param workout
	 * @param managerListener
	 */
	public void createWorkoutForExerciseSet(IHHAPI_ExerciseSet exerciseSet, IHHAPI_Workout workout, 
			final TherapyManagerListener managerListener) {
		// Replacing the list means cancelAllActiveRequests afterwards reaches only this upload;
		// requests from an earlier run are no longer tracked.
		activeWebServices = new ArrayList<WebService>();

		uploadNewWorkout(exerciseSet, workout, new TaskCompletedListener() {
			@Override
			public void completedTask(int taskId, AppError error) {
				managerListener.onCompletion(error);
			}
		});
	}
	
	/**
	 * Called when a set of exercise is submitted, update the workout. 
	 * 
	 * @param exerciseSet
	 * @param workout
	 * @param managerListener
	 */
	public void updateWorkoutForExerciseSet(IHHAPI_ExerciseSet exerciseSet, IHHAPI_Workout workout, 
			final TherapyManagerListener managerListener) {
		// Same list replacement as createWorkoutForExerciseSet, for a PUT of an existing workout.
		activeWebServices = new ArrayList<WebService>();
		
		uploadExistingWorkout(exerciseSet, workout, new TaskCompletedListener() {
			@Override
			public void completedTask(int taskId, AppError error) {
				managerListener.onCompletion(error);
			}
		});
	}
	
	// Download resources
	public void getAnnouncementAudio(String episodeId, String exerciseSetId, String exerciseId, 
		final TherapyManagerFileDownloadListener therapyManagerFileDownloadListener) {
		String personId = UserSessionManager.getSharedUserSessionManager().getPersonId();
		// The exercise must be found in storage; its announcement field names the audio on the
		// server.
		IHHAPI_Exercise exercise = getExercise(exerciseSetId, exerciseId);

		String baseUrl = Constants.getBaseUrl();
		String relativeExerciseAudioUrl = Constants.getExerciseAudioUrl(personId, episodeId, exerciseSetId, exerciseId, exercise.getAnnouncement());
		String audioFileUrl = baseUrl + relativeExerciseAudioUrl;

		HashMap<String,String> authorizationHeaders = UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders();

		// The URL goes through the same getRedirectQueryParamUrl rewrite as every media URL in
		// this class.
		audioFileUrl = Common.getRedirectQueryParamUrl(audioFileUrl);


		// Fetched with the session's authorization headers into a file named by the prefix plus
		// the exercise id, as WAV audio.
		FileDownloader audioDownloader = new FileDownloader(
				managerContext,
				authorizationHeaders, 
				audioFileUrl,
				AUDIO_FILE_NAME + exerciseId,
				Constants.MEDIA_TYPE_AUDIO_WAV
				);
		
		audioDownloader.execute(new FileDownloader.FetchedFileDelegate() {
			@Override
			public void fetchFileDone(String localFilePath) {
				therapyManagerFileDownloadListener.onCompletion(localFilePath);
			}
		});
	}
	
	// Get single video
	public String getExerciseVideoUrl(String episodeId, String exerciseSetId, String exerciseId, String exerciseVideo) {
		// The URL is built as base plus relative exercise path, then rewritten by
		// getRedirectQueryParamUrl.
		String personId = UserSessionManager.getSharedUserSessionManager().getPersonId();
		String baseUrl = Constants.getBaseUrl();
		String relativeExerciseVideoUrl = Constants.getExerciseVideoUrl(personId, episodeId, exerciseSetId, exerciseId, exerciseVideo);
		String videoFileUrl = baseUrl + relativeExerciseVideoUrl;
		return Common.getRedirectQueryParamUrl(videoFileUrl);
	}
	
	/**
	 * Returns the first exercise video of the first set of the first stored episode; any missing
	 * level throws, and the exception turns the result into null.
	 */
	public String getRandomExerciseVideoUrl() {
		try {
			String personId = UserSessionManager.getSharedUserSessionManager().getPersonId();
			String baseUrl = Constants.getBaseUrl();
			IHHAPI_Episode episode = getEpisodeArray().get(0);
			IHHAPI_ExerciseSet exerciseSet = episode.getExerciseSets().get(0);
			IHHAPI_Exercise exercise = exerciseSet.getExercises().get(0);
			
			String relativeExerciseVideoUrl = Constants.getExerciseVideoUrl(personId, episode.getObjectId(), 
					exerciseSet.getObjectId(), exercise.getObjectId(), exercise.getExerciseVideo());
			
			String videoFileUrl = baseUrl + relativeExerciseVideoUrl;
			videoFileUrl = Common.getRedirectQueryParamUrl(videoFileUrl);
			return videoFileUrl;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Queues both videos of every stored exercise and the media of each resource with a null or
	 * empty URL. It needs dowloadMediaService to be connected, which holds when it is called from
	 * onServiceConnected or while mBounded is true.
	 */
	public void downloadExercises() {

		List<IHHAPI_Episode> episodes = getEpisodeArray();
		for(IHHAPI_Episode episode: episodes){

			List<IHHAPI_ExerciseSet> exerciseSetList =  episode.getExerciseSets();
			if(exerciseSetList != null && exerciseSetList.size() > 0) {

				for(IHHAPI_ExerciseSet exerciseSet : exerciseSetList){

					List<IHHAPI_Exercise> exerciseList = exerciseSet.getExercises();
					if(exerciseList != null && exerciseList.size() > 0){

						for(IHHAPI_Exercise exercise: exerciseList) {

							downloadVideosForExercise(exerciseSet, exercise);
						}
					}
				}
			}

			if(episode.getResources() != null && !episode.getResources().isEmpty()){
				for(IHHAPI_Resource resource : episode.getResources()){

					if(resource.getResourceMaterial().getUrl() == null || resource.getResourceMaterial().getUrl().isEmpty()){
						downloadResourceMedia(resource);
					}
				}
			}
		}
	}

	/**
	 * To download Media for the Resources
	 * @param resource
	 */
	private void downloadResourceMedia(IHHAPI_Resource resource) {

		final IHHAPI_ResourceMaterial resourceMaterial = resource.getResourceMaterial();
		// Skipped only when the status is DOWNLOADED and the file is on disk; otherwise it is
		// queued again.
		if(!isResourceMediaDownloaded(resource)) {

			// The name is recorded before queuing so that the completion check in the callbacks
			// waits for this item.
			downloadingItems.add(resourceMaterial.getMediaName());
			resourceMaterial.setMediaStatus(Constants.MEDIA_STATUS_DOWNLOADING);
			saveResourceMaterial(resourceMaterial);

			// PDF materials get a .pdf path and any other type a .mp4 path; a null type gives an
			// empty path.
			final String mediaLocalPath = getResourceMediaLocalPath(resourceMaterial.getId(), resourceMaterial.getMediaType());

			String resourceMediaURL = resource.getResourceMaterial().getMediaUrl();
			// The stored media URL is prefixed with "https:" and then rewritten like the other
			// media URLs.
			resourceMediaURL = "https:" + resourceMediaURL;
			resourceMediaURL = Common.getRedirectQueryParamUrl(resourceMediaURL);

			dowloadMediaService.addToDownloadQueue(resourceMediaURL, mediaLocalPath, new MediaDownloadManager.DownloadMediaManagerListener() {
				@Override
				public void mediaDownloaded(AppError error, boolean success) {

					if(success){

						// Status and local path are saved together before the name is removed, so
						// a broadcast receiver reading the stored material sees it as downloaded.
						resourceMaterial.setMediaStatus(Constants.MEDIA_STATUS_DOWNLOADED);
						resourceMaterial.setMediaLocalPath(mediaLocalPath);
						saveResourceMaterial(resourceMaterial);
						downloadingItems.remove(resourceMaterial.getMediaName());
						sendResourceMediaDownloadCompleteBroadcast();

					}else {
						downloadingItems.remove(resourceMaterial.getMediaName());
						// Marks the batch as failed so downloadComplete leaves out the success
						// notification.
						mediaDownloadFailed = true;
						resourceMaterial.setMediaStatus(Constants.MEDIA_STATUS_NOT_DOWNLOADED);
						saveResourceMaterial(resourceMaterial);

						// ENOSPC is the POSIX error for no space left on the device. With no
						// foreground activity a notification is posted and the disk-full flag
						// stays true; otherwise an alert is shown and the flag is cleared.
						if(error.getErrorMessage().contains("ENOSPC")){
							//if the error is due to No Disk Space available
							setStatusDiskFull(true);

							IHHPatientApplication patientApplication = (IHHPatientApplication) managerContext.getApplicationContext();
							if(patientApplication.getCurrentActivity() == null) {

								Common.sendNotification(managerContext,managerContext.getResources().getString(R.string.disk_full_msg),
										managerContext.getResources().getString(R.string.app_name), 0);
							}else {
								showDiskSpaceFullMessage();
								setStatusDiskFull(false);
							}
						}
					}

					// Whichever callback empties the list triggers downloadComplete, which also
					// stops the service.
					if(downloadingItems == null || downloadingItems.size() == 0){
						downloadComplete();
					}
				}
			});
		}
	}

	private void sendResourceMediaDownloadCompleteBroadcast() {

		Intent intent = new Intent();
		// Action name that receivers register for to learn that a resource file arrived.
		intent.setAction("ResourceMediaDownloadComplete");

		managerContext.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Example: id "42" with type "application/pdf" gives <external storage>/IHH/Media/PDF_42.pdf,
	 * any other type gives .../Video_42.mp4, and a null type gives "". deleteResourceMedia
	 * rebuilds the path the same way.
	 */
	private String getResourceMediaLocalPath(String mediaId, String type) {

		String mediaLocalPath = "";

		if(type != null){

			if(type.equals("application/pdf")){

				mediaLocalPath = Environment.getExternalStorageDirectory() + "/IHH/Media/PDF_" + mediaId + ".pdf";
			}else {

				mediaLocalPath = Environment.getExternalStorageDirectory() + "/IHH/Media/Video_" + mediaId + ".mp4";
			}
		}

		return mediaLocalPath;
	}

	/**
	 * To download the Videos for the Exercise
	 * @param exerciseSet
	 * @param exercise
	 */
	private void downloadVideosForExercise(IHHAPI_ExerciseSet exerciseSet, final IHHAPI_Exercise exercise) {

		// The exercise video and the overview video are checked and queued on their own; each
		// needs a non-empty name.
		if(!isVideoDownloaded(exercise, true)) {

			if (exercise.getExerciseVideo() != null && !exercise.getExerciseVideo().isEmpty()) {

				downloadingItems.add(exercise.getExerciseVideo());
				exercise.setExerciseVideoStatus(Constants.MEDIA_STATUS_DOWNLOADING);
				saveExercise(exercise);

				// getLocalUrl builds the file path from the video name and the exercise id;
				// deleteVideosForExercise rebuilds the same path.
				final String localURL = getLocalUrl(exercise.getExerciseVideo(), exercise.getObjectId());
				String exerciseVideoURL = getSharedInstance().getExerciseVideoUrl(exerciseSet.getEpisodeId(), exerciseSet.getObjectId(),
						exercise.getObjectId(), exercise.getExerciseVideo());

				dowloadMediaService.addToDownloadQueue(exerciseVideoURL, localURL, new MediaDownloadManager.DownloadMediaManagerListener() {
					@Override
					public void mediaDownloaded(AppError error, boolean success) {

						if (success) {

							exercise.setExerciseVideoStatus(Constants.MEDIA_STATUS_DOWNLOADED);
							exercise.setLocalExercisePath(localURL);
							saveExercise(exercise);
							downloadingItems.remove(exercise.getExerciseVideo());
							Log.d(DEBUG_TAG, "Video Downloaded" + exercise.getExerciseVideo());
							// A broadcast is sent after each video that arrives, not only at the
							// end of the batch.
							sendDownloadCompleteBroadcast();

						} else {
							downloadingItems.remove(exercise.getExerciseVideo());
							mediaDownloadFailed = true;
							exercise.setExerciseVideoStatus(Constants.MEDIA_STATUS_NOT_DOWNLOADED);
							saveExercise(exercise);

							// Same disk-full handling as for resource media.
							if (error.getErrorMessage().contains("ENOSPC")) {
								//if the error is due to No Disk Space available
								setStatusDiskFull(true);

								IHHPatientApplication patientApplication = (IHHPatientApplication) managerContext.getApplicationContext();
								if (patientApplication.getCurrentActivity() == null) {

									Common.sendNotification(managerContext, managerContext.getResources().getString(R.string.disk_full_msg),
											managerContext.getResources().getString(R.string.app_name), 0);
								} else {
									showDiskSpaceFullMessage();
									setStatusDiskFull(false);
								}
							}
						}

						if (downloadingItems == null || downloadingItems.size() == 0) {
							downloadComplete();
						}
					}
				});
			}
		}

		// The overview video follows the same steps as the exercise video.
		if(!isVideoDownloaded(exercise, false)) {

			if (exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().isEmpty()) {

				downloadingItems.add(exercise.getOverviewVideo());
				exercise.setOverviewVideoStatus(Constants.MEDIA_STATUS_DOWNLOADING);
				saveExercise(exercise);

				final String localURL = getLocalUrl(exercise.getOverviewVideo(), exercise.getObjectId());
				String overViewVideoURL = getSharedInstance().getExerciseVideoUrl(exerciseSet.getEpisodeId(), exerciseSet.getObjectId(), 
						exercise.getObjectId(), exercise.getOverviewVideo());

				dowloadMediaService.addToDownloadQueue(overViewVideoURL, localURL, new MediaDownloadManager.DownloadMediaManagerListener() {
					@Override
					public void mediaDownloaded(AppError error, boolean success) {

						if (success) {

							exercise.setOverviewVideoStatus(Constants.MEDIA_STATUS_DOWNLOADED);
							exercise.setLocalOverviewPath(localURL);
							saveExercise(exercise);
							downloadingItems.remove(exercise.getOverviewVideo());
							Log.d(DEBUG_TAG, "Video Downloaded" + exercise.getOverviewVideo());
							sendDownloadCompleteBroadcast();
						} else {
							// A failed overview download only marks the failure and resets its
							// status; it has no disk-full handling, unlike the exercise video
							// branch.
							downloadingItems.remove(exercise.getOverviewVideo());
							mediaDownloadFailed = true;
							exercise.setOverviewVideoStatus(Constants.MEDIA_STATUS_NOT_DOWNLOADED);
							saveExercise(exercise);
						}

						if (downloadingItems == null || downloadingItems.size() == 0) {
							downloadComplete();
						}
					}
				});
			}
		}
	}

	/**
	 * To show alert message when Disk Space is Full
	 */
	private void showDiskSpaceFullMessage() {

		// Runs on the UI thread of the current activity; callers check that the activity is not
		// null first.
		IHHPatientApplication patientApplication = (IHHPatientApplication) managerContext.getApplicationContext();
		patientApplication.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Common.showAlertWithMessage(
						((IHHPatientApplication) managerContext.getApplicationContext()).getCurrentActivity(),
						"", ((IHHPatientApplication) managerContext.getApplicationContext()).getCurrentActivity().getResources()
								.getString(R.string.disk_full_msg));
			}
		});
	}

	/**
	 * To set the DiskFull Flag
	 * @param isDiskFull
	 */
	public void setStatusDiskFull(boolean isDiskFull) {

		// Kept in the "IHH_Device_Data" preferences under "Disk Full"; commit writes
		// synchronously.
		SharedPreferences sharedPreferences = managerContext.getSharedPreferences("IHH_Device_Data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("Disk Full", isDiskFull);
		editor.commit();
	}


	/**
	 * To get the flag description if the disk is full
	 * @return The status of DiskFull
	 */
	public boolean getStatusDiskFull() {

		// Returns false when the flag has never been written.
		SharedPreferences sharedPreferences = managerContext.getSharedPreferences("IHH_Device_Data", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("Disk Full", false);
	}

	/**
	 * To check if the videos are already downloaded
	 * @param exercise
	 * @param isExerciseVideo
	 * @return
	 */
	private boolean isVideoDownloaded(IHHAPI_Exercise exercise, boolean isExerciseVideo) {

		// In effect true only when the status is DOWNLOADED and the local file exists, because the
		// two inequality checks follow from the equality check. A DOWNLOADED status whose file was
		// deleted returns false and is downloaded again.
		if (!isExerciseVideo &&
				(
						//to check if the video is queued up for download
						exercise.getOverviewVideoStatus() != Constants.MEDIA_STATUS_NOT_DOWNLOADED &&
								exercise.getOverviewVideoStatus() != Constants.MEDIA_STATUS_DOWNLOADING &&
								//to check if the video file already downloaded
								(exercise.getOverviewVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADED && new File(exercise.getLocalOverviewPath()).exists())
				)
				) {

			return true;
		}

		if (isExerciseVideo && (
				//to check if the video is queued up for download
				exercise.getExerciseVideoStatus() != Constants.MEDIA_STATUS_NOT_DOWNLOADED &&
						exercise.getExerciseVideoStatus() != Constants.MEDIA_STATUS_DOWNLOADING &&
						//to check if the video file already downloaded
						(exercise.getExerciseVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADED && new File(exercise.getLocalExercisePath()).exists())

		)
				) {

			return true;
		}

		return false;
	}

	/**
	 * To check if the mediafile is downloaded for the Resource
	 * @param resource
	 * @return
	 */
	private boolean isResourceMediaDownloaded(IHHAPI_Resource resource) {

		// Same rule for resources: DOWNLOADED status and an existing local file.
		return (resource.getResourceMaterial().getMediaStatus() != Constants.MEDIA_STATUS_NOT_DOWNLOADED &&
								resource.getResourceMaterial().getMediaStatus() != Constants.MEDIA_STATUS_DOWNLOADING &&
								resource.getResourceMaterial().getMediaStatus() == Constants.MEDIA_STATUS_DOWNLOADED && new File(resource.getResourceMaterial().getMediaLocalPath()).exists());
	}

	/**
	 * To get the file path for the media files
	 * @param name
	 * @param id
	 * @return
	 */
	private String getLocalUrl(String name, String id) {

		// Example: name "intro" and id "7" give <external storage>/IHH/Media/intro_7.mp4.
		return Environment.getExternalStorageDirectory() + "/IHH/Media/" + name + "_" + id + ".mp4";
	}

	/**
	 * Once the video download is completed, show notification to user and stop the service; the
	 * notification is left out when a download failed.
	 */
	private void downloadComplete() {

		// The success notification needs no failure since the previous completion and the user's
		// setting; the flag is then reset for the next batch.
		if(!mediaDownloadFailed && UserAppSettingsManager.getSharedInstance().isVideosDownloadedAndAvailable()) {
			Common.sendNotification(managerContext,
					managerContext.getResources().getString(R.string.video_download_notification_message),
					managerContext.getResources().getString(R.string.app_name), 0);
		}
		mediaDownloadFailed = false;
		stopService();
	}

	public void stopService() {

		// Only when bound: the queue is paused, the service stopped and unbound, and mBounded
		// cleared so the next downloadVideosFromServer binds again.
		if(mBounded) {

			pauseDownload();
			managerContext.stopService(serviceIntent);
			managerContext.unbindService(mConnection);
			mBounded = false;
		}
	}

	/**
	 * To send Download Complete broadcast to the registered listener
	 */
	private void sendDownloadCompleteBroadcast() {

		// Receivers register for this action name.
		Intent intent = new Intent();
		intent.setAction("DownloadComplete");

		managerContext.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * To check if both VideoUrl and OverViewUrl for certain Exercise downloaded
	 * @param exercise
	 * @return
	 */
	public boolean areExerciseAndOverviewVideosDownloaded(IHHAPI_Exercise exercise){
		System.out.println(exercise);

		// Both paths must be set, both statuses DOWNLOADED and both files on disk; the status
		// getters are unboxed with intValue.
		if(exercise.getLocalExercisePath() == null || exercise.getLocalOverviewPath() == null){
			return false;
		}

		File exerciseVideo = new File(exercise.getLocalExercisePath());
		File overviewVideo = new File(exercise.getLocalOverviewPath());
		if(!(exercise.getExerciseVideoStatus().intValue() == Constants.MEDIA_STATUS_DOWNLOADED && exerciseVideo.exists()) ||
				!(exercise.getOverviewVideoStatus().intValue() == Constants.MEDIA_STATUS_DOWNLOADED && overviewVideo.exists())){
			return false;
		}
		return true;
	}

	/**
	 * To check if the respective Exercise Set videos downloaded
	 * @param exerciseSet
	 * @return
	 */
	public boolean areAllExerciseSetVideosDownloaded(IHHAPI_ExerciseSet exerciseSet) {

		// A null or empty exercise list gives true.
		List<IHHAPI_Exercise> exerciseList = exerciseSet.getExercises();
		if(exerciseList != null) {

			for (IHHAPI_Exercise exercise : exerciseList) {

				// Exercises with still images and no overview video are counted as complete
				// because they have no videos to fetch.
				if((exercise.getStillUrls() != null && exercise.getStillUrls().length > 0 && !isVideoPresent(exercise))){
					continue;
				}
				if (exercise.getLocalExercisePath() == null || exercise.getLocalOverviewPath() == null) {
					return false;
				}

				File exerciseVideo = new File(exercise.getLocalExercisePath());
				File overviewVideo = new File(exercise.getLocalOverviewPath());

				if (!(exercise.getExerciseVideoStatus().intValue() == Constants.MEDIA_STATUS_DOWNLOADED && exerciseVideo.exists()) ||
						!(exercise.getOverviewVideoStatus().intValue() == Constants.MEDIA_STATUS_DOWNLOADED && overviewVideo.exists())) {
					return false;
				}
			}
		}
		return true;
	}

	public int getVideoStatusForExercise(IHHAPI_Exercise exercise) {

		// Order of checks: a still-only exercise is DOWNLOADED, either video downloading gives
		// DOWNLOADING, both downloaded gives DOWNLOADED, and anything else, such as one downloaded
		// and one not, gives NOT_DOWNLOADED. Files on disk are not checked here.
		if((exercise.getStillUrls() != null && exercise.getStillUrls().length > 0 && !isVideoPresent(exercise))){
			System.out.println();
			return Constants.MEDIA_STATUS_DOWNLOADED;
		}
		if (exercise.getOverviewVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADING ||
				exercise.getExerciseVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADING) {
			System.out.println();
			return Constants.MEDIA_STATUS_DOWNLOADING;
		}

		if (exercise.getOverviewVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADED &&
				exercise.getExerciseVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADED) {
			System.out.println();
			return Constants.MEDIA_STATUS_DOWNLOADED;
		}

		System.out.println();

		return Constants.MEDIA_STATUS_NOT_DOWNLOADED;
	}

	private boolean isVideoPresent(IHHAPI_Exercise exercise) {

		// Only the overview video name is checked.
		return exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().isEmpty();
	}

	/**
	 * To check Disk Space.
	 *
	 * Estimates the space needed for the exercise and overview videos not yet downloaded
	 * and compares it with the available disk space.
	 *
	 * @return true if there is enough space on the disk for the videos, false otherwise
	 */
	public boolean isDiscSpaceEnoughForVideoDownloads(){

		// Each exercise without both videos on disk adds two times ESTIMATED_AVERAGE_VIDEO_SIZE,
		// compared in the units that Common.getAvailableSpaceOnDisk returns. Example: five such
		// exercises need 80, and the result is true only when more than 80 is free. Still-only
		// exercises have null paths and are counted too.
		int requiredDiskSpace = 0;

		List<IHHAPI_Episode> episodes = getEpisodeArray();
		for(IHHAPI_Episode episode: episodes){

			List<IHHAPI_ExerciseSet> exerciseSetList =  episode.getExerciseSets();
			if(exerciseSetList != null && exerciseSetList.size() > 0) {

				for(IHHAPI_ExerciseSet exerciseSet : exerciseSetList){

					List<IHHAPI_Exercise> exerciseList = exerciseSet.getExercises();
					if(exerciseList != null && exerciseList.size() > 0){

						for(IHHAPI_Exercise exercise: exerciseList){

							if(areExerciseAndOverviewVideosDownloaded(exercise)) {
								continue;
							}else {
								// exercise video and overview video
								requiredDiskSpace += ESTIMATED_AVERAGE_VIDEO_SIZE * 2;
							}
						}
					}
				}
			}
		}
		//availableSpace
		int availableMemory = Common.getAvailableSpaceOnDisk();

		//compare required disk space and available disk space and return status
		return (availableMemory > requiredDiskSpace);
	}



	/**
	 * To delete the Videos for the Exercise
	 * @param exercise
	 */
	private void deleteVideosForExercise(IHHAPI_Exercise exercise){

		// A file is deleted only when its status is DOWNLOADED. Both statuses are reset and the
		// exercise saved either way, though saveExercise writes nothing for an exercise with no
		// media fields.
		if (exercise.getExerciseVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADED) {

			//Exercise Video
			File exerciseVideoFile =  new File(getLocalUrl(exercise.getExerciseVideo(), exercise.getObjectId()));
			if(exerciseVideoFile.exists()){
				exerciseVideoFile.delete();
			}
		}
		exercise.setExerciseVideoStatus(Constants.MEDIA_STATUS_NOT_DOWNLOADED);

		if(exercise.getOverviewVideoStatus() == Constants.MEDIA_STATUS_DOWNLOADED) {

			//Exercise Overview Video
			File overViewVideoFile =  new File(getLocalUrl(exercise.getOverviewVideo(), exercise.getObjectId()));
			if(overViewVideoFile.exists()) {
				overViewVideoFile.delete();
			}
		}
		exercise.setOverviewVideoStatus(Constants.MEDIA_STATUS_NOT_DOWNLOADED);
		saveExercise(exercise);
	}

	/**
	 * To delete all the videos and resource media of all episodes
	 */
	public void deleteAllMedia() {

		// Walks every stored episode, whether or not it is still on the server.
		List<IHHAPI_Episode> episodes = getEpisodeArray();
		for(IHHAPI_Episode episode : episodes){

			List<IHHAPI_ExerciseSet> exerciseSetList =  episode.getExerciseSets();
			if(exerciseSetList != null && exerciseSetList.size() > 0) {

				for(IHHAPI_ExerciseSet exerciseSet : exerciseSetList) {

					List<IHHAPI_Exercise> exerciseList = exerciseSet.getExercises();
					if(exerciseList != null && exerciseList.size() > 0){

						for(IHHAPI_Exercise exercise: exerciseList){

							deleteVideosForExercise(exercise);
						}
					}
				}
			}

			if(episode.getResources() != null && !episode.getResources().isEmpty()){

				for(IHHAPI_Resource resource : episode.getResources()){

					if(resource.getResourceMaterial().getUrl() == null || resource.getResourceMaterial().getUrl().isEmpty()){
						deleteResourceMedia(resource);
					}
				}
			}
		}
	}

	/**
	 * To delete the media for the Resource
	 * @param resource
	 */
	private void deleteResourceMedia(IHHAPI_Resource resource) {

		// The path is rebuilt from the material's id and type, as when it was downloaded; the
		// status is reset whether or not a file was found.
		IHHAPI_ResourceMaterial resourceMaterial = resource.getResourceMaterial();
		if(resourceMaterial.getMediaStatus() == Constants.MEDIA_STATUS_DOWNLOADED) {

			File mediafile =  new File(getResourceMediaLocalPath(resourceMaterial.getId(), resourceMaterial.getMediaType()));
			if(mediafile.exists()) {
				mediafile.delete();
			}
		}
		resourceMaterial.setMediaStatus(Constants.MEDIA_STATUS_NOT_DOWNLOADED);
		saveResourceMaterial(resourceMaterial);
	}

	/**
	 * To get unread Resource count fo the particular episode
	 * @param episode
	 * @return
	 */
	public int getUnreadResourceCount(IHHAPI_Episode episode) {

		// Counts resources whose isRead is false; null or empty lists give 0.
		int count = 0;
		if(episode.getResources() != null && !episode.getResources().isEmpty()){

			for(IHHAPI_Resource resource : episode.getResources()){

				if(!resource.isRead()){
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * To Initialize the Download Service
	 */
	public void initializeDownloadService(){

		 // BIND_AUTO_CREATE creates the service if needed; queuing starts in onServiceConnected
		 // once the binding is up.
		 serviceIntent = new Intent(managerContext, DowloadMediaService.class);
		managerContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * On connect the binder's service is kept and queuing begins; Android calls
	 * onServiceDisconnected when the connection is lost, which clears the reference so
	 * pauseDownload does nothing.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBounded = false;
			dowloadMediaService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mBounded = true;
			DowloadMediaService.LocalBinder mLocalBinder = (DowloadMediaService.LocalBinder)service;
			dowloadMediaService = mLocalBinder.getServerInstance();
			downloadExercises();
		}
	};

	/**
	 * When bound, media is queued at once; otherwise binding starts and onServiceConnected does
	 * the queuing.
	 */
	public void downloadVideosFromServer(){

		if(mBounded){

			downloadExercises();
		}else {

			initializeDownloadService();
		}
	}

	public void pauseDownload(){

		// Does nothing until the service is connected.
		if(dowloadMediaService != null) {
			dowloadMediaService.pauseDownloading();
		}
	}

	/**
	 * Updates the resource on the server and stores the returned resource locally.
	 * @param resource
	 * @param episodeId
	 * @param resourceManagerListener
	 */
	public void PutResource(final IHHAPI_Resource resource, String episodeId, TherapyManagerListener resourceManagerListener){

		// Person, episode and resource ids go in the path; this request is not added to
		// activeWebServices, so cancelAllActiveRequests does not reach it.
		HashMap<String, String> requestParams = new HashMap<>();
		requestParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
		requestParams.put("episodeId", episodeId);
		requestParams.put("episodeResourceMaterialId", resource.getId());

		PutResourceWebService putResourceWebService = new PutResourceWebService(resource, requestParams, new PutResourceWebService.PutResourceWebServiceListener() {
			@Override
			public void onCompletion(Object result, AppError error) {

				// On success the returned material is stored before the returned resource; the
				// listener is called whether or not it worked.
				if(error.getErrorCode() == AppError.NO_ERROR){

					IHHAPI_Resource updatedResource = (IHHAPI_Resource) result;
					if(updatedResource.getResourceMaterial()!=null) {
						saveResourceMaterial(updatedResource.getResourceMaterial());
					}
					saveResource(updatedResource);

				}
				resourceManagerListener.onCompletion(error);
			}
		});
		putResourceWebService.execute();
	}

	/*
	 * Database management
	 */

	private boolean saveEpisode(IHHAPI_Episode episode) {
		// Clears the archived flag, then writes each child before the episode itself; the clinic
		// is saved without a null check.
		episode.setArchived(false);
		saveClinic(episode.getClinic());
		if (episode.getTherapists() != null) {
			for (IHHAPI_Therapist therapist : episode.getTherapists()) {
				if (therapist.getPerson() != null) {
					// Clears the patients list on the in-memory person as well before it is
					// stored.
					therapist.getPerson().setPatients(null);
					savePerson(therapist.getPerson());
				}
				saveTherapistPerson(therapist);
			}
		}
		if (episode.getExerciseSets() != null && episode.getExerciseSets().size() > 0) {
			for (IHHAPI_ExerciseSet exerciseSet : episode.getExerciseSets()) {
				// Links each set to its episode before saving, which downloadWorkouts later uses
				// as a path id.
				exerciseSet.setEpisodeId(episode.getObjectId());
				saveExerciseSet(exerciseSet);
			}
		}

		if (episode.getResources() != null && !episode.getResources().isEmpty()) {
			for (IHHAPI_Resource resource : episode.getResources()) {
				if(resource.getResourceMaterial() != null) {
					saveResourceMaterial(resource.getResourceMaterial());
				}
				saveResource(resource);
			}
		}
		if(episode.getType() != null) {
			// The type is stored with its workflow, measures and presets.
			saveEpisodeType(episode.getType());
		}
		return EpisodeRepository.save(managerContext, episode);
	}

	private void saveEpisodeType(IHHAPI_EpisodeOfCareType episodeOfCareType) {
		if(episodeOfCareType.getWorkflow() != null) {
			saveEpisodeWorkflow(episodeOfCareType.getWorkflow());
		}
		// The measures list is iterated without a null check.
		for(IHHAPI_Measure measure : episodeOfCareType.getMeasures()) {
			if(measure.getPresets() != null && measure.getPresets().size() > 0) {
				savePresets(measure.getPresets());
			}
			MeasureRepository.save(managerContext, measure);
		}
		EpisodeOfCareTypeRepository.save(managerContext, episodeOfCareType);
	}

	private void saveEpisodeWorkflow(IHHAPI_EpisodeWorkflow episodeWorkflow) {
		if(episodeWorkflow.getAttributes() != null && episodeWorkflow.getAttributes().size() > 0) {
			for (IHHAPI_CustomAttribute attribute : episodeWorkflow.getAttributes()) {
				if (attribute != null) {
					saveCustomAttribute(attribute);
				}
			}
		}
		EpisodeWorkflowRepository.save(managerContext, episodeWorkflow);

	}

	private void saveCustomAttribute(IHHAPI_CustomAttribute attribute) {
		CustomAttributeRepository.save(managerContext, attribute);
	}

	private void savePresets(ArrayList<IHHAPI_Preset> presets) {
		for(IHHAPI_Preset preset : presets) {
			PresetRepository.save(managerContext, preset);
		}
	}

	private boolean archiveEpisode(IHHAPI_Episode episode) {
		// Marks the episode and each of its sets archived, and removes reminders through
		// archiveExerciseSet; no rows are deleted.
		episode.setArchived(true);
		if(episode.getExerciseSets()!=null) {
			for (IHHAPI_ExerciseSet exerciseSet : episode.getExerciseSets()) {
				exerciseSet.setArchived(true);
				archiveExerciseSet(exerciseSet);
			}
		}
		return EpisodeRepository.save(managerContext, episode);
	}

	private boolean saveExerciseSet(IHHAPI_ExerciseSet exerciseSet) {
		// Every save clears the archived flag and resets lastGetWorkout to now, which makes
		// isWorkoutDataOutdated count from the time of saving.
		exerciseSet.setArchived(false);
		exerciseSet.setLastGetWorkout(new Date());
		if (exerciseSet.getExercises() != null && exerciseSet.getExercises().size() > 0) {
			for (IHHAPI_Exercise exercise : exerciseSet.getExercises()) {
				saveExercise(exercise);
			}
		}
		return ExerciseSetRepository.save(managerContext, exerciseSet);
	}

	/**
	 * To remove the Reminder for the archived exercise Set
	 * @param exerciseSet
	 * @return
	 */
	private boolean archiveExerciseSet(IHHAPI_ExerciseSet exerciseSet) {

		// Works on a copy so removeReminder can change the stored reminders while this loop runs.
		ArrayList<Reminder> reminders = new ArrayList<>();
		reminders.addAll(UserAppSettingsManager.getSharedInstance().getReminders());

		for(Reminder reminder : reminders){

			if(reminder.getSetId() != null && reminder.getSetId().equals(exerciseSet.getObjectId())){

				//remove corresponding Reminder
				UserAppSettingsManager.getSharedInstance().removeReminder(reminder);
			}
		}

		//update db and archive the exercise set
		exerciseSet.setArchived(true);
		return ExerciseSetRepository.save(managerContext, exerciseSet);
	}

	private boolean saveExercise(IHHAPI_Exercise exercise) {

		// Stored only if the exercise has a non-blank exercise video, a non-blank overview video
		// or at least one still URL; otherwise nothing is written and false is returned, so status
		// changes on such exercises are not kept.
		if(((exercise.getExerciseVideo() != null && !exercise.getExerciseVideo().trim().equals("")) || ((exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().trim().equals("")))) || ((exercise.getStillUrls() != null && exercise.getStillUrls().length != 0))) {

			return ExerciseRepository.save(managerContext, exercise);
		}
		return false;
	}

	private boolean saveWorkout(IHHAPI_Workout workout) {
		// Each measure is stored before the workout.
		if (workout.getMeasures() != null) {
			for (IHHAPI_WorkoutMeasure workoutMeasure : workout.getMeasures()) {
				saveWorkoutMeasure(workoutMeasure);
			}
		}
		return WorkoutRepository.save(managerContext, workout);
	}

	private void saveWorkoutMeasure(IHHAPI_WorkoutMeasure workoutMeasure) {
		WorkoutMeasureRepository.save(managerContext, workoutMeasure);
	}

	private boolean saveClinic(IHHAPI_Clinic clinic) {
		return ClinicRepository.save(managerContext, clinic);
	}

	private boolean savePerson(IHHAPI_Person person) {
		return PatientRepository.save(managerContext, person);
	}

	private boolean saveTherapistPerson(IHHAPI_Therapist therapist) {
		return PersonTherapistRepository.save(managerContext, therapist);
	}

	private boolean saveResourceMaterial(IHHAPI_ResourceMaterial resourceMaterial){
		return ResourceRepository.saveResourceMaterial(managerContext, resourceMaterial);
	}

	private boolean saveResource(IHHAPI_Resource resource){
		return ResourceRepository.saveResource(managerContext, resource);
	}

	public IHHAPI_Resource getResourceById(String resourceId){
		return ResourceRepository.getResourceById(managerContext, resourceId);
	}

	private IHHAPI_ExerciseSet getStoredExerciseSet(String exerciseSetId) {
		return ExerciseSetRepository.getExerciseSet(managerContext, exerciseSetId);
	}

	private List<IHHAPI_ExerciseSet> getStoredExerciseSets() {
		return ExerciseSetRepository.getExerciseSets(managerContext);
	}

	private IHHAPI_Episode getStoredEpisode(String episodeId) {
		return EpisodeRepository.getEpisode(managerContext, episodeId);
	}

	private List<IHHAPI_Episode> getStoredEpisodes() {
		return EpisodeRepository.getEpisodes(managerContext);
	}

	@SuppressWarnings("unused")
	private void archiveStoredEpisodes() {
		EpisodeRepository.archiveAllEpisodes(managerContext);
	}

	private void archiveStoredExerciseSets(String episodeId) {
		// Archives every stored set of the episode; downloadExerciseSets then saves the returned
		// ones, which clears their flag.
		ExerciseSetRepository.archiveExerciseSets(managerContext, episodeId);
	}

	private void saveLastFeedbackDate(String episodeId, Date lastFeedbackDate) {
		// Stored as epoch milliseconds per episode.
		UsageDataManager.getSharedInstance().setLastFeedbackDate(episodeId, lastFeedbackDate.getTime());
	}
	
	private Date getLastFeedbackDate(String episodeId) {
		long lastFeedbackDate = UsageDataManager.getSharedInstance().getLastFeedbackDate(episodeId);
		// Zero means nothing was recorded, and null then makes isPreWorkoutFeedbackNeeded return
		// true.
		if (lastFeedbackDate != 0) {
			return new Date(lastFeedbackDate);
		} 
		return null;
	}
	
	/**
	 * Cancel All active requests
	 */
	
	public void cancelAllActiveRequests() {
		// Cancels every request in the current list, which downloadTherapyData and the two upload
		// methods replace and a successful download clears.
		for (int i = 0; i < activeWebServices.size(); i++) {
			activeWebServices.get(i).cancelWebService();
		}
	}
	
	/**
	 * Internal per-request callback; the task id tells taskCompleted which stage finished.
	 */
	private interface TaskCompletedListener {
		public void completedTask(int taskId, AppError error);
	}

	public boolean hasActivities(IHHAPI_ExerciseSet exerciseSet) {
		if (exerciseSet != null && exerciseSet.getExercises() != null) {
			for (IHHAPI_Exercise exercise : exerciseSet.getExercises()) {
				// True as soon as one exercise is report-only; a null set or exercise list gives
				// false.
				if (exercise.isReportOnly()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isExerciseCompleted(IHHAPI_Workout currentWorkout, String exerciseSetId, IHHAPI_Exercise exercise) {
		boolean exerciseCompleted = false;
		// Without a workout the stored set's current workout is checked; with one, the given
		// workout is checked, so a caller can test a workout that has not been saved yet.
		if (currentWorkout == null) {
			exerciseCompleted = TherapyManager.getSharedInstance().isExerciseCompletedInCurrentWorkout(exerciseSetId,
					exercise.getObjectId());
		} else {
			exerciseCompleted = isExercisePresentInWorkout(currentWorkout, exercise.getObjectId());
		}
		return exerciseCompleted;
	}

	private boolean isExercisePresentInWorkout(IHHAPI_Workout workout, String exerciseId) {
		// Same id match as isExerciseCompletedInCurrentWorkout; null exerciseIds give false.
		if (workout.getExerciseIds() != null) {
			String[] exerciseIdArray = workout.getExerciseIds();
			for (String recentExerciseId : exerciseIdArray) {
				if (recentExerciseId.equals(exerciseId)) {
					return true;
				}
			}
		}
		return false;
	}


}
