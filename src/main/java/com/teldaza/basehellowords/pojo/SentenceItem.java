package com.teldaza.basehellowords.pojo;

import java.io.Serializable;

/** An example sentence of a word, with its translation and the name of its audio file. */
public class SentenceItem implements Serializable {
    private final String chinese;
    private final String translation;
    private final String audio;

    public SentenceItem(String chinese, String translation, String audio) {
        this.chinese = chinese;
        this.translation = translation;
        this.audio = audio;
    }

    public String getChinese() {
        return chinese;
    }

    public String getTranslation() {
        return translation;
    }

    public String getAudio() {
        return audio;
    }
}
