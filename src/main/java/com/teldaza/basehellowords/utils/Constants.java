package com.teldaza.basehellowords.utils;

public class Constants {
    /** The pause between two auto-played clips, in milliseconds. */
    public static final int PAUSE_TIME_MEDIUM = 1000;
}
