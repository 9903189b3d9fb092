/*
 * Holds one word as it is passed through intent extras and fragment arguments, which is why it and
 * its Translation and SentenceItem parts are Serializable. All fields except addStatus are fixed
 * at construction, and the sentence list is stored exactly as given, null included. addStatus is
 * the only field that can change, and this class gives it a setter but no getter.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;
import java.util.List;

/** A word of a course (cpid): its text, audio file name and example sentences. */
public class WordItem implements Serializable {
    private final String wid;
    /**
     * Course whose audio folder holds this word's clips; it can differ from the course the screen
     * was opened with.
     */
    private final String cpid;
    private final String chinese;
    private final String pinyin;
    private final Translation translation;
    private final String property;
    private final String audio;
    private final List<SentenceItem> sentence;
    /**
     * In-book flag, false until setAddStatus is called.
     */
    private boolean addStatus;

    public WordItem(String wid, String cpid, String chinese, String pinyin, Translation translation,
                    String property, String audio, List<SentenceItem> sentence) {
        this.wid = wid;
        this.cpid = cpid;
        this.chinese = chinese;
        this.pinyin = pinyin;
        this.translation = translation;
        this.property = property;
        this.audio = audio;
        this.sentence = sentence;
    }

    public String getWid() {
        return wid;
    }

    public String getCpid() {
        return cpid;
    }

    public String getChinese() {
        return chinese;
    }

    public String getPinyin() {
        return pinyin;
    }

    public Translation getTranslation() {
        return translation;
    }

    public String getProperty() {
        return property;
    }

    public String getAudio() {
        return audio;
    }

    public List<SentenceItem> getSentence() {
        return sentence;
    }

    /** Whether the word is in the new-word book. */
    public void setAddStatus(boolean addStatus) {
        this.addStatus = addStatus;
    }
}
