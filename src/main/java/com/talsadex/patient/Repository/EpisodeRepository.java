/*
 * Stores episodes by objectId with their archived flag. An episode's JSON holds its whole graph
 * (clinic, therapists, type with measures and workflow, exercise sets, resources, room, custom
 * values); on reading, its exercise sets and resources are replaced by their stored copies, which
 * carry the current workout, the download state and the read flags.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

import java.util.List;

public class EpisodeRepository {

    public static boolean save(Context context, IHHAPI_Episode episode) {
        return episode != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_EPISODE, episode.getObjectId(), null, episode.isArchived(), null, episode);
    }

    /**
     * The stored episode of the given id, archived or not, or null.
     */
    public static IHHAPI_Episode getEpisode(Context context, String episodeId) {
        IHHAPI_Episode episode = SQLiteImplementation.getSharedInstance(context)
                .get(SQLiteImplementation.TABLE_EPISODE, episodeId, IHHAPI_Episode.class);
        return episode == null ? null : fill(context, episode);
    }

    /**
     * The episodes that are not archived, in the order they were last saved. A new list on each
     * call, never null, which the caller may change.
     */
    public static List<IHHAPI_Episode> getEpisodes(Context context) {
        List<IHHAPI_Episode> episodes = SQLiteImplementation.getSharedInstance(context).getAll(
                SQLiteImplementation.TABLE_EPISODE, "archived = 0", null, null, IHHAPI_Episode.class);
        for (IHHAPI_Episode episode : episodes) {
            fill(context, episode);
        }
        return episodes;
    }

    public static void archiveAllEpisodes(Context context) {
        SQLiteImplementation.getSharedInstance(context).setFlag(SQLiteImplementation.TABLE_EPISODE,
                null, null, "archived", true);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_EPISODE);
    }

    private static IHHAPI_Episode fill(Context context, IHHAPI_Episode episode) {
        List<IHHAPI_ExerciseSet> exerciseSets = episode.getExerciseSets();
        for (int i = 0; i < exerciseSets.size(); i++) {
            IHHAPI_ExerciseSet stored = ExerciseSetRepository.getExerciseSet(context, exerciseSets.get(i).getObjectId());
            if (stored != null) {
                exerciseSets.set(i, stored);
            }
        }
        List<IHHAPI_Resource> resources = episode.getResources();
        for (int i = 0; i < resources.size(); i++) {
            IHHAPI_Resource stored = ResourceRepository.getResourceById(context, resources.get(i).getId());
            if (stored != null) {
                resources.set(i, stored);
            }
        }
        return episode;
    }
}
