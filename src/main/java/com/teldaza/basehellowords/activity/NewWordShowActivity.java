package com.teldaza.basehellowords.activity;

import android.support.v4.app.Fragment;

import com.teldaza.basehellowords.fragment.NewWordShowFragment;

/** Shows the new-word book's words one page each; each word's own cpid locates its audio. */
public class NewWordShowActivity extends WordShowActivity {
    @Override
    protected Fragment newPage() {
        return new NewWordShowFragment();
    }

    @Override
    protected void startPlayTask(Fragment page) {
        ((NewWordShowFragment) page).startPlayTask();
    }

    @Override
    protected void stopPause(Fragment page) {
        ((NewWordShowFragment) page).stopPause();
    }
}
