/*
 * Checks how the therapy download stores an episode graph and how a later download merges with
 * what the app changed locally. Each test sets up the served data, signs in and downloads through
 * signInAndDownload, then reads the episode back with EpisodeRepository.getEpisode and compares
 * fields. The refresh test first changes exercise and resource copies through ExerciseRepository
 * and ResourceRepository. It then edits the served JSON, resets the TherapyManager singleton and
 * downloads again, expecting server edits and local download state side by side.
 */
package com.talsadex.patient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_Exercise;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.Model.IHHAPI_Measure;
import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.Repository.EpisodeRepository;
import com.talsadex.patient.Repository.ExerciseRepository;
import com.talsadex.patient.Repository.ResourceRepository;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 3: the episode graph as the therapy download stores it, and a refresh over local state. */
public class DataLayerTest extends AppTestBase {

    /** Signs in and downloads the therapy data, as sign-in does. */
    private static void signInAndDownload() {
        // Sign-in must come first: the placeholder-workout test shows that a download with no
        // signed-in person returns a nonzero error code.
        assertEquals(0, signInWithManager(PASSWORD).getErrorCode());
        // awaitError hands the test a completion callback and waits for the error it reports; an
        // error code of 0 means the download succeeded.
        assertEquals(0, awaitError(done -> TherapyManager.getSharedInstance().downloadTherapyData(done::accept)).getErrorCode());
    }

