package com.talsadex.patient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.StatisticsActivity;
import com.talsadex.patient.UI.CustomViews.BarGraphView;
import com.talsadex.patient.UI.CustomViews.CircularGraphView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.MyProgressItem;
import com.talsadex.patient.Repository.EpisodeRepository;
import com.talsadex.patient.UI.Activities.MyProgressActivity;
import com.talsadex.patient.UI.Activities.ResourceListActivity;
import com.talsadex.patient.UI.Activities.ResourceVideoViewActivity;
import com.talsadex.patient.UI.Activities.ResourceWebViewActivity;
import com.talsadex.patient.UI.Activities.ViewImageActivity;
import com.talsadex.patient.UI.Activities.ViewVideoActivity;
import com.talsadex.patient.UI.Adapters.MyProgressItemRecyclerViewAdapter;
import com.talsadex.patient.UI.CustomViews.RounderBarView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23-25: statistics, my progress media, resources. */
public class ProgressAndResourcesTest extends AppTestBase {

    private static String day(long daysAgo) {
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    @Test
    public void statisticsOverEachDuration() {
        HomeActivity home = signInToHome();
        home.findViewById(R.id.episode_item_stats_btn_view).performClick();
        StatisticsActivity stats = next(home);
        View bars = stats.findViewById(R.id.stats_bar_graph_container);
        // Pain is stored 20, 13, 6 and 2 days ago (on the episode's scale of 10), sleep 5 and 1
        // days ago (scale 5); the axis is labelled at the first and last point of the period, with
        // blank slots between as many as the period has.
        int[] buttons = {R.id.stats_duration_one_week_btn, R.id.stats_duration_one_month_btn,
                R.id.stats_duration_two_month_btn, R.id.stats_duration_all_btn};
        long[] firstPain = {6, 20, 20, 20};
        int[] slots = {2, 5, 9, 2};
        for (int i = 0; i < buttons.length; i++) {
            stats.findViewById(buttons[i]).performClick();
            List<String> expected = new ArrayList<>(Arrays.asList("Pain during exercise", day(firstPain[i])));
            expected.addAll(Collections.nCopies(slots[i] - 2, " "));
            expected.addAll(Arrays.asList(day(2), "5", "10", "Sleep quality", day(5)));
            expected.addAll(Collections.nCopies(slots[i] - 2, " "));
            expected.addAll(Arrays.asList(day(1), "2", "5"));
            waitFor(() -> texts(bars).equals(expected));
        }
        // The last period chosen is shown the next time.
        stats.finish();
        home.findViewById(R.id.episode_item_stats_btn_view).performClick();
        StatisticsActivity again = next(home);
        waitFor(() -> texts(again.findViewById(R.id.stats_bar_graph_container)).equals(texts(bars)));
        assertEquals(Typeface.BOLD, ((TextView) again.findViewById(R.id.stats_duration_all_btn)).getTypeface().getStyle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statisticsGraphsFromPlainInput() throws Exception {
        // A bar graph drawn twice before its data comes shows one spinner, gone with the data; one
        // label on each axis is drawn.
        BarGraphView bars = new BarGraphView(context);
        bars.updateGraph();
        bars.updateGraph();
        bars.setDataPoints(new ArrayList<>(Collections.singletonList(4)));
        bars.setxLabels(new String[]{day(0)});
        bars.setyLabels(new String[]{"10"});
        bars.updateGraph();
        assertEquals(Collections.emptyList(), findViews(bars, view -> view instanceof ProgressBar));
        assertEquals(Arrays.asList(day(0), "10"), texts(bars));

        // A ring given its value before it is laid out shows it once laid out: half the ring, so
        // its right edge is coloured.
        CircularGraphView ring = new CircularGraphView(context);
        ring.changePercentage(50);
        Thread.sleep(100);
        ring.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 200, 200);
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(drawn));
        assertNotEquals(ring.backgroundCircleColor, drawn.getPixel(192, 100));
    }

    @Test
    public void statisticsOnTheAlignerScale() throws Exception {
        // The pain measure (scale 10) is summed up as progress on the episode's aligner scale, 20.
        serveData(data -> {
            JsonObject episode = sampleAccount(data).getAsJsonArray("episodes").get(0).getAsJsonObject();
            episode.getAsJsonObject("customValues").addProperty("att-1", "20");
            episode.getAsJsonObject("type").getAsJsonArray("measures").get(0).getAsJsonObject().addProperty("detailFormat", "bar doughnut");
        });
        HomeActivity home = signInToHome();
        home.findViewById(R.id.episode_item_stats_btn_view).performClick();
        StatisticsActivity stats = next(home);
        // The newest pain, 0.3, is 6 of 20 on the ring; the bars use the same 20, so in the week
        // shown first, pain's 0.4 stands 8/20 against the newest sleep's 4/5.
        waitFor(() -> texts(stats.findViewById(R.id.stats_doughnut_graph_container)).equals(Arrays.asList("6", "Pain during exercise", "20")));
        View graphs = stats.findViewById(R.id.stats_bar_graph_container);
        waitFor(() -> findViews(graphs, view -> view instanceof RounderBarView).size() == 4);
        List<View> bars = findViews(graphs, view -> view instanceof RounderBarView);
        assertEquals(0.4 / 0.8, bars.get(0).getLayoutParams().height / (double) bars.get(bars.size() - 1).getLayoutParams().height, 0.02);
        // An episode stored without the aligner scale among its values still shows its graphs.
        IHHAPI_Episode episode = EpisodeRepository.getEpisode(context, "epi-4001");
        episode.getCustomValues().clear();
        EpisodeRepository.save(context, episode);
        StatisticsActivity again = launch(StatisticsActivity.class, new Intent().putExtra("episode_id", "epi-4001"));
        waitFor(() -> texts(again.findViewById(R.id.stats_bar_graph_container)).contains("Sleep quality"));
    }

    @Test
    public void myProgressMedia() throws Exception {
        long today = System.currentTimeMillis();
        serveData(data -> {
            JsonObject account = sampleAccount(data);
            // Sent by the patient with exercise feedback, as the app sends them.
            JsonArray messages = account.getAsJsonObject("messages").getAsJsonArray("epi-4001");
            JsonObject patient = account.getAsJsonObject("person").getAsJsonArray("patients").get(0).getAsJsonObject();
            messages.add(progress("prg-1", "Bridges", today - 3 * 86400000L, "images", "bridge-1.png", patient));
            messages.add(progress("prg-2", "Heel slides", today, "video", "heel-slide.mp4", patient));
            messages.add(progress("prg-3", "*NEW* set", today, "images", "bridge-2.png", patient));
        });
        signInToHome();
        // Home fetches the conversations first; the screen is opened once they are in.
        waitFor(() -> MessageManager.getSharedInstance().getMessageArrayList("epi-4001").size() == 5);
        // Its menu entry is hidden in this flavour; the screen is reached by intent.
        MyProgressActivity progress = launch(MyProgressActivity.class, new Intent().putExtra("episode_id", "epi-4001"));
        View list = progress.findViewById(R.id.my_progress_sectioned_recycler_view);
        String todayLabel = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(new Date(today));
        String earlier = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(new Date(today - 3 * 86400000L));
        // Newest day first; in a day the aligner labels before the others.
        waitFor(() -> texts(list).equals(Arrays.asList(todayLabel, "NEW ALIGNERS", "HEEL SLIDES", earlier, "BRIDGES")));
        List<View> images = viewsWithId(list, R.id.item_image);
        assertEquals(View.VISIBLE, viewsWithId(list, R.id.item_icon_video).get(1).getVisibility());

        images.get(0).performClick();
        Intent image = shadowOf(progress).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("image"), image.getStringExtra("image").contains("/messages/prg-3/media/bridge-2.png"));
        images.get(1).performClick();
        Intent video = shadowOf(progress).getNextStartedActivity();
        assertEquals(ViewVideoActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("video"), video.getStringExtra("video").contains("/messages/prg-2/media/heel-slide.mp4"));

        // A cell bound again shows only its new item's media: a video no earlier picture, an item
        // with neither picture nor video no play icon either.
        waitFor(() -> ((ImageView) images.get(0)).getDrawable() != null);
        RecyclerView grid = (RecyclerView) viewsWithId(list, R.id.item_recycler_view).get(0);
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
        grid.getAdapter().bindViewHolder(cell, 1);
        assertEquals(null, ((ImageView) cell.itemView.findViewById(R.id.item_image)).getDrawable());
        ((RecyclerView.Adapter) new MyProgressItemRecyclerViewAdapter(progress, new ArrayList<>(Collections.singletonList(
                new MyProgressItem("KNEE BENDS", null, null, 0))), null)).bindViewHolder(cell, 0);
        assertEquals(View.GONE, cell.itemView.findViewById(R.id.item_icon_video).getVisibility());

        shadowOf(progress).clickMenuItem(R.id.menu_my_progress_stats);
        assertEquals(StatisticsActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
        assertTrue(progress.isFinishing());
    }

    private static JsonObject progress(String id, String text, long time, String mediaKey, String media, JsonObject patient) {
        JsonObject message = new JsonObject();
        message.addProperty("objectId", id);
        message.addProperty("text", text);
        message.addProperty("fromPatient", true);
        message.addProperty("system", true);
        message.addProperty("systemType", "progress");
        message.addProperty("timestamp", time);
        JsonArray list = new JsonArray();
        list.add(media);
        message.add(mediaKey, list);
        message.add("patientSender", patient);
        return message;
    }

    @Test
    public void resourcesOpenedAndMarkedRead() throws Exception {
        HomeActivity home = signInToHome();
        home.findViewById(R.id.episode_item_resources_btn_view).performClick();
        ResourceListActivity resources = next(home);
        ListView list = (ListView) resources.findViewById(R.id.resource_listview);
        idle(100);
        // Newest attached first: the web page, the video, the PDF; the unread ones in bold.
        assertEquals(Arrays.asList("about-clinic", "heel-slide-video", "knee-guide"), textsWithId(list, R.id.resource_item_name));
        assertEquals(Arrays.asList(false, true, true), unread(list));

        shadowOf(list).performItemClick(0);
        ResourceWebViewActivity page = next(resources);
        assertEquals(server.getBaseUrl() + "files/about.html", shadowOf((WebView) page.findViewById(R.id.resource_webview)).getLastLoadedUrl());

        shadowOf(list).performItemClick(1);
        ResourceVideoViewActivity video = next(resources);
        assertTrue(video.getIntent().getStringExtra("resource_url").startsWith(server.getBaseUrl() + "files/heel-slide.mp4"));
        video.findViewById(R.id.video_player_instructions_button).performClick();
        assertTrue(texts(video.getWindow().getDecorView()).contains("Keep the heel on the floor."));

        // With no downloaded copy, the PDF opens in the online viewer.
        shadowOf(list).performItemClick(2);
        Intent pdf = shadowOf(resources).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getDataString(), pdf.getDataString().contains("url=" + server.getBaseUrl() + "files/knee-guide.pdf"));

        // Read now, here and on the server.
        waitFor(() -> !unread(list).contains(true));
        JsonArray stored = api("GET", "patients/per-1001/episodes", null).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("resources");
        for (JsonElement resource : stored) {
            assertTrue(resource.toString(), resource.getAsJsonObject().get("read").getAsBoolean());
        }
    }

    private static List<Boolean> unread(ListView list) {
        List<Boolean> out = new ArrayList<>();
        for (View dot : viewsWithId(list, R.id.resource_item_unread)) {
            out.add(dot.getVisibility() == View.VISIBLE);
        }
        return out;
    }
}
