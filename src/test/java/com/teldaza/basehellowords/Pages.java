package com.teldaza.basehellowords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.Translation;
import com.teldaza.basehellowords.pojo.WordItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the page tests extend: words, their audio files, the activity, and the paths the player was given. */
public abstract class Pages {
    public static final List<String> played = new ArrayList<String>();
    private static final Map<DataSource, String> paths = new HashMap<DataSource, String>();
    /** The activity's player. */
    public static ShadowMediaPlayer player;
    private static PausedExecutorService background;
    static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /**
     * Records each path the player is given (one that path() registered lasts 1 s, any other is
     * refused) and holds background tasks until settle().
     */
    @Before
    public void setUpPages() {
        played.clear();
        paths.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = paths.get(source);
            played.add(path);
            return path == null ? null : new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Ends the activities a test started, as the system would, so their pages hear no later test. */
    @After
    public void endActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** A path under the audio folder that the player may be given. */
    public static String path(String relative) {
        String path = WordTestConstants.getInstance().getCurrentDestination() + relative;
        paths.put(DataSource.toDataSource(path), path);
        return path;
    }

    /** An audio file under the audio folder. */
    public static String audioFile(String relative) throws IOException {
        File file = new File(path(relative));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    public static WordItem word(String wid, String cpid, String audio, SentenceItem... sentences) {
        return new WordItem(wid, cpid, "词" + wid, "ci" + wid, new Translation("word " + wid), "noun", audio,
                new ArrayList<SentenceItem>(Arrays.asList(sentences)));
    }

    public static <T extends Activity> T start(Class<T> cls, WordItem... words) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("words", new ArrayList<WordItem>(Arrays.asList(words)))
                .putExtra("cpid", "c1").putExtra("bid", "b1");
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        T activity = controller.get();
        settle(0);
        return activity;
    }

    /** Runs background tasks and the main looper, then again every 100 ms until ms have passed. */
    public static void settle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long passed = 0; ; passed += 100) {
            background.runAll();
            looper.idle();
            if (passed >= ms) {
                return;
            }
            looper.idleFor(Duration.ofMillis(100));
        }
    }

    /** The page on screen: the pager's child at its scroll position. */
    public static View shown(Activity activity) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.word_show_vp);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        return null;
    }

    public static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The resource an ImageView's drawable was made from. */
    public static int image(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static SentenceItem sentence(String audio) {
        return new SentenceItem("我的句子", "my sentence", audio);
    }
}
