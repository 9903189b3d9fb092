/*
 * Builds three sample words in course c1: one with a sentence that has no audio, one with a single
 * sentence, and one with a null sentence list. It creates a file for every named clip and then
 * visits each page in turn, running six seconds of simulated time on each. It asserts nothing; its
 * output is each page's text, its laid-out sentence rows and the ordered paths the player was
 * given.
 */
package com.teldaza.basehellowords;

import static java.util.Arrays.asList;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.Translation;
import com.teldaza.basehellowords.pojo.WordItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts an activity in its host, Robolectric, with three words whose audio lies under the audio
 * folder, lets the clock run and prints what each page shows and each path the player was given:
 * mvn -q test -Dtest=StartApp [-Dactivity=NewWordShowActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Pages {
    @Test
    public void start() throws Exception {
        // Every non-empty audio name used below gets a file, so the player stub refuses none of
        // them.
        for (String audio : new String[]{"c1/ni.mp3", "c1/ni_1.mp3", "c1/hao.mp3", "c1/hao_1.mp3", "c1/xie.mp3"}) {
            audioFile(audio);
        }
        // The activity property names a class in the activity package by its simple name;
        // WordShowActivity is used when the property is absent.
        Class<?> cls = Class.forName("com.teldaza.basehellowords.activity."
                + System.getProperty("activity", "WordShowActivity"));
        Activity activity = start(cls.asSubclass(Activity.class),
                new WordItem("1", "c1", "你", "nǐ", new Translation("you"), "pronoun", "ni.mp3", asList(
                        new SentenceItem("你好！", "Hello!", "ni_1.mp3"),
                        new SentenceItem("你们好。", "Hello, all.", ""))),
                new WordItem("2", "c1", "好", "hǎo", new Translation("good"), "adjective", "hao.mp3", asList(
                        new SentenceItem("很好。", "Very good.", "hao_1.mp3"))),
                new WordItem("3", "c1", "谢谢", "xièxie", new Translation("thank you"), "verb", "xie.mp3", null));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.word_show_vp);
        for (int item = 0; item < pager.getAdapter().getCount(); item++) {
            // false jumps straight to the page without animation.
            pager.setCurrentItem(item, false);
            // Six seconds let the word clip and its sentence clips, each lasting 1 s, finish along
            // with the pauses between them.
            settle(6000);
            View page = shown(activity);
            System.out.println(activity.getClass().getSimpleName() + ", page " + (item + 1) + ": "
                    + text(page, R.id.word_show_py_txt) + " | " + text(page, R.id.word_show_trs_txt)
                    + " | " + text(page, R.id.word_show_property));
            ListView rows = (ListView) page.findViewById(R.id.word_show_item_lv);
            // Only rows the ListView has laid out are its children, so a long list prints only the
            // rows that are visible.
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  " + text(rows.getChildAt(i), R.id.sentence_chinese_txt)
                        + " | " + text(rows.getChildAt(i), R.id.sentence_translation_txt));
            }
        }
        // The paths are in order across all pages, including null for any source the stub refused.
        for (String path : played) {
            System.out.println("played " + path);
        }
    }
}
