/*
 * Robolectric tests of the word pages. The first checks that new-word pages play each word's clip
 * from its own course folder. The second checks that auto-play skips a sentence with an empty
 * audio name and plays the word again when its page is shown again. The third checks that the
 * top-bar button moves a word into and out of the new-word book, as seen from both activities.
 */
package com.teldaza.basehellowords;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.teldaza.basehellowords.activity.NewWordShowActivity;
import com.teldaza.basehellowords.activity.WordShowActivity;
import com.teldaza.basehellowords.controller.WordTestConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewWordShowActivityTest extends Pages {
    @Test
    public void newWordPagesPlayEachWordFromItsOwnCourse() throws Exception {
        // The files lie under courses cA and cB while the intent's cpid is c1, so the test passes
        // only if each word's own cpid is used.
        String w1 = audioFile("cA/w1.mp3"), w2 = audioFile("cB/w2.mp3");
        NewWordShowActivity activity = start(NewWordShowActivity.class, word("1", "cA", "w1.mp3"), word("2", "cB", "w2.mp3"));
        assertEquals("词1^ci1", text(shown(activity), R.id.word_show_py_txt));
        ((ViewPager) activity.findViewById(R.id.word_show_vp)).setCurrentItem(1, false);
        settle(0);
        assertEquals("词2^ci2", text(shown(activity), R.id.word_show_py_txt));
        // Each page played only its word clip, because neither word has sentences.
        assertEquals(asList(w1, w2), played);
    }

    @Test
    public void autoPlaySkipsASentenceWithoutAudio() throws Exception {
        String w = audioFile("c1/w.mp3"), b = audioFile("c1/b.mp3");
        ViewPager pager = (ViewPager) start(NewWordShowActivity.class,
                word("1", "c1", "w.mp3", sentence(""), sentence("b.mp3")), word("2", "c1", "")).findViewById(R.id.word_show_vp);
        // Five seconds cover the word clip, the pauses and b; the sentence with an empty audio
        // name adds nothing to played.
        settle(5000);
        assertEquals(asList(w, b), played);

        // Leaving page 0 and coming back restarts its auto-play from the word clip.
        pager.setCurrentItem(1, false);
        settle(0);
        pager.setCurrentItem(0, false);
        settle(1500);
        // The activity is paused and resumed 1.5 s after the return; the final list holds one more
        // w and no second b.
        started.get(0).pause().resume();
        settle(3000);
        assertEquals(asList(w, b, w), played);
    }

    @Test
    public void theButtonAddsAndRemovesTheWordInTheNewWordBook() {
        // A word that is not yet in the book shows the add image on the lesson screen.
        View lesson = shown(start(WordShowActivity.class, word("1", "c1", "")));
        assertEquals(R.drawable.topbar_right_word_add, image(lesson, R.id.topbar_right_word));
        lesson.findViewById(R.id.topbar_right_word).performClick();
        settle(0);
        assertEquals(R.drawable.word_remove, image(lesson, R.id.topbar_right_word));
        assertEquals(lesson.getContext().getString(R.string.add_new_word), ShadowToast.getTextOfLatestToast());

        // The same word, with wid 1 and the bid b1 set by start(), now shows the remove image in
        // the new-word book.
        View book = shown(start(NewWordShowActivity.class, word("1", "c1", "")));
        assertEquals(R.drawable.word_remove, image(book, R.id.topbar_right_word));
        book.findViewById(R.id.topbar_right_word).performClick();
        settle(0);
        assertEquals(R.drawable.topbar_right_word_add, image(book, R.id.topbar_right_word));
        assertEquals(book.getContext().getString(R.string.remove_new_word), ShadowToast.getTextOfLatestToast());
        // Removing the word flags the book as changed.
        assertTrue(WordTestConstants.getInstance().isNewWordAlter());
        // A new lesson screen reads the database and shows the word as out of the book again.
        assertEquals(R.drawable.topbar_right_word_add, image(shown(start(WordShowActivity.class, word("1", "c1", ""))), R.id.topbar_right_word));
    }
}
