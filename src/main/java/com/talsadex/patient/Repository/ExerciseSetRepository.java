/*
 * Stores exercise sets by objectId, with their episode id as the parent and their archived flag. A set
 * is read back with the stored copies of its exercises (which carry the download state) and of its
 * current workout.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Exercise;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

import java.util.List;

public class ExerciseSetRepository {

    public static boolean save(Context context, IHHAPI_ExerciseSet exerciseSet) {
        return exerciseSet != null && SQLiteImplementation.getSharedInstance(context).save(
                SQLiteImplementation.TABLE_EXERCISE_SET, exerciseSet.getObjectId(), exerciseSet.getEpisodeId(),
                exerciseSet.isArchived(), null, exerciseSet, "episodeId");
    }

    /**
     * The stored set of the given id, archived or not, or null.
     */
    public static IHHAPI_ExerciseSet getExerciseSet(Context context, String exerciseSetId) {
        IHHAPI_ExerciseSet exerciseSet = SQLiteImplementation.getSharedInstance(context)
                .get(SQLiteImplementation.TABLE_EXERCISE_SET, exerciseSetId, IHHAPI_ExerciseSet.class);
        return exerciseSet == null ? null : fill(context, exerciseSet);
    }

    /**
     * The sets that are not archived. Never null.
     */
    public static List<IHHAPI_ExerciseSet> getExerciseSets(Context context) {
        List<IHHAPI_ExerciseSet> exerciseSets = SQLiteImplementation.getSharedInstance(context).getAll(
                SQLiteImplementation.TABLE_EXERCISE_SET, "archived = 0", null, null, IHHAPI_ExerciseSet.class);
        for (IHHAPI_ExerciseSet exerciseSet : exerciseSets) {
            fill(context, exerciseSet);
        }
        return exerciseSets;
    }

    public static void archiveExerciseSets(Context context, String episodeId) {
        SQLiteImplementation.getSharedInstance(context).setFlag(SQLiteImplementation.TABLE_EXERCISE_SET,
                "parentId = ?", new String[]{episodeId}, "archived", true);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_EXERCISE_SET);
    }

    private static IHHAPI_ExerciseSet fill(Context context, IHHAPI_ExerciseSet exerciseSet) {
        List<IHHAPI_Exercise> exercises = exerciseSet.getExercises();
        for (int i = 0; i < exercises.size(); i++) {
            IHHAPI_Exercise stored = ExerciseRepository.getExercise(context, exercises.get(i).getObjectId());
            if (stored != null) {
                exercises.set(i, stored);
            }
        }
        if (exerciseSet.getCurrentWorkout() != null) {
            IHHAPI_Workout stored = WorkoutRepository.getWorkout(context, exerciseSet.getCurrentWorkout().getObjectId());
            if (stored != null) {
                exerciseSet.setCurrentWorkout(stored);
            }
        }
        return exerciseSet;
    }
}
