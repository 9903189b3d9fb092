/*
 * Robolectric tests that start the word display activity with one or more words and their example
 * sentences, move simulated time forward with settle, and check the rendered page, the order of
 * audio clips recorded in played, and the requests made to a local HTTP server. The base class
 * Pages provides start, word, sentence, shown and the other helpers, and keeps the shared played
 * list and player state between steps. Tests cover paging between words, automatic playback of a
 * word and then its sentences, tapping a sentence row or its horn, a text-size preference, and
 * fetching missing audio.
 */
package com.teldaza.basehellowords;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.basehellowords.activity.WordShowActivity;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.pojo.SentenceItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WordShowActivityTest extends Pages {
    @Test
    public void lessonPagesShowEachWordAndSwipe() {
        WordShowActivity activity = start(WordShowActivity.class,
                word("1", "c1", "", new SentenceItem("我的词1", "my word", ""), sentence("")),
                word("2", "c1", ""));
        View page = shown(activity);
        assertEquals("词1^ci1", text(page, R.id.word_show_py_txt));
        assertEquals("word 1", text(page, R.id.word_show_trs_txt));
        assertEquals("noun", text(page, R.id.word_show_property));
        ListView rows = (ListView) page.findViewById(R.id.word_show_item_lv);
        // The first word has two rows: the explicit SentenceItem and the one built by
        // sentence("").
        assertEquals(2, rows.getChildCount());
        assertEquals("我的词1", text(rows.getChildAt(0), R.id.sentence_chinese_txt));
        assertEquals("my word", text(rows.getChildAt(0), R.id.sentence_translation_txt));

        ((ViewPager) activity.findViewById(R.id.word_show_vp)).setCurrentItem(1, false);
        // settle(0) runs queued work without moving the clock, so the newly selected page is ready
        // before it is read.
        settle(0);
        assertEquals("词2^ci2", text(shown(activity), R.id.word_show_py_txt));
    }

    @Test
    public void autoPlayGoesThroughWordAndSentencesAndFollowsThePage() throws Exception {
        String w1 = audioFile("c1/w1.mp3"), a = audioFile("c1/a.mp3"), c = audioFile("c1/c.mp3");
        WordShowActivity activity = start(WordShowActivity.class,
                word("1", "c1", "w1.mp3", sentence("a.mp3"), sentence(""), sentence("c.mp3")),
                word("2", "c1", ""));
        // The sentence with an empty audio name is skipped, so four clip slots yield only three
        // entries.
        settle(8000);
        assertEquals(asList(w1, a, c), played);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.word_show_vp);
        pager.setCurrentItem(1, false);
        settle(0);
        pager.setCurrentItem(0, false);
        // Returning to page 0 restarts playback from the word clip, and after 500 ms only w1 has
        // been added.
        settle(500);
        assertEquals(asList(w1, a, c, w1), played);
        pager.setCurrentItem(1, false);
        // Page 1 has no audio, so the player stays paused and nothing is added even after 5000 ms.
        settle(5000);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(asList(w1, a, c, w1), played);

        pager.setCurrentItem(0, false);
        settle(1500);
        // After a pause and resume of the first recorded start, playback runs again from the word
        // clip and adds one more w1.
        started.get(0).pause().resume();
        settle(3000);
        assertEquals(asList(w1, a, c, w1, w1), played);
    }

    @Test
    public void aClipThePlayerRefusesEndsAutoPlay() throws Exception {
        audioFile("c1/a.mp3");
        // bad.mp3 is created empty, unlike the clips from audioFile. The single null entry shows
        // that the refused clip is the last one attempted, and a.mp3 is never played.
        new File(WordTestConstants.getInstance().getCurrentDestination(), "c1/bad.mp3").createNewFile();
        start(WordShowActivity.class, word("1", "c1", "bad.mp3", sentence("a.mp3")));
        settle(5000);
        assertEquals(asList((String) null), played);
    }

    @Test
    public void tapOnRowOrItsHornPlaysThatSentenceAndAnimatesItsHorn() throws Exception {
        String w1 = audioFile("c1/w1.mp3"), a = audioFile("c1/a.mp3"), b = audioFile("c1/b.mp3");
        WordShowActivity activity = start(WordShowActivity.class,
                word("1", "c1", "w1.mp3", sentence("a.mp3"), sentence("b.mp3")));
        View page = shown(activity);
        ListView rows = (ListView) page.findViewById(R.id.word_show_item_lv);
        // Clicking row 1 plays only b after w1 and animates that row's horn. The horn read through
        // page shows the static horn_2 drawable.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertTrue(animating(rows.getChildAt(1)));
        assertEquals(R.drawable.horn_2, image(page, R.id.word_holn_img));
        settle(3000);
        assertEquals(asList(w1, b), played);

        // Tapping the horn inside row 0 plays a and moves the animation and highlight there, so
        // the two rows' Chinese text colors now differ.
        rows.getChildAt(0).findViewById(R.id.word_holn_img).performClick();
        assertTrue(animating(rows.getChildAt(0)));
        settle(300);
        assertEquals(asList(w1, b, a), played);
        assertEquals(R.drawable.horn_anim_list, image(rows.getChildAt(0), R.id.word_holn_img));
        assertNotEquals(color(rows.getChildAt(1)), color(rows.getChildAt(0)));
    }

    @Test
    public void largerTextPreferenceEnlargesThePage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("text_size", 1).commit();
        View page = shown(start(WordShowActivity.class, word("1", "c1", "", sentence(""))));
        // With text_size set to 1 the sizes are scaled by 1.3: body text 16 becomes 20.8 and the
        // title 20 becomes 26.
        float size = 1.3f * 16, title = 1.3f * 20;
        assertEquals(title, size(page, R.id.word_show_py_txt), 0.01);
        assertEquals(size, size(page, R.id.word_show_trs_txt), 0.01);
        assertEquals(size, size(page, R.id.word_show_property), 0.01);
        assertEquals(size, size(page, R.id.sentence_chinese_txt), 0.01);
    }

    @Test
    public void missingAudioIsDownloadedAndPlayedAndAFailedOneAskedAgain() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back when the audio_server
        // preference is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = "audio".getBytes();
            if (exchange.getRequestURI().getPath().equals("/hellowords/c1/w1.mp3")) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // Every path except the word clip gets 404; a length of -1 means the response has
                // no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("audio_server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            String w1 = path("temp/c1/w1.mp3");
            ListView rows = (ListView) shown(start(WordShowActivity.class, word("1", "c1", "w1.mp3", sentence("gone.mp3"))))
                    .findViewById(R.id.word_show_item_lv);
            settle(3000);
            assertEquals(asList(w1), played);
            assertEquals("audio", new String(Files.readAllBytes(Paths.get(w1))));
            // During auto play both the word clip and the sentence clip are requested, but only w1
            // is saved, so the failed download leaves no file.
            assertEquals(asList("/hellowords/c1/w1.mp3", "/hellowords/c1/gone.mp3"), asked);
            assertEquals(asList("w1.mp3"), asList(new File(w1).getParentFile().list()));

            rows.performItemClick(rows.getChildAt(0), 0, 0);
            settle(300);
            // Tapping the row asks the server for gone.mp3 a second time as the third request, and
            // played stays unchanged.
            assertEquals("/hellowords/c1/gone.mp3", asked.get(2));
            assertEquals(asList(w1), played);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns true only while the horn holds a running AnimationDrawable; a static drawable such
     * as horn_2 gives false.
     */
    private static boolean animating(View row) {
        ImageView horn = (ImageView) row.findViewById(R.id.word_holn_img);
        return horn.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) horn.getDrawable()).isRunning();
    }

    private static int color(View row) {
        return ((TextView) row.findViewById(R.id.sentence_chinese_txt)).getCurrentTextColor();
    }

    /**
     * getTextSize reports pixels, which the preference test compares with a tolerance of 0.01.
     */
    private static float size(View page, int id) {
        return ((TextView) page.findViewById(id)).getTextSize();
    }
}
