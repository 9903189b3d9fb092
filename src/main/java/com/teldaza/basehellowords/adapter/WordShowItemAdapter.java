/*
 * Binds each example sentence to a row. The row colours the first occurrence of the word's text,
 * and shows the sentence in blue instead of black on the row marked as playing. Until setList is
 * called the adapter has no rows. A tap on a row's horn passes that row's horn view, sentence
 * audio name and position to the click callback. The callback's owner then marks the playing row
 * through setCurrentPlayIndex, which redraws every row.
 */
package com.teldaza.basehellowords.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.utils.StringUtil;

import java.util.List;

/**
 * A word's example sentences, one row each: the sentence with the word marked, its translation
 * and a horn. The horn's image is the page's to set while it plays, so binding a row leaves it be.
 */
public class WordShowItemAdapter extends BaseAdapter {
    /**
     * Colour of the word inside its sentence.
     */
    private static final int WORD_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);
    /**
     * Sentence colour for the row that is playing.
     */
    private static final int PLAYING_COLOR = Color.rgb(0x19, 0x76, 0xD2);

    private final Context mContext;
    /**
     * The word's text, searched for in each sentence; null or empty marks nothing.
     */
    private final String chinese;
    /**
     * Applied to both text views of every row, in sp, because the one-argument setTextSize is
     * used.
     */
    private final float textSize;
    private List<SentenceItem> list;
    private WordShowItemClick mClick;
    /**
     * -1 matches no position, so every row starts black.
     */
    private int currentPlayIndex = -1;

    public interface WordShowItemClick {
        void setCurrentView(ImageView holnView, String audio, int currentItem);
    }

    public WordShowItemAdapter(Context context, String chinese, float textSize) {
        this.mContext = context;
        this.chinese = chinese;
        this.textSize = textSize;
    }

    /**
     * Does not redraw by itself; shown rows change only on the next notify or setCurrentPlayIndex.
     */
    public void setList(List<SentenceItem> list) {
        this.list = list;
    }

    public void setmClick(WordShowItemClick click) {
        this.mClick = click;
    }

    /** Marks the row that is playing; -1 marks none. */
    public void setCurrentPlayIndex(int index) {
        currentPlayIndex = index;
        // Redrawing every row turns the old row back to black and the new row blue.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A list that is still null gives zero rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public SentenceItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every text, colour, size and listener is set again below, so a recycled row keeps
        // nothing from its old row except the horn image.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_word_show_sentence, parent, false);
        }
        final SentenceItem item = getItem(position);
        TextView sentenceTxt = (TextView) convertView.findViewById(R.id.sentence_chinese_txt);
        TextView translationTxt = (TextView) convertView.findViewById(R.id.sentence_translation_txt);
        final ImageView holnImg = (ImageView) convertView.findViewById(R.id.word_holn_img);

        SpannableString sentence = new SpannableString(item.getChinese());
        // Only the first occurrence is marked. For example, word "好" in "你好！好" starts at 1, so the
        // span covers 1 to 2.
        int start = StringUtil.isEmpty(chinese) ? -1 : item.getChinese().indexOf(chinese);
        if (start >= 0) {
            sentence.setSpan(new ForegroundColorSpan(WORD_COLOR), start, start + chinese.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sentenceTxt.setText(sentence);
        sentenceTxt.setTextColor(position == currentPlayIndex ? PLAYING_COLOR : Color.BLACK);
        translationTxt.setText(item.getTranslation());
        sentenceTxt.setTextSize(textSize);
        translationTxt.setTextSize(textSize);

        // A new listener on each bind captures this row's item and position, so a recycled view
        // reports the row it now shows.
        holnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClick != null) {
                    mClick.setCurrentView(holnImg, item.getAudio(), position);
                }
            }
        });
        return convertView;
    }
}
