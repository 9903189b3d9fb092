/*
 * Shows one word (its characters with pinyin, translation and property) with its example
 * sentences, plays their audio, and toggles whether the word is in the user's new-word list in a
 * local database. Playback goes from voicePlay, which looks for the file under destination/cpid,
 * then under destination/temp/cpid, and otherwise downloads it, to play, which passes the path to
 * WordShowActivity. When the activity broadcasts ACTION_PLAY_COMPLETE, the receiver advances
 * currentWordIndex and posts handler message 0. The handler then asks getAudio for the next
 * non-empty clip. currentWordIndex is -1 for the word itself, 0 or more for a sentence, and -2
 * once playback has been stopped.
 */
package com.teldaza.basehellowords.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.activity.WordShowActivity;
import com.teldaza.basehellowords.adapter.WordShowItemAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak") public class WordShowFragment extends Fragment{
    
    /**
     * Read from the fragment arguments; the status query task also writes its add status from a
     * background thread.
     */
    private WordItem wordItem;
    
    private TextView mPyTxt,mTsTxt,mPropertyTxt;
    private ListView mSentenceLv;
    private ImageButton mAdd;
    private ImageView mHolnView;
    private WordShowItemAdapter mAdapter;
    private Handler mHandler;
    /**
     * The horn whose animation is running, so setVoiceImg can put it back to the still icon before
     * another one starts.
     */
    private ImageView mPlayHolnView = null;
    /**
     * Set in onPause and cleared in onResume; while true, neither the handler nor the receiver
     * starts further audio.
     */
    private boolean isPause = false;
    private int currentWordIndex = -1;
    private List<SentenceItem> sentences;
    private String destination;
    private WordDbManager mDbManager;
    /**
     * Each of these is non-null while its task is pending, so repeated taps cannot queue a second
     * insert or removal.
     */
    private WordControllerTask mAddWordTask;
    private WordControllerTask mRemoveWordTask;
    /**
     * Whether the word is in the new-word list; the status query and WordControllerTask both write
     * it, and the add button reads it to choose between add and remove.
     */
    private boolean taskResult;
    /**
     * Cleared by any manual tap, so the completion broadcast stops chaining to the next clip;
     * startPlayTask sets it again.
     */
    private boolean autoPlay = true;
    /**
     * This page's position, compared with the activity's current item so that only the visible
     * page plays automatically.
     */
    private int currentItem = 0;
    private float textSize = 0;
    private boolean alterTextSize = false; // enlarged text size is enabled in preferences
    private List<String> downloadLists; // positions whose audio is currently downloading
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold "wordItem" and "currentItem".
        wordItem = (WordItem) getArguments().getSerializable("wordItem");
        currentItem = getArguments().getInt("currentItem");
        destination = WordTestConstants.getInstance().getCurrentDestination();
        //init font size.
        textSize = DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.default_size));
        // Any non-zero "text_size" preference scales the default size by 1.3; for example 16sp
        // becomes 20.8sp.
        if(SharedPreferenceUtils.getInstance(getActivity()).getSharedKeyInt("text_size")!=0){
            textSize = (float) (textSize *1.3);
            alterTextSize = true;
        }
        // The handler must exist before onCreateView, because initView may already post message 0.
        initHandler();
    }
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_frament_word_show, null);
        // initView builds the adapter and list before initData fills the texts; initListener comes
        // last and registers the completion receiver.
        initView(view);
        initData();
        initListener();
        return view;
    }
    
    private void initView(View view){
        downloadLists = new ArrayList<String>();
        mPyTxt = (TextView) view
                .findViewById(R.id.word_show_py_txt);
        mTsTxt = (TextView) view
                .findViewById(R.id.word_show_trs_txt);
        mPropertyTxt = (TextView) view.findViewById(R.id.word_show_property);
        mSentenceLv = (ListView) view.findViewById(R.id.word_show_item_lv);
        mAdd = (ImageButton) view.findViewById(R.id.topbar_right_word);
        mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
        // The title uses its own dimension scaled by 1.3, and the other texts use the already
        // scaled textSize.
        if(alterTextSize){
            int title_txt_size = DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size));
            mPyTxt.setTextSize((float)(title_txt_size*1.3));
            mTsTxt.setTextSize(textSize);
            mPropertyTxt.setTextSize(textSize);
        }
        
        sentences = new ArrayList<SentenceItem>();
        mAdapter = new WordShowItemAdapter(getActivity(),wordItem.getChinese(),textSize);
        mAdapter.setList(sentences);
        // Tapping a horn inside a sentence row plays only that clip and ends the automatic
        // sequence.
        mAdapter.setmClick(new WordShowItemAdapter.WordShowItemClick() {
            
            @Override
            public void setCurrentView(ImageView holnView, String audio, int currentItem) {
                autoPlay = false;
                voicePlay(currentItem,holnView, audio);
            }
        });
        mSentenceLv.setAdapter(mAdapter);
        List<SentenceItem> sens = wordItem.getSentence();
        // The adapter keeps a reference to sentences through setList, so filling the list and then
        // notifying is enough to show the rows.
        if(sens!=null && sens.size()>0){
            sentences.addAll(sens);
            mAdapter.notifyDataSetChanged();
        }
        
        // Only the page the activity is showing starts auto-play, beginning at -1 so the word's
        // own audio goes first.
        if(currentItem==((WordShowActivity)getActivity()).getCurrentItem()){
            currentWordIndex = -1;
            autoPlay(0);
        }
    }
    
    private void initHandler(){
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    // A message posted before a pause or a page change is ignored here.
                    if(!isPause&&currentItem==((WordShowActivity)getActivity()).getCurrentItem()){
                        String audio = getAudio();
                        if(audio!=null){
                            // Index -1 plays on the header horn; a sentence needs its row's horn,
                            // and if that row is off screen nothing plays and no completion
                            // broadcast follows, so the sequence stops there.
                            if(currentWordIndex==-1){
                                voicePlay(currentWordIndex,mHolnView, audio);
                            }else{
                                ImageView img = getVoiceImg(currentWordIndex);
                                if(img!=null){
                                    voicePlay(currentWordIndex,img, audio);
                                }
                            }
                        }else{
                            // getAudio returned null because it ran past the last sentence, so
                            // automatic playback ends.
                            autoPlay = false;
                        }
                    }
                    break;
                }
            }
        };
    }
    
    private void voicePlay(int position,ImageView holnView,String audio){
        // Clears the previous animation and row highlight before anything new is chosen.
        setVoiceImg(null);
        mAdapter.setCurrentPlayIndex(-1);
        String cpid = WordTestConstants.getInstance().getCpid();
        String audioA = destination + cpid + File.separator + audio;
        // An empty audio name returns without changing currentWordIndex or starting any playback.
        if (!StringUtil.isEmpty(audio)) {
            File file = new File(audioA);
            // Set before the file checks so a download that finishes later can tell whether this
            // clip is still the one wanted.
            currentWordIndex = position;
            if (file.exists()) {
                mAdapter.setCurrentPlayIndex(position);
                play(audioA,holnView);
            } else {
                // Second place searched: a "temp" folder under destination, then cpid.
                String audioB = destination + "temp" + File.separator + cpid + File.separator + audio;
                File fileB = new File(audioB);
                if(fileB.exists()){
                    mAdapter.setCurrentPlayIndex(position);
                    play(audioB,holnView);
                }else{
                    // Positions are kept as strings; a position already downloading is not
                    // requested again until its callback removes it.
                    if(!downloadLists.contains(String.valueOf(position))){
                        downloadLists.add(String.valueOf(position));
                        downLoadVoice(audio,cpid,position);
                    }
                }
            }
        }
    }
    
    private void downLoadVoice(String audio,String cpid,int position){
        DownLoadUtils dlU = new DownLoadUtils(audio, destination, cpid, position,MyApplication.getInstance().getProductId());
        dlU.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {
            @Override
            public void downLoadSuccess(String path, int index) {
                // Plays only if the user is still waiting for this index; for example, if sentence
                // 2 is downloading and sentence 3 is tapped, currentWordIndex is 3 and the
                // finished clip for 2 is not played.
                if(currentWordIndex==index){
                    File file = new File(path);
                    if(file.exists()){
                        setVoiceImg(null);
                        ImageView holn;
                        // -1 is the word itself, so the header horn is used instead of a list row.
                        if(currentWordIndex==-1){
                            holn = mHolnView;
                        }else{
                            holn = getVoiceImg(index);
                        }
                        if(holn!=null){
                            play(path, holn);
                        }
                    }
                }
                // Removed on success and on failure alike, so a later tap can request the file
                // again.
                downloadLists.remove(String.valueOf(index));
            }
            @Override
            public void downLoadFail(int index) {
                downloadLists.remove(String.valueOf(index));
            }
        });
        dlU.execute();
    }
    
    private void initData(){
        mPyTxt.setText(wordItem.getChinese() + "^" + wordItem.getPinyin());
        mTsTxt.setText(wordItem.getTranslation().getChinese());
        mPropertyTxt.setText(wordItem.getProperty());
    }
    
    private void initListener(){
        mAdd.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The icon flips at once to show the expected result, and the task's onPostExecute
                // sets it again when the database write is done.
                if(taskResult){
                    mAdd.setImageResource(R.drawable.topbar_right_word_add);
                    removeWord();
                }else{
                    mAdd.setImageResource(R.drawable.word_remove);
                    addWord();
                }
            }
        });
        mSentenceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                setVoiceImg(null);
                autoPlay = false;
                // The horn is looked up among the visible rows; a row that is not laid out gives
                // null and the tap is ignored.
                ImageView holnView = getVoiceImg(position);
                if(holnView!=null){
                    voicePlay(position,holnView, sentences.get(position).getAudio());
                }
            }
        });
        mHolnView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                autoPlay = false;
                String audio = wordItem.getAudio();
                voicePlay(-1,mHolnView, audio);
            }
        });
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("ACTION_PLAY_COMPLETE"));
    }
    
    private ImageView getVoiceImg(int index){
        // Child views are indexed from the first visible row; for example, position 7 with row 5
        // first visible is child 2, and an off-screen position gives null.
        View view = mSentenceLv.getChildAt(index - mSentenceLv.getFirstVisiblePosition());
        if(view!=null){
            ImageView holnImg = (ImageView) view.findViewById(R.id.word_holn_img);
            if(holnImg!=null){
                return holnImg;
            }
        }
        return null;
    }
    
    /**
     * Passing null only stops the running animation and resets its horn to horn_2; a non-null view
     * becomes the new animated horn.
     */
    private void setVoiceImg(ImageView voiceView){
        if(mPlayHolnView!=null){
            mPlayHolnView.setImageResource(R.drawable.horn_2);
            mPlayHolnView = null;
        }
        if(voiceView != null){
            mPlayHolnView = voiceView;
            voiceView.setImageResource(R.drawable.horn_anim_list);
            // The horn_anim_list resource is cast to AnimationDrawable and started by hand.
            AnimationDrawable draw = (AnimationDrawable) voiceView.getDrawable();
            draw.start();
        }
    }
    
    private GenericTask getNewWordStatusTask;
    /**
     * After the status query, shows the remove icon when the word is in the list and the add icon
     * when it is not.
     */
    private TaskListener getNewWordListener = new TaskAdapter() {
        
        @Override
        public String getName() {
            return null;
        }
        
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if(result==TaskResult.OK){
                if(taskResult){
                    mAdd.setImageResource(R.drawable.word_remove);
                }else{
                    mAdd.setImageResource(R.drawable.topbar_right_word_add);
                }
            }
        }
    };
    
    private void getNewWordStatus(){
        // A new query starts only when none is running; a finished AsyncTask cannot be executed
        // again, so a new instance is made each time.
        if(getNewWordStatusTask==null || getNewWordStatusTask.getStatus()!=AsyncTask.Status.RUNNING){
            getNewWordStatusTask = new getNewWordTask();
            getNewWordStatusTask.setListener(getNewWordListener);
            getNewWordStatusTask.execute();
        }
    }
    
    private class getNewWordTask extends GenericTask{

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            if(mDbManager==null){
                mDbManager = new WordDbManager();
            }
            // Runs off the UI thread; taskResult is read back on the UI thread by
            // getNewWordListener.
            taskResult = mDbManager.queryNewWordStatus(MyApplication.getInstance().getUid(), wordItem.getWid(), WordPracticeActivity.bid);
            wordItem.setAddStatus(taskResult);
            return TaskResult.OK;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The status is queried again on each resume, so a change made on another screen shows up
        // here.
        getNewWordStatus();
        isPause = false;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Index -2 matches no download callback and makes getAudio return null, so nothing resumes
        // by itself.
        currentWordIndex = -2;
        setVoiceImg(null);
        isPause = true;
    }
    
    /**
     * Restarts the sequence from the word's own audio with auto-play enabled.
     */
    public void startPlayTask(){
        autoPlay = true;
        currentWordIndex = -1;
        autoPlay(0);
    }
    
    /**
     * Stops the sequence and asks the activity to pause its player, if the fragment is still
     * attached.
     */
    public void stopPause(){
        setVoiceImg(null);
        currentWordIndex = -2;
        WordShowActivity act = (WordShowActivity) getActivity();
        if(act!=null){
            act.pausePlayer();
        }
    }
    
    private void autoPlay(long time){
        // Message 0 is the only message the handler acts on.
        mHandler.sendEmptyMessageDelayed(0, time);
    }
    
    // Returns the next non-empty audio starting at currentWordIndex (-1 is the word itself), or null when none is left.
    private String getAudio(){
        // Each recursive step moves currentWordIndex past an empty clip; for example, if the word
        // audio and sentence 0 are empty and sentence 1 has audio, the index goes -1, 0, 1 and
        // sentence 1's audio is returned.
        String audio = wordItem.getAudio();
        if(currentWordIndex==-1){
            audio = wordItem.getAudio();
            if (StringUtil.isEmpty(audio)) {
                currentWordIndex++;
                return getAudio();
            }
        }
        if(currentWordIndex!=-1){
            // An index of -2 or one past the last sentence gives null.
            if(sentences!=null && currentWordIndex>=0 && sentences.size()>currentWordIndex){
                audio = sentences.get(currentWordIndex).getAudio();
                if(StringUtil.isEmpty(audio)){
                     currentWordIndex++;
                     return getAudio();
                }
            }else{
                audio = null;
            }
        }
        return audio;
    }
    
    private void play(String addr,ImageView img){
        // Starts the horn animation first, then hands the full path to the activity's player.
        setVoiceImg(img);
        WordShowActivity act = (WordShowActivity) getActivity();
        act.playAudio(addr);
    }
    
    private void addWord(){
        // Flag 1 adds the word; the task field stays set until onPostExecute or onCancelled clears
        // it.
        if(mAddWordTask==null){
            mAddWordTask = new WordControllerTask(1);
            mAddWordTask.execute();
        }
    }
    
    private void removeWord(){
        if(mRemoveWordTask==null){
            mRemoveWordTask = new WordControllerTask(0);
            mRemoveWordTask.execute();
        }
    }
    
    private class WordControllerTask extends AsyncTask<Void, Integer, String>{
        private int flag;
        public WordControllerTask(int flag){
            this.flag = flag;
        }
        @Override
        protected String doInBackground(Void... params) {
            if(mDbManager==null){
                mDbManager = new WordDbManager();
            }
            // The time is passed as whole seconds in a string; flag 0 removes the word and 1 adds
            // it.
            mDbManager.updateOrInsertNewWord(MyApplication.getInstance().getUid(), wordItem, (System.currentTimeMillis()/1000) + "", flag);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Updates the flag and icon to the stored state, clears the task field so the next tap
            // can run, and shows a toast.
            if(flag==0){
                taskResult = false;
                mAdd.setImageResource(R.drawable.topbar_right_word_add);
                mRemoveWordTask = null;
                UIUtils.showToast(getActivity(), getString(R.string.remove_new_word), Toast.LENGTH_SHORT);
            }else{
                taskResult = true;
                mAdd.setImageResource(R.drawable.word_remove);
                mAddWordTask = null;
                UIUtils.showToast(getActivity(), getString(R.string.add_new_word), Toast.LENGTH_SHORT);
            }
        }
        @Override
        protected void onCancelled() {
            // Clearing the field lets a later tap start a new task after a cancellation.
            super.onCancelled();
            if(flag==0){
                mRemoveWordTask = null;
            }else{
                mAddWordTask = null;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is dropped together with the fragment.
        mHandler = null;
        if(mReceiver!=null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ACTION_PLAY_COMPLETE")){
                // The extra defaults to true; a false value stops the chain without resetting the
                // horn.
                boolean result = intent.getBooleanExtra("ACTION_PLAY_COMPLETE", true);
                if(result&&!isPause){
                    setVoiceImg(null);
                    // Moves to the next clip and waits PAUSE_TIME_MEDIUM before the handler looks
                    // it up.
                    if (autoPlay&&currentItem==((WordShowActivity)getActivity()).getCurrentItem()) {
                        currentWordIndex++;
                        autoPlay(Constants.PAUSE_TIME_MEDIUM);
                    }
                }
            }
        }
    };

}
