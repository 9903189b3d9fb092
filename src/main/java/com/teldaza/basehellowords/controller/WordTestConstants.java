package com.teldaza.basehellowords.controller;

import com.teldaza.basehellowords.activity.MyApplication;

import java.io.File;

/** What the word screens share: the audio folder, the current course and the new-word book's state. */
public class WordTestConstants {
    private static final WordTestConstants instance = new WordTestConstants();
    private String cpid;
    private boolean newWordAlter;

    public static WordTestConstants getInstance() {
        return instance;
    }

    /** The folder under which the audio of each course lies, ending in a separator. */
    public String getCurrentDestination() {
        return new File(MyApplication.getInstance().getFilesDir(), "voice") + File.separator;
    }

    /** The current course. */
    public String getCpid() {
        return cpid;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    /** Whether the new-word book changed, so that its list is to be read again. */
    public boolean isNewWordAlter() {
        return newWordAlter;
    }

    public void setNewWordAlter(boolean newWordAlter) {
        this.newWordAlter = newWordAlter;
    }
}
