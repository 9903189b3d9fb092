/*
 * Hosts a pager of word pages built from the intent's word list and owns the one MediaPlayer that
 * every page plays through. It keeps a map of the pages that are alive, so that a page change can
 * stop the page being left and start the page being shown. onCreate stores the intent's cpid and
 * bid in shared static state before any page is created, so pages can read them. Every finished
 * clip, and every clip that fails to start, is sent out as the same local broadcast with a boolean
 * extra: true for finished and false for failed.
 */
package com.teldaza.basehellowords.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.fragment.WordShowFragment;
import com.teldaza.basehellowords.pojo.WordItem;

import java.util.List;

/**
 * Shows a lesson's words one page each. The intent carries the words ("words", a Serializable
 * List of WordItem), the course ("cpid") and the book ("bid"). The pages play their audio through
 * this activity's player, which reports each finished clip with the local broadcast
 * "ACTION_PLAY_COMPLETE".
 */
public class WordShowActivity extends FragmentActivity {
    private ViewPager mPager;
    /**
     * Live pages by position. instantiateItem fills it and destroyItem clears it, so it holds only
     * pages the adapter currently keeps, and a position without a page gives null.
     */
    private final SparseArray<Fragment> mPages = new SparseArray<Fragment>();
    /**
     * Position selected last; onPageSelected reads it as the page being left before overwriting
     * it.
     */
    private int mShownItem = 0;
    private MediaPlayer mPlayer;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter below captures this list, and its size is the page count.
        final List<WordItem> words = (List<WordItem>) getIntent().getSerializableExtra("words");
        // Both values are stored before setContentView and setAdapter, so pages created by the
        // adapter already see this course and this book.
        WordTestConstants.getInstance().setCpid(getIntent().getStringExtra("cpid"));
        WordPracticeActivity.bid = getIntent().getStringExtra("bid");
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // true marks a clip that played to its end, as opposed to the false sent when a
                // clip fails in playAudio.
                sendPlayComplete(true);
            }
        });
        setContentView(R.layout.activity_word_show);
        mPager = (ViewPager) findViewById(R.id.word_show_vp);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return words.size();
            }

            @Override
            public Fragment getItem(int position) {
                // Each page gets its word and its own position; for example, position 2 gets
                // words.get(2) and currentItem 2.
                Bundle args = new Bundle();
                args.putSerializable("wordItem", words.get(position));
                args.putInt("currentItem", position);
                // newPage lets a subclass choose the page class, and startPlayTask and stopPause
                // must cast to that same class.
                Fragment page = newPage();
                page.setArguments(args);
                return page;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Records whatever fragment super returns, whether newly built or already kept, so
                // mPages matches the pages on the pager.
                Object page = super.instantiateItem(container, position);
                mPages.put(position, (Fragment) page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                mPages.remove(position);
            }
        });
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page created by this change starts by itself; one already there is told to.
                Fragment left = mPages.get(mShownItem);
                if (left != null) {
                    stopPause(left);
                }
                Fragment shown = mPages.get(position);
                if (shown != null) {
                    startPlayTask(shown);
                }
                // Updated after both calls, so the next change finds this page as the one being
                // left.
                mShownItem = position;
            }
        });
    }

    /**
     * Subclasses override this together with startPlayTask and stopPause, so that all three agree
     * on the page class.
     */
    protected Fragment newPage() {
        return new WordShowFragment();
    }

    protected void startPlayTask(Fragment page) {
        ((WordShowFragment) page).startPlayTask();
    }

    protected void stopPause(Fragment page) {
        ((WordShowFragment) page).stopPause();
    }

    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    /**
     * reset lets the player take a new source from any state. Any exception from setting,
     * preparing or starting the source sends the broadcast with false, so a page waiting for a
     * clip to end still hears back.
     */
    public void playAudio(String path) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            sendPlayComplete(false);
        }
    }

    /**
     * Pausing is skipped when nothing is playing.
     */
    public void pausePlayer() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * The action and its boolean extra share the same name.
     */
    private void sendPlayComplete(boolean completed) {
        Intent intent = new Intent("ACTION_PLAY_COMPLETE");
        intent.putExtra("ACTION_PLAY_COMPLETE", completed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released after the activity is gone, and it cannot be used after this.
        mPlayer.release();
    }
}
