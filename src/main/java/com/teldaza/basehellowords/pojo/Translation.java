/*
 * Wraps a word's translated text; it is Serializable so it can travel inside a WordItem in intent
 * extras.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;

/** A word's translation. */
public class Translation implements Serializable {
    private final String chinese;

    public Translation(String chinese) {
        this.chinese = chinese;
    }

    public String getChinese() {
        return chinese;
    }
}