    /**
     * Returns the first object whose key holds the given string. Every element must be an object
     * carrying that key, since Gson's get returns null for an absent key and getAsString would
     * then fail.
     */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (value.equals(element.getAsJsonObject().get(key).getAsString())) {
                return element.getAsJsonObject();
            }
        }
        // The sought value becomes the message, so served data that no longer holds an id fails
        // the test by naming it.
        throw new AssertionError(value);
    }

    @Test
    public void episodeGraphSavedAndReadBackWhole() throws Exception {
        // The morning routine has a workout under way on the server.
        serveWorkoutUnderWay("wko-1", "exe-6001");
        signInAndDownload();

        // Read from the local store the download filled, not from the server.
        IHHAPI_Episode episode = EpisodeRepository.getEpisode(context, "epi-4001");
        assertEquals(1762128000000L, episode.getBeginDate());
        assertEquals("Riverside Clinic North", episode.getClinic().getName());
        assertEquals("thr-3001", episode.getTherapists().get(0).getTherapistId());
        assertEquals("Dana", episode.getTherapists().get(0).getFirstName());
        assertEquals("Knee rehabilitation", episode.getType().getName());
        assertEquals("att-1", episode.getType().getWorkflow().getScaleAttributeId());
        // Folds each measure into "name:presetCount", so a single assertion checks the names,
        // their order and each preset count; Difficulty with three presets gives "Difficulty:3".
        List<String> measures = new ArrayList<>();
        for (IHHAPI_Measure measure : episode.getType().getMeasures()) {
            measures.add(measure.getName() + ":" + measure.getPresets().size());
        }
        assertEquals(Arrays.asList("Pain:0", "Difficulty:3", "Sleep:0"), measures);
        // The second preset of the second measure (Difficulty); a delta of 0 demands the stored
        // float exactly.
        assertEquals(0.5f, episode.getType().getMeasures().get(1).getPresets().get(1).getValue(), 0f);
        assertEquals("10", episode.getCustomValues().get("att-1"));
        assertEquals("rtc-1", episode.getRtcRoom().getId());

        IHHAPI_ExerciseSet morning = episode.getExerciseSets().get(0);
        assertEquals("Morning routine", morning.getName());
        // Each set keeps the id of the episode it belongs to.
        assertEquals("epi-4001", morning.getEpisodeId());
        assertEquals(Arrays.asList("Heel slides", "Mini squats"), Arrays.asList(morning.getExercises().get(0).getName(), morning.getExercises().get(1).getName()));
        assertEquals("wko-1", morning.getCurrentWorkout().getObjectId());
        // getExerciseIds gives an array, wrapped so it compares with a list.
        assertEquals(Arrays.asList("exe-6001"), Arrays.asList(morning.getCurrentWorkout().getExerciseIds()));
        // Only the morning routine was served a workout, so the second set has none.
        assertNull(episode.getExerciseSets().get(1).getCurrentWorkout());
        assertEquals(2, episode.getExerciseSets().get(1).getExercises().get(0).getStillUrls().length);

        List<String> resources = new ArrayList<>();
        for (IHHAPI_Resource resource : episode.getResources()) {
            // One "id:title:read" string per resource, so a single comparison covers order,
            // material titles and read flags.
            resources.add(resource.getId() + ":" + resource.getResourceMaterial().getTitle() + ":" + resource.isRead());
        }
        assertEquals(Arrays.asList("erm-9001:Knee care guide:false", "erm-9002:Heel slides, step by step:false",
                "erm-9003:About your clinic:true"), resources);
        // The lists callers change are theirs to change.
        episode.getExerciseSets().clear();
        episode.getResources().clear();
        // A fresh read still finds both sets after the lists from the first read were cleared, so
        // each read hands out lists of its own.
        assertEquals(2, EpisodeRepository.getEpisode(context, "epi-4001").getExerciseSets().size());
    }

    @Test
    public void refreshAnsweredWithoutPersonOrWithOnlyPlaceholderWorkouts() throws Exception {
        // The server's only workout for the morning routine has a placeholder id.
        serveWorkoutUnderWay("string");
        // Before sign-in there is no person: the refresh is answered, and the next one runs.
        assertTrue(awaitError(done -> TherapyManager.getSharedInstance().downloadTherapyData(done::accept)).getErrorCode() != 0);
        // This sign-in and download must both succeed, so the refused refresh before it did not
        // block the next one.
        signInAndDownload();
        // The workout with the placeholder id is not attached to the set.
        assertNull(EpisodeRepository.getEpisode(context, "epi-4001").getExerciseSets().get(0).getCurrentWorkout());
    }

    @Test
    public void refreshKeepsLocalDownloadState() throws Exception {
        signInAndDownload();
        // What the app set on its copies: a downloaded exercise video, a downloaded PDF, a resource
        // read while the server was not told.
        IHHAPI_Episode episode = EpisodeRepository.getEpisode(context, "epi-4001");
        IHHAPI_Exercise heelSlides = episode.getExerciseSets().get(0).getExercises().get(0);
        // Status 2 and a local path are what the refresh must carry over for this exercise.
        heelSlides.setExerciseVideoStatus(2);
        heelSlides.setLocalExercisePath("/media/heel-slide.mp4_exe-6001.mp4");
        ExerciseRepository.save(context, heelSlides);
        IHHAPI_Resource guide = episode.getResources().get(0);
        guide.getResourceMaterial().setMediaStatus(2);
        guide.getResourceMaterial().setMediaLocalPath("/media/PDF_rm-9101.pdf");
        // The material and the resource are saved through separate calls: the material holds the
        // media status and path, the resource holds the read flag.
        ResourceRepository.saveResourceMaterial(context, guide.getResourceMaterial());
        guide.setRead(true);
        ResourceRepository.saveResource(context, guide);

        // The clinic changes the exercise and the guide; the app refreshes.
        serveData(data -> {
            // The edits go into the served account in place, so the next download sees them.
            JsonObject changed = sampleAccount(data).getAsJsonArray("episodes").get(0).getAsJsonObject();
            JsonObject set = find(changed.getAsJsonArray("exerciseSets"), "objectId", "set-5001");
            // addProperty overwrites the existing name.
            find(set.getAsJsonArray("exercises"), "objectId", "exe-6001").addProperty("name", "Heel slides, seated");
            find(changed.getAsJsonArray("resources"), "id", "erm-9001").getAsJsonObject("resourceMaterial").addProperty("title", "Knee care guide, 2nd edition");
        });
        // The second sign-in and download run on a fresh shared manager, not the one left from the
        // first download.
        TherapyManager.resetManager();
        signInAndDownload();

        IHHAPI_Episode refreshed = EpisodeRepository.getEpisode(context, "epi-4001");
        IHHAPI_Exercise exercise = refreshed.getExerciseSets().get(0).getExercises().get(0);
        // The name comes from the server, while the two following assertions show the local status
        // and path survived the merge.
        assertEquals("Heel slides, seated", exercise.getName());
        assertEquals(2, (int) exercise.getExerciseVideoStatus());
        assertEquals("/media/heel-slide.mp4_exe-6001.mp4", exercise.getLocalExercisePath());
        // The untouched second exercise keeps status 0, so local state is kept per exercise and
        // not copied across.
        assertEquals(0, (int) refreshed.getExerciseSets().get(0).getExercises().get(1).getExerciseVideoStatus());
        IHHAPI_Resource resource = refreshed.getResources().get(0);
        assertEquals("Knee care guide, 2nd edition", resource.getResourceMaterial().getTitle());
        assertEquals(2, resource.getResourceMaterial().getMediaStatus());
        assertEquals("/media/PDF_rm-9101.pdf", resource.getResourceMaterial().getMediaLocalPath());
        assertTrue(resource.isRead());
        // The second resource stays unread with media status 0, so only the guide's local changes
        // carried over.
        assertFalse(refreshed.getResources().get(1).isRead());
        assertEquals(0, refreshed.getResources().get(1).getResourceMaterial().getMediaStatus());
    }
}
