package com.teldaza.basehellowords.activity;

/**
 * The practice screen is not part of this code: only the book it opened, which the word pages
 * read. WordShowActivity sets it from its intent.
 */
public class WordPracticeActivity {
    /** The book whose words are shown. */
    public static String bid;
}
