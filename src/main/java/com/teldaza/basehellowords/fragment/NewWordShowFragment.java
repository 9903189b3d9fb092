/*
 * Shows one word's page, with its characters, pinyin, translation, property and a list of example
 * sentences, and plays their audio one after another. A Handler message asks getAudio for the next
 * clip using currentWordIndex (-1 is the word itself, 0 and up are sentence rows). voicePlay then
 * finds the file in the cpid folder or its temp copy, or downloads it, and play passes the path to
 * the hosting NewWordShowActivity. A local "ACTION_PLAY_COMPLETE" broadcast moves the index on and
 * schedules the next message while autoPlay is set and this page is the activity's current item.
 * The add button adds or removes the word from the new-word book in the background, and taskResult
 * holds the status that the onResume query and those tasks share.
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
import com.teldaza.basehellowords.activity.NewWordShowActivity;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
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

@SuppressLint("HandlerLeak")
public class NewWordShowFragment extends Fragment {
	private TextView mPyTxt, mTsTxt, mPropertyTxt;
	private ListView mSentenceLv;
	private List<SentenceItem> sentences;
	private WordItem wordItem;
	private WordShowItemAdapter mAdapter;
	private ImageButton mAdd;
	/**
	 * mPlayHolnView is the horn icon now animating, so setVoiceImg can put it back to the static
	 * image before another one starts.
	 */
	private ImageView mHolnView, mPlayHolnView = null;
	private boolean isPause = false;
	private Handler mHandler;
	/**
	 * Besides -1 and sentence positions, pause and stop set -2, which no download index or
	 * sentence position can equal.
	 */
	private int currentWordIndex = -1;
	/**
	 * While true, each finished clip moves the sequence on; manual taps and running out of audio
	 * clear it.
	 */
	private boolean autoPlay = true;
	private WordDbManager mDbManager;
	/**
	 * True when the word is in the new-word book; written by the background status query and by
	 * WordControllerTask.
	 */
	private boolean taskResult;
	private GenericTask getNewWordStatusTask;
	private WordTestConstants constants;
	// 当前singlefragment对应的item
	private int currentItem = 0;
	//存放正在下载的语音的index值
	private List<String> downloadLists;
	/**
	 * Root folder for audio files, read once in initView and used for both local lookup and
	 * download.
	 */
	private String destination;
	//文字大小
	private float textSize = 0f;
	private boolean alterTextSize = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		constants = WordTestConstants.getInstance();
		wordItem = (WordItem) getArguments().getSerializable("wordItem");
		currentItem = getArguments().getInt("currentItem");
		// The base size is converted from pixels to sp; with a stored non-zero "text_size", a 16sp
		// base becomes 20.8sp.
		textSize = DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.default_size));
		if (SharedPreferenceUtils.getInstance(getActivity()).getSharedKeyInt("text_size") != 0) {
			textSize = (float) (textSize * 1.3);
			alterTextSize = true;
		}
		initHandler();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_frament_word_show, null);
		initView(view);
		initData();
		initListener();
		return view;
	}

	private void initView(View view) {
		downloadLists = new ArrayList<String>();
		destination = constants.getCurrentDestination();
		mPyTxt = (TextView) view.findViewById(R.id.word_show_py_txt);
		mTsTxt = (TextView) view.findViewById(R.id.word_show_trs_txt);
		mPropertyTxt = (TextView) view.findViewById(R.id.word_show_property);
		mSentenceLv = (ListView) view.findViewById(R.id.word_show_item_lv);
		mAdd = (ImageButton) view.findViewById(R.id.topbar_right_word);
		mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
		
		if(alterTextSize) {
			// The title uses its own dimension with the same 1.3 factor, while translation and
			// property use the already scaled textSize.
			mPyTxt.setTextSize((float)(DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size)) * 1.3));
			mTsTxt.setTextSize(textSize);
			mPropertyTxt.setTextSize(textSize);
		}
		
		sentences = new ArrayList<SentenceItem>();
		mAdapter = new WordShowItemAdapter(getActivity(),
				wordItem.getChinese(), textSize); 
		mAdapter.setList(sentences);
		mAdapter.setmClick(new WordShowItemAdapter.WordShowItemClick() {
			
			@Override
			public void setCurrentView(ImageView holnView, String audio, int currentItem) {
				//重播
				autoPlay = false;
				voicePlay(currentItem, holnView, audio);
			}
		});
		mSentenceLv.setAdapter(mAdapter);
		List<SentenceItem> sens = wordItem.getSentence();
		if (sens != null && sens.size() > 0) {
			sentences.addAll(sens);
			mAdapter.notifyDataSetChanged();
		}
		// Only the page the activity is showing starts playing, beginning with the word audio at
		// once.
		if(currentItem == ((NewWordShowActivity)getActivity()).getCurrentItem()) {
			currentWordIndex = -1;
			autoPlay(0);
		}
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (!isPause && currentItem == ((NewWordShowActivity)getActivity()).getCurrentItem()) {
						String audio = getAudio();
						if (audio != null) {
							if (currentWordIndex == -1) {
								// Index -1 plays on the header horn; a sentence needs its row's
								// horn, which exists only while the row is on screen, so an
								// off-screen row plays nothing.
								voicePlay(currentWordIndex, mHolnView, audio);
							} else {
								ImageView img = getVoiceImg(currentWordIndex);
								if (img != null) {
									voicePlay(currentWordIndex, img, audio);
								}
							}
						} else {
							// A null audio means the index ran past the last sentence, so the
							// sequence ends.
							autoPlay = false;
						}
					}
				}
			}
		};
	}

	private void voicePlay(int position, ImageView holnView, String audio) {
		// The old animation and list highlight are cleared before a new clip is chosen.
		setVoiceImg(null);
		mAdapter.setCurrentPlayIndex(-1);
		String cpid = wordItem.getCpid();
		String audioA = destination + cpid + File.separator + audio;
		if (!StringUtil.isEmpty(audio)) {
			File file = new File(audioA);
			// The index is stored before the file check so a later download callback can tell
			// whether the user is still on this clip.
			currentWordIndex = position;
			if (file.exists()) {
				mAdapter.setCurrentPlayIndex(position);
				play(audioA, holnView);
			} else {
				// Fallback location: destination + "temp" + separator + cpid + separator + audio.
				String audioB = destination + "temp" + File.separator + cpid + File.separator + audio;
				File fileTmp = new File(audioB);
				if (fileTmp.exists()) {
					mAdapter.setCurrentPlayIndex(position);
					play(audioB, holnView);
				} else {
					// Positions are kept as strings so each row, including -1 for the word, has at
					// most one download in flight.
					if (!downloadLists.contains(String.valueOf(position))) {
						downloadLists.add(String.valueOf(position));
						downLoadVoice(audio, cpid, position);
					}
				}
			}
		}
	}

	private void downLoadVoice(String audio, String cpid, int position) {
		DownLoadUtils dlU = new DownLoadUtils(audio, destination, cpid, position, MyApplication.getInstance().getProductId());
		dlU.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {
			
			@Override
			public void downLoadSuccess(String path, int index) {
				// The downloaded clip only plays if the index still matches; after pause or stop
				// it is -2 and never does.
				if(currentWordIndex == index) {
					File file = new File(path);
					if(file.exists()) {
						setVoiceImg(null);
						ImageView holn;
						if (currentWordIndex == -1) {
							holn = mHolnView;
						} else {
							holn = getVoiceImg(index);
						}
						if (holn != null) {
							play(path, holn);	
						}
					}
				}
				// The entry is removed on success and failure alike, so a later tap can try again.
				downloadLists.remove(String.valueOf(index));
			}
			
			@Override
			public void downLoadFail(int index) {
				downloadLists.remove(String.valueOf(index));
			}
		});
		dlU.execute();
	}

	private void initData() {
		// For characters "好" and pinyin "hǎo" the header text is "好^hǎo".
		mPyTxt.setText(wordItem.getChinese() + "^" + wordItem.getPinyin());
		mTsTxt.setText(wordItem.getTranslation().getChinese());
		mPropertyTxt.setText(wordItem.getProperty());
		
	}

	private void initListener() {
		mAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				constants.setNewWordAlter(true);
				// The icon is switched before the task ends; onPostExecute sets it again along
				// with taskResult.
				if (taskResult) {
					mAdd.setImageResource(R.drawable.topbar_right_word_add);
					removeWord();
				} else {
					mAdd.setImageResource(R.drawable.word_remove);
					addWord();
				}
			}
		});

		mHolnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A manual tap on the word horn stops the automatic sequence and replays only the
				// word audio.
				autoPlay = false;
				String audio = wordItem.getAudio();
				voicePlay(-1, mHolnView, audio);
			}
		});
		mSentenceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setVoiceImg(null);
				autoPlay = false;
				// The row's horn is found through visible children; a null result skips playback.
				ImageView holnView = getVoiceImg(position);
				if (holnView != null) {
					voicePlay(position, holnView, sentences.get(position).getAudio());
				}

			}
		});
		// The receiver stays registered until onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("ACTION_PLAY_COMPLETE"));

	}

	/**
	 * Puts the previous horn back to static, then starts the frame animation on the new one;
	 * passing null only resets.
	 */
	private void setVoiceImg(ImageView voiceView) {
		//置一个回复
		if(mPlayHolnView != null) {
			mPlayHolnView.setImageResource(R.drawable.horn_2);
			mPlayHolnView = null;
		}
		if (voiceView != null) {
			mPlayHolnView = voiceView;
			voiceView.setImageResource(R.drawable.horn_anim_list);
			AnimationDrawable draw = (AnimationDrawable) voiceView.getDrawable();
			draw.start();
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_PLAY_COMPLETE")) {
				// A missing extra counts as success.
				boolean result = intent.getBooleanExtra("ACTION_PLAY_COMPLETE", true);
				if (result && !isPause) {
					setVoiceImg(null);
					if (autoPlay && currentItem == ((NewWordShowActivity)getActivity()).getCurrentItem()) {
						// Moving to the next index and waiting PAUSE_TIME_MEDIUM spaces out the
						// clips; getAudio then skips entries without audio.
						currentWordIndex++;
						autoPlay(Constants.PAUSE_TIME_MEDIUM);
					} 
				}
			}
		}
	};

	private ImageView getVoiceImg(int index) {
		// Children exist only for visible rows, so adapter position 5 with first visible 3 maps to
		// child 2; an off-screen or negative index gives null.
		int firstPosition = mSentenceLv.getFirstVisiblePosition();
		View view = mSentenceLv.getChildAt(index - firstPosition);
		if (view != null) {
			ImageView holnImg = (ImageView) view.findViewById(R.id.word_holn_img);
			if (holnImg != null) {
				return holnImg;
			}
		}
		return null;
	}

	private void getNewWordStatus() {
		// A new status query starts only when none is running.
		if (getNewWordStatusTask == null || getNewWordStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			getNewWordStatusTask = new getNewWordTask();
			getNewWordStatusTask.setListener(getNewWordListener);
			getNewWordStatusTask.execute();
		}
	}

	private TaskListener getNewWordListener = new TaskAdapter() {
		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// taskResult was set by the background query, so the icon mirrors the stored status.
			if (result == TaskResult.OK) {
				if (taskResult) {
					mAdd.setImageResource(R.drawable.word_remove);
				} else {
					mAdd.setImageResource(R.drawable.topbar_right_word_add);
				}
			}
		}

	};

	public void onResume() {
		super.onResume();
		// Status is read again on every resume, since the book may have changed elsewhere.
		getNewWordStatus();
		isPause = false;

	}

	public void onPause() {
		super.onPause();
		// Setting -2 stops any pending download from playing and makes getAudio return null.
		currentWordIndex = -2;
		setVoiceImg(null);
		isPause = true;
	}

	/**
	 * Restarts the sequence from the word audio with automatic advance on.
	 */
	public void startPlayTask() {
		autoPlay = true;
		currentWordIndex = -1;
		autoPlay(0);
	}

	/**
	 * Stops the animation, blocks queued playback through -2 and asks the activity to pause its
	 * player.
	 */
	public void stopPause() {
		setVoiceImg(null);
		currentWordIndex = -2;
		NewWordShowActivity act = (NewWordShowActivity) getActivity();
		if (act != null) {
			act.pausePlayer();
		}
	}

	private void autoPlay(long time) {
		mHandler.sendEmptyMessageDelayed(0, time);
	}

	/**
	 * Empty entries are skipped by recursion: if the word audio is empty, index -1 becomes 0; if
	 * sentence 0 is empty too, it becomes 1, and sentence 1's audio is returned with the index
	 * left at 1.
	 */
	private String getAudio() {
		String audio = wordItem.getAudio();
		if (currentWordIndex == -1) {
			audio = wordItem.getAudio();
			if (StringUtil.isEmpty(audio)) {
				currentWordIndex++;
				return getAudio();
			}
		}
		if (currentWordIndex != -1) {
			if (sentences != null && currentWordIndex >= 0 && sentences.size() > currentWordIndex) {
				audio = sentences.get(currentWordIndex).getAudio();
				if (StringUtil.isEmpty(audio)) {
					currentWordIndex++;
					return getAudio();
				}
			} else {
				audio = null;
			}
		}
		return audio;

	}

	private void play(String addr, ImageView img) {
		setVoiceImg(img);
		((NewWordShowActivity) getActivity()).playAudio(addr);
	}

	private WordControllerTask mAddWordTask;

	private void addWord() {
		// Only one add task runs at a time; the field is cleared in onPostExecute or onCancelled.
		if (mAddWordTask == null) {
			mAddWordTask = new WordControllerTask(1);
			mAddWordTask.execute();
		}
	}

	private WordControllerTask mRemoveWordTask;

	private void removeWord() {
		if (mRemoveWordTask == null) {
			mRemoveWordTask = new WordControllerTask(0);
			mRemoveWordTask.execute();
		}
	}

	private class getNewWordTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			// The status is looked up by user id, word id and the static bid of
			// WordPracticeActivity.
			taskResult = mDbManager.queryNewWordStatus(MyApplication.getInstance().getUid(), wordItem.getWid(), WordPracticeActivity.bid);
			wordItem.setAddStatus(taskResult);
			return TaskResult.OK;
		}
	}

	private class WordControllerTask extends AsyncTask<Void, Integer, String> {
		private int flag;

		/**
		 * @param flag
		 *            1进行添加单词的操作，0单词从生词本中删除
		 */
		public WordControllerTask(int flag) {
			this.flag = flag;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			// The time is sent as whole seconds in string form, together with the flag choosing
			// insert or removal.
			mDbManager.updateOrInsertNewWord(MyApplication.getInstance()
					.getUid(), wordItem,
					System.currentTimeMillis() / 1000 + "", flag);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After the database call, taskResult and the icon are set to match the action and a
			// toast confirms it.
			if (flag == 0) {
				taskResult = false;
				mAdd.setImageResource(R.drawable.topbar_right_word_add);
				UIUtils.showToast(getActivity(),
						getString(R.string.remove_new_word), Toast.LENGTH_SHORT);
				mRemoveWordTask = null;
			} else {
				taskResult = true;
				mAdd.setImageResource(R.drawable.word_remove);
				mAddWordTask = null;
				UIUtils.showToast(getActivity(),
						getString(R.string.add_new_word), Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing the matching field lets a later tap start a new task.
			if (flag == 0) {
				mRemoveWordTask = null;
			} else {
				mAddWordTask = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler = null;
		// Unregisters the receiver registered in initListener, so broadcasts no longer reach this
		// fragment.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		}
	}

}
