/*
 * Lets a user edit a channel list by remote keys: check rows, mark channels removed or restored,
 * toggle favorite groups, rename channels and favorite groups, re-sort, and preview a channel in a
 * video view. dispatchKeyEvent opens dialogs through showDialog or moves the list. Dialog actions
 * change ChannelInfo objects that mChannelList and the adapter's copy share, then post to mHandler
 * so the adapter re-reads the list on the main thread. Playback is a chain of mHandler messages:
 * the surface callback builds the player, a delayed message prepares it on a worker thread, and a
 * timeout stops it. On exit, edits may be saved through the shared ChannelManager.
 */
package net.pelbetro.inettvplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelbetro.inettvplayer.utils.ChannelInfo;
import net.pelbetro.inettvplayer.utils.ChannelManager;
import net.pelbetro.inettvplayer.utils.FavoriteInfo;
import net.pelbetro.inettvplayer.utils.OldKeyLegacy;
import net.pelbetro.inettvplayer.utils.Utils;

public class ChanneleditorActivity extends Activity {
	public Context mContext;
	private Dialog mDialog;
	private Thread mMediaPlayerThread;
	private ChannelInfo mPlayChannelInfo;
	private TextView mTextViewRed;
	private TextView mTextViewGreen;
	private TextView mTextViewBlue;
	private TextView mTextViewConfirm;
	private TextView mTextViewPlus;
	private TextView mTextViewNumber;
	private TextView mTextViewVideo;


	/**
	 * View ids of the 19 icons in a list row. Slot 0 shows the removed mark and slots 1 to 18 show
	 * favorite groups, so ChannelListAdapter.getView writes favorite i into slot i+1.
	 */
	private int[] mEditImageViewResId;
	/**
	 * Icon drawables per favorite group. onCreate fills indices 0 to 17, and getView picks entry i
	 * for a channel in group i.
	 */
	private int[] mFavoriteIconResId;
	private ListView mListViewChannel;
	private TextView mTextViewTitle;
	private TextView mTextViewYellow;
	/**
	 * Channels the user has checked. The item click listener, selectChannelAll and
	 * deselectChannelAll keep it in step with the ListView's checked rows. While it is not empty,
	 * edit actions apply to every entry in it instead of to the focused row.
	 */
	private ArrayList<ChannelInfo> mListSelected = new ArrayList<ChannelInfo>();
	/**
	 * Target of single-row edits. getDialogEdit sets it to the channel at mCurrentChannelIndex
	 * only when nothing is checked, and to null otherwise; the favorite and delete tasks use that
	 * to choose between one channel and the checked set.
	 */
	private ChannelInfo mListFocused;
	private ArrayList<ChannelInfo> mChannelList = new ArrayList<ChannelInfo>();
	private ArrayList<FavoriteInfo> mFavoriteNameList = new ArrayList<FavoriteInfo>();
	/**
	 * Scheme last chosen in the sort dialog; getDialogSort uses it to pre-check the matching radio
	 * button.
	 */
	private int mSortScheme = ChannelManager.SORT_SCHEME_DEFAULT;
	/**
	 * Spinner position picked in the favorite dialog. 0 is the no-favorite row and n means entry
	 * n-1 of mFavoriteNameList, which is why the rename dialog indexes it minus one.
	 */
	private int mSortFavoriteId = 0;
	/**
	 * Tells getDialogRename and its OK button whether to rename the channel at
	 * mCurrentChannelIndex or the favorite group at mSortFavoriteId. It is set just before each
	 * rename dialog is built.
	 */
	private int mRenameMode = MODE_CHANNEL_RENAME;
	protected ChannelListAdapter mAdapterChannelInfo;
	private AsyncTask<Void, Void, Void> mTask;
	/**
	 * Set by every change that took effect. It chooses between the save-and-exit prompt and the
	 * plain exit prompt, and onExit returns it to the caller as the updated extra.
	 */
	private boolean mEdited = false;
	private ArrayAdapter mAdapterSpinner;
	/**
	 * Row the list selection last landed on, written by the item selected listener. The edit and
	 * rename dialogs act on this row when no row is checked.
	 */
	private int mCurrentChannelIndex;
	// Buffering 표시
	private View m_BufferingBar;
	
	private static final int MODE_CHANNEL_RENAME = 0;
	private static final int MODE_FAVORITE_RENAME = 1;

	private static final int WHAT_WORKING_SAVE = 1;
	private static final int WHAT_WORKING_END = 2;
	private static final int WHAT_ON_UPDATE_CHANNEL_INFO = 4;
	private static final int WHAT_ON_UPDATE_FAVORITE = 5;

	// Buffering 표시용 메시지
	private static final int WHAT_WORKING_DIALOG_SHOW = 6;
	private static final int WHAT_WORKING_DIALOG_HIDE = 7;
	
	private static final int WHAT_VIDEO_INIT = 8;
	private static final int WHAT_VIDEO_PREPARE = 9;
	// 재생 중지 및 재생 준비 timeout 처리
	private static final int WHAT_VIDEO_ERROR_STOP = 10;
	
	protected SurfaceHolder m_SurfaceHolder;
	protected SurfaceView mSurfaceView;
	protected MediaPlayer m_MediaPlayer = null;


	/**
	 * Ids handed to showDialog from dispatchKeyEvent and switched on in onCreateDialog.
	 */
	private static final int KEY_SORT = 1;
	private static final int KEY_EDIT = 2;
	private static final int KEY_FAV_RENAME = 3;
	private static final int KEY_PLAY = 4;
	private static final int KEY_SAVE = 5;

	private static final String TAG = "ChanneleditorActivity";

	/**
	 * Starts previewing mPlayChannelInfo with three messages. Example: the buffering bar shows at
	 * once and WHAT_VIDEO_PREPARE sets the source 500 ms later. Unless onPrepared removes it
	 * first, WHAT_VIDEO_ERROR_STOP fires at 15000 ms, hides the bar and resets the player.
	 */
	private void setVideoPlayerUrl() {
		// 재생 시작 메시지를 보내기 전에 재생 종료 메시지를 제거해 본다.
		mHandler.removeMessages(WHAT_VIDEO_ERROR_STOP);
		
		mHandler.sendEmptyMessage(WHAT_WORKING_DIALOG_SHOW);
		mHandler.sendEmptyMessageDelayed(WHAT_VIDEO_PREPARE, 500);
		// 타임 아웃 처리
		mHandler.sendEmptyMessageDelayed(WHAT_VIDEO_ERROR_STOP, 15000);
	}


	/**
	 * Drops a prepare still pending and any pending timeout first so only one stop runs, and runs
	 * it now instead of after the delay.
	 */
	private void setVideoStop() {
		mHandler.removeMessages(WHAT_VIDEO_PREPARE);
		mHandler.removeMessages(WHAT_VIDEO_ERROR_STOP);
		mHandler.sendEmptyMessage(WHAT_VIDEO_ERROR_STOP);
	}
	
	/**
	 * Created as a field of the activity, so it runs its messages on the main thread. The save
	 * thread, the prepare thread and the AsyncTasks post here whenever they need to touch views,
	 * the adapter or the dialogs.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_WORKING_SAVE:
				mDialog = getDialogWorking();
				mDialog.show();
				// Saving runs off the main thread while the working dialog, which swallows every
				// key, stays on screen. NetworkChannelActivity.mChannelManager must already hold
				// the manager built in onCreate.
				Thread th = new Thread() {
					@Override
					public void run() {
						NetworkChannelActivity.mChannelManager.save(mChannelList, mFavoriteNameList);
						// Keeps the working dialog up one more second after the save returns.
						// WHAT_WORKING_END then dismisses it and exits with RESULT_OK.
						mHandler.sendEmptyMessageDelayed(WHAT_WORKING_END, 1000);
					}
				};
				th.start();
				break;
			case WHAT_WORKING_END:
				mDialog.dismiss();
				onExit(RESULT_OK);
				break;
			case WHAT_ON_UPDATE_CHANNEL_INFO:
				// The adapter re-clones mChannelList and redraws. Edits to ChannelInfo objects are
				// already shared through the shallow clone, but a new order only shows after this
				// call.
				mAdapterChannelInfo.setChannelList(mChannelList);
				break;
			// Buffering 표시 처리
			case WHAT_WORKING_DIALOG_SHOW:
				m_BufferingBar.setVisibility(View.VISIBLE);
				break;
			case WHAT_WORKING_DIALOG_HIDE:
				m_BufferingBar.setVisibility(View.GONE);
				break;
				
			case WHAT_VIDEO_INIT:
				setVideoPlayer();
				break;

			case WHAT_VIDEO_PREPARE:
				
				// Setting the source and preparing run on a worker thread instead of the main
				// thread. The player is stopped if playing and reset first, because setDataSource
				// needs a player in its idle state. prepareAsync then returns at once, and the
				// prepared listener from setVideoPlayer starts playback.
				mMediaPlayerThread = new Thread() {
					@Override
					public void run() {
						super.run();
						if (m_MediaPlayer != null) {
							if (m_MediaPlayer.isPlaying())
								m_MediaPlayer.stop();
							m_MediaPlayer.reset();
							if (mPlayChannelInfo != null) {
								try {
									m_MediaPlayer.setDataSource(mSurfaceView.getContext(), Uri.parse(mPlayChannelInfo.getUrl()));
									m_MediaPlayer.prepareAsync();
								} catch (Exception e) {
									// Any exception from setDataSource or prepareAsync ends the
									// attempt now instead of at the 15 s timeout. The pending
									// timeout is dropped first so that the stop runs only once.
									mHandler.removeMessages(WHAT_VIDEO_ERROR_STOP);
									mHandler.sendEmptyMessage(WHAT_VIDEO_ERROR_STOP);
								}
							} else {
								// With no channel picked nothing can play, so the bar is hidden
								// and the timeout cancelled; the outer else does the same when no
								// player exists yet.
								mHandler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
								mHandler.removeMessages(WHAT_VIDEO_ERROR_STOP);
							}
						} else {
							mHandler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
							mHandler.removeMessages(WHAT_VIDEO_ERROR_STOP);
						}
					}
				};
				mMediaPlayerThread.start();
				break;

			// Reached by the timeout and by setVideoStop. A player that is not playing yet is reset,
			// so a prepare still under way can't start playback later.
			case WHAT_VIDEO_ERROR_STOP:
				m_BufferingBar.setVisibility(View.GONE);
				if (m_MediaPlayer != null && m_MediaPlayer.isPlaying()) {
					m_MediaPlayer.stop();
				} else if (m_MediaPlayer != null) {
					m_MediaPlayer.reset();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Rows moved by one channel up or channel down key press.
	 */
	private final int MAX_NUMOF_LINE = 16;
	/**
	 * Digits typed so far for a jump to a channel number; mFindHandler message 1 clears them.
	 */
	private String _insert_num_tmp="";
	private int searched_num = 0;
	/**
	 * Handles typed channel numbers. Message 0 jumps to the typed number and schedules a clear;
	 * message 1 clears the typed digits and the on-screen number. update_listview_by_num removes
	 * both before posting 0, so only the latest digit's jump and clear timer stay pending.
	 */
	private Handler mFindHandler= new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				_insert_num_tmp = "";
				mTextViewNumber.setText("");
				searched_num = 0;
				break;
			// Example with 30 channels: typing 1 then 2 makes "12", row 11 is selected, and the
			// digits clear after 2 seconds. Typing 4 then 5 makes "45", which is past 30, so
			// searched_num falls back to 0 and the digits clear at once.
			case 0:
				searched_num = 0;
				{
					int total_size = mChannelList.size();
					try{
						searched_num = Integer.valueOf(_insert_num_tmp);
						// Channel numbers run from 1 to the list size; 0 or anything larger counts
						// as no match.
						if(searched_num < 0 || searched_num > total_size){
							searched_num = 0;
						}
					}catch(Exception e){}
				}
				if(searched_num >0){
					mListViewChannel.setSelection(searched_num - 1);
					removeMessages(1);
					// 4자리면 바로 구동하도록 한다.
					if(_insert_num_tmp.length() == 4){
						mFindHandler.sendEmptyMessage(1);
					}else{
						mFindHandler.sendEmptyMessageDelayed(1, 2000);
					}
				}else{
					mFindHandler.removeMessages(1);
					sendEmptyMessage(1);
				}
				break;
			}
		}
		
	};
	/**
	 * Most remote keys act on key up. The up and down wrap is checked on key down so that it takes
	 * the place of the list's own move. Anything not consumed goes on to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	 	int keyCode = event.getKeyCode();
		// Keys reported as unknown are mapped through OldKeyLegacy to a key code the switches
		// below know.
		if(KeyEvent.KEYCODE_UNKNOWN == keyCode)
			keyCode = OldKeyLegacy.convertNewKeyCode(event);
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			// Back never leaves directly: checks are cleared and the exit dialog asks whether to
			// save.
			case KeyEvent.KEYCODE_BACK:
				deselectChannelAll();
				showDialog(KEY_SAVE);
				return true;

	 		case KeyEvent.KEYCODE_0:
	 		case KeyEvent.KEYCODE_1:
	 		case KeyEvent.KEYCODE_2:
	 		case KeyEvent.KEYCODE_3:
	 		case KeyEvent.KEYCODE_4:
	 		case KeyEvent.KEYCODE_5:
	 		case KeyEvent.KEYCODE_6:
	 		case KeyEvent.KEYCODE_7:
	 		case KeyEvent.KEYCODE_8:
	 		case KeyEvent.KEYCODE_9:
				// Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7, which is
				// appended as "7".
				update_listview_by_num(Integer.toString(keyCode - KeyEvent.KEYCODE_0));
				return true;

	 		// Toggles all checks while the list has focus. If any row is checked, they are all
	 		// cleared; otherwise selectChannelAll checks every row.
	 		case KeyEvent.KEYCODE_INFO:
				if(mListViewChannel.hasFocus()){
					if(mListSelected.size() > 0){
						deselectChannelAll();
					}else{
						selectChannelAll();
					}
				}
				break;
	 		case KeyEvent.KEYCODE_CHANNEL_UP:
				if(mListViewChannel.hasFocus()){
					int selection = mListViewChannel.getSelectedItemPosition();
					// Pages up 16 rows, stopping at the top. Example: from row 20 the selection
					// moves to 4. From row 10, 10 - 16 is not above 0, so it goes to row 0.
					if(selection - MAX_NUMOF_LINE > 0){
						mListViewChannel.setSelection(selection - MAX_NUMOF_LINE);
					}else{
						mListViewChannel.setSelection(0);
					}
				}
				break;
	 		case KeyEvent.KEYCODE_CHANNEL_DOWN:
				if(mListViewChannel.hasFocus()){
					int selection = mListViewChannel.getSelectedItemPosition();
					// Pages down 16 rows, stopping at the last row. Example with 50 rows: from row
					// 30 it moves to 46, since 46 < 49. From row 40, 56 is past 49, so it lands on
					// row 49.
					if(selection + MAX_NUMOF_LINE < mListViewChannel.getCount() - 1){
						mListViewChannel.setSelection(selection + MAX_NUMOF_LINE);
					}else{
						mListViewChannel.setSelection(mListViewChannel.getCount() - 1);						
					}
				}
				break;
	 		case KeyEvent.KEYCODE_PROG_RED:
				if(mChannelList != null && mListViewChannel.hasFocus()){
					showDialog(KEY_SORT);
				}
				break;
	 		// The edit dialog opens only when channels are present; onCreateDialog also needs the
	 		// list to have focus.
	 		case KeyEvent.KEYCODE_PROG_GREEN:
				if(mChannelList != null && mChannelList.size() > 0){
					showDialog(KEY_EDIT);
				}
				break;
	 		case KeyEvent.KEYCODE_PROG_YELLOW:
				if(mFavoriteNameList != null && mFavoriteNameList.size() > 0){
					showDialog(KEY_FAV_RENAME);
				}
				break;
	 		case KeyEvent.KEYCODE_PROG_BLUE:
				if(mChannelList != null && mChannelList.size() > 0 && mListViewChannel.hasFocus()){
					// The blue label doubles as play/stop state. While it reads play, the selected
					// row's channel is previewed and the label switches to stop; otherwise
					// playback stops and the label returns to play.
					if(mTextViewBlue.getText().equals(getResources().getString(R.string.play))){
						int selection = mListViewChannel.getSelectedItemPosition();
						mPlayChannelInfo = mChannelList.get(selection);
						mTextViewVideo.setText(mPlayChannelInfo.getChannelName());
						setVideoPlayerUrl();
						mTextViewBlue.setText(R.string.stop);
					}else{
						setVideoStop();
						mTextViewVideo.setText("");
						mTextViewBlue.setText(R.string.play);
					}
				}
				break;
			default:
				break;
			}
		} else {
			switch (keyCode) {
	 		// Up on the first row or down on the last wraps to the other end and is consumed, so
	 		// the ListView never sees that press.
	 		case KeyEvent.KEYCODE_DPAD_UP:
				if(mListViewChannel.hasFocus() && mListViewChannel.getSelectedItemPosition() == 0){
					mListViewChannel.setSelection(mListViewChannel.getCount() - 1);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(mListViewChannel.hasFocus()
						&& mListViewChannel.getSelectedItemPosition() == mListViewChannel.getCount() - 1){
					mListViewChannel.setSelection(0);
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Adds one digit to the typed number and restarts mFindHandler. When four digits are already
	 * typed, the new digit is dropped and the string emptied instead, so the next digit starts a
	 * new number.
	 */
	private void update_listview_by_num(String _insert_num){
		// Channel 번호를 최대 4자리까지 입력 가능하도록 설정한다.
		if( _insert_num_tmp.length() < 4){
			_insert_num_tmp +=_insert_num;
		}else{
			_insert_num_tmp = "";
		}
		mTextViewNumber.setText(_insert_num_tmp);
		mFindHandler.removeMessages(1);
		mFindHandler.removeMessages(0);
		mFindHandler.sendEmptyMessage(0);						
	}
	
	/**
	 * Puts the screen into its editing state: button labels set, multiple-choice rows with the
	 * yellow selector, focus on the list, and no rows checked.
	 */
	private void showChannelInfoView(){
		mTextViewRed.setVisibility(View.VISIBLE);
		mTextViewGreen.setText(R.string.edit);
		mTextViewBlue.setText(R.string.play);
		
		mListViewChannel.requestFocus();
		mTextViewConfirm.setText(R.string.select);
		mTextViewPlus.setVisibility(View.VISIBLE);
		mTextViewPlus.setText(R.string.selectall);
		
		mListViewChannel.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListViewChannel.setSelector(R.drawable.focus_yellow_popup);
		deselectChannelAll();		
	}	
	/**
	 * Checks every row and fills mListSelected in list order. If some row is already checked, it
	 * clears all checks instead.
	 */
	private void selectChannelAll(){
		if ((mChannelList == null) || (mListViewChannel == null)) {
			return;
		}
		mTextViewConfirm.setText(R.string.deselect);

		// 1개라도 체크되어 있으면, deselectall 한다
		boolean isSomeChecked = true;
		for (int i = 0; i < mChannelList.size(); i++) {
			isSomeChecked = mListViewChannel.isItemChecked(i);
			if (isSomeChecked) {
				break;
			}
		}
		if (isSomeChecked) {
			deselectChannelAll();
			return;
		}
		
		// 1개도 체크된 것이 없으면, all selectall 한다
		mListSelected.clear();
		for (int i = 0; i < mChannelList.size(); i++) {
			mListViewChannel.setItemChecked(i, true);
			// Items come from the adapter's copy, which holds the same ChannelInfo objects as
			// mChannelList, so the item click listener's remove by object still finds them.
			mListSelected.add((ChannelInfo) mAdapterChannelInfo.getItem(i));
		}
		
		mTextViewPlus.setVisibility(View.VISIBLE);		
		mTextViewPlus.setText(R.string.deselectall);
	}
	
	/**
	 * Unchecks every row, resets the select labels and empties mListSelected.
	 */
	private boolean deselectChannelAll(){
		boolean selected = false;
		if (mChannelList != null) {
			for (int i = 0; i < mChannelList.size(); i++) {
				mListViewChannel.setItemChecked(i, false);
			}
			mTextViewPlus.setText(R.string.selectall);
			mTextViewPlus.setVisibility(View.VISIBLE);
			mTextViewConfirm.setText(R.string.select);			
		}
		mListSelected.clear();
		return selected;		
	}
	
	
	/**
	 * Builds and shows the dialog itself, then returns super's result. Activity's base
	 * onCreateDialog returns null, so showDialog caches nothing for the id and calls this method
	 * again on the next showDialog. As a result, each key press gets a freshly built dialog that
	 * reflects the current state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (mChannelList == null) {
			return null;
		}
		
		switch (id) {
		case KEY_SORT:
			mDialog = getDialogSort();
			mDialog.show();
			break;
		case KEY_EDIT:
			if (mListViewChannel.hasFocus())
			{
				mDialog = getDialogEdit();
				mDialog.show();
			}
			break;
		case KEY_FAV_RENAME:
			if (mListViewChannel.hasFocus())
			{
				mDialog = getDialogFavorite();
				mDialog.show();
			}
			break;
		case KEY_SAVE:
			mDialog = getDialogSaveConfirm();
			mDialog.show();
			break;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}



	
	/**
	 * Builds the edit dialog for either the checked rows or, when none are checked, the row at
	 * mCurrentChannelIndex. Eighteen checkboxes show favorite group membership and toggle it.
	 * Delete, undelete and rename act through the methods below and close the dialog.
	 */
	private Dialog getDialogEdit() {
		Dialog dialog = new Dialog(mContext); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_edit);										
		((TextView) dialog.findViewById(R.id.dialog_edit_textview_title)).setText(R.string.edit);

		ImageButton buttonDelete = (ImageButton)dialog.findViewById(R.id.dialog_edit_button_delete);
		ImageButton buttonUndelete = (ImageButton)dialog.findViewById(R.id.dialog_edit_button_undelete);
		ImageButton buttonRename = (ImageButton)dialog.findViewById(R.id.dialog_edit_button_rename);
		// Checkbox n is favorite group n-1 and takes its label from entry n-1 of
		// mFavoriteNameList, so that list must hold at least 18 entries.
		CheckBox[] buttonf = new CheckBox[] {
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f1),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f2),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f3),

				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f4),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f5),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f6),

				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f7),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f8),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f9),

				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f10),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f11),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f12),

				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f13),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f14),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f15),

				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f16),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f17),
				(CheckBox)dialog.findViewById(R.id.dialog_edit_button_f18)
				};			

		int size = mListSelected.size();
		
		if (size > 0) {
			mListFocused = null;
		} else {
			mListFocused = mChannelList.get(mCurrentChannelIndex);
		}
		// Initial checks: with no checked rows they mirror the focused channel, with exactly one
		// they mirror that channel, and with two or more every box starts clear. The boxes are set
		// before the listener is attached, so this setup does not call addFavorite or
		// deleteFavorite.
		for (int i = 0; i < buttonf.length; i++) {
			if ((size == 0) && mListFocused.isFavorite(i)) {
				buttonf[i].setChecked(true);
			} else if ((size == 1) && mListSelected.get(0).isFavorite(i)) {
				buttonf[i].setChecked(true);
			} else {
				buttonf[i].setChecked(false);
			}
			buttonf[i].setText(mFavoriteNameList.get(i).getFavoriteName());
			// Each box carries two tags: the one keyed by the box's own id holds its index, and
			// the plain tag holds the dialog for the focus listener.
			buttonf[i].setTag(buttonf[i].getId(), i);
			buttonf[i].setTag(dialog); // 다이얼로그 제목 변경용
			buttonf[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int index = (Integer) buttonView.getTag(buttonView.getId());
					if (isChecked) {
						// setFavorite takes group numbers counted from 1, so box index 0 becomes
						// group 1.
						addFavorite(index+1);
					} else {
						deleteFavorite(index+1);
					}
				}
			});
			buttonf[i].setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						((TextView) ((Dialog) v.getTag()).findViewById(R.id.dialog_edit_textview_title)).
						setText(getString(R.string.edit) + " - " + getString(R.string.addtofavorite));
					}
				}
			});
		}
		// Rename always targets one row, so it is off while rows are checked. In that case delete
		// and undelete keep their layout state and apply to every checked row.
		if (size > 0) {
			mListFocused = null;
			buttonRename.setEnabled(false); //select channel시 비활성
		} else {
			mListFocused = mChannelList.get(mCurrentChannelIndex);
			buttonRename.setEnabled(true);
			// 지운 채널은 undelete 만 할 수 있음. 지우지 않은 채널은 delete만 할 수 있음.
			buttonDelete.setEnabled(!mListFocused.getEditRemoved());
			buttonUndelete.setEnabled(mListFocused.getEditRemoved());
		}
		buttonDelete.setTag(dialog);
		buttonUndelete.setTag(dialog);
		buttonRename.setTag(dialog);
		buttonDelete.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					((TextView) ((Dialog) v.getTag()).findViewById(R.id.dialog_edit_textview_title)).
					setText(getString(R.string.edit) + " - " + getString(R.string.delete));
				}
			}
		});
		buttonUndelete.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					((TextView) ((Dialog) v.getTag()).findViewById(R.id.dialog_edit_textview_title)).
					setText(getString(R.string.edit) + " - " + getString(R.string.undelete));
				}
			}
		});
		buttonRename.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					((TextView) ((Dialog) v.getTag()).findViewById(R.id.dialog_edit_textview_title)).
					setText(getString(R.string.edit) + " - " + getString(R.string.rename));
				}
			}
		});
		
		
		buttonDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// deleteChannel copies mListSelected before this dismiss runs the dismiss
				// listener, which empties it.
				deleteChannel();
				((Dialog) v.getTag()).dismiss();
			}
		});
		buttonUndelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				undeleteChannel();
				((Dialog) v.getTag()).dismiss();
			}
		});
		buttonRename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rename dialog reads mRenameMode when it is built and again when OK is
				// pressed.
				mRenameMode =  MODE_CHANNEL_RENAME;
				Dialog d = getDialogRename();
				d.show();
				((Dialog) v.getTag()).dismiss();
			}
		});
		
		// Closing the edit dialog by any route clears every check, so the next edit starts from
		// the focused row.
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dd) {
				deselectChannelAll();
			}
		});
		
		return dialog;
	}
	/**
	 * Removes the channels from favorite group favid off the main thread: mListFocused if set, or
	 * else each checked channel. It then marks the list edited and asks mHandler to refresh the
	 * adapter.
	 */
	protected void deleteFavorite(int favid) {
		AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {

			@Override
			protected Void doInBackground(Integer... params) {
				if (mListFocused != null) {
					mListFocused.setFavorite(params[0], false);
				} else if (mListSelected.size() > 0) {
					for (ChannelInfo chinfo : mListSelected) {
						chinfo.setFavorite(params[0], false);
					}
				}
				mEdited = true;
				mHandler.sendEmptyMessage(WHAT_ON_UPDATE_CHANNEL_INFO);
				return null;
			}
		};task.execute(favid);
	}
	/**
	 * Same as deleteFavorite, but adds the channels to the group.
	 */
	protected void addFavorite(int index) {
		AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {

			@Override
			protected Void doInBackground(Integer... params) {
				if (mListFocused != null) {
					mListFocused.setFavorite(params[0], true);
				} else if (mListSelected.size() > 0) {
					for (ChannelInfo chinfo : mListSelected) {
						chinfo.setFavorite(params[0], true);
					}
				}
				mEdited = true;
				mHandler.sendEmptyMessage(WHAT_ON_UPDATE_CHANNEL_INFO);
				return null;
			}
		};task.execute(index);
	}
	protected void deleteChannel() {
		// A copy, so the task still sees the checked channels after the dialog's dismiss listener
		// clears mListSelected.
		final ArrayList<ChannelInfo> selected = new ArrayList<ChannelInfo>(mListSelected);
		mTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (mListFocused != null) {
					mListFocused.setEditRemoved(true);
				} else if (selected.size() > 0) {
					for (ChannelInfo chinfo : selected) {
						chinfo.setEditRemoved(true);
					}
				}
				mEdited = true;
				mHandler.sendEmptyMessage(WHAT_ON_UPDATE_CHANNEL_INFO);
				return null;
			}
		};
		mTask.execute();
	}
	/**
	 * Clears the removed mark the same way deleteChannel sets it: on mListFocused if set, or else
	 * on the copied checked channels.
	 */
	protected void undeleteChannel() {
		final ArrayList<ChannelInfo> selected = new ArrayList<ChannelInfo>(mListSelected);
		mTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (mListFocused != null) {
					mListFocused.setEditRemoved(false);
				} else if (selected.size() > 0) {
					for (ChannelInfo chinfo : selected) {
						chinfo.setEditRemoved(false);
					}
				}
				mEdited = true;
				mHandler.sendEmptyMessage(WHAT_ON_UPDATE_CHANNEL_INFO);
				return null;
			}
		};
		mTask.execute();
	}
	/**
	 * Returns null when the target is out of range. The channel index must lie within
	 * mChannelList, and mSortFavoriteId must run from 1 to the number of favorite groups, 0 being
	 * the no-favorite spinner row.
	 */
	protected Dialog getDialogRename() {
		if (mRenameMode == MODE_CHANNEL_RENAME) {
			if ((mChannelList == null) || ((mChannelList != null) && (mCurrentChannelIndex < 0) || mCurrentChannelIndex >= mChannelList.size())){
				return null;
			}			
		} else {
			if ((mFavoriteNameList == null) || ((mFavoriteNameList != null) && (mSortFavoriteId <= 0) || (mSortFavoriteId > mFavoriteNameList.size()))) {
				return null;
			}			
		}

		Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rename);
		// After each key in the dialog, OK is enabled and focusable only while the field holds
		// text, so an emptied name can't be confirmed by key.
		dialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				EditText et = (EditText)((Dialog)dialog).findViewById(R.id.dialog_rename_edittext_new);
				Button bc = (Button)((Dialog)dialog).findViewById(R.id.dialog_rename_button_ok);
				bc.setEnabled( (et.getText().length() ) > 0 );
				bc.setFocusable((et.getText().length() ) > 0 );
				return false;
			}
		});
		TextView tvold = (TextView) dialog.findViewById(R.id.dialog_rename_textview_old);
		EditText edittextnew = (EditText) dialog.findViewById(R.id.dialog_rename_edittext_new);
		Button buttonConfirm = (Button) dialog.findViewById(R.id.dialog_rename_button_ok);
		Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_rename_button_cancel);
		((TextView) dialog.findViewById(R.id.dialog_rename_textview_title)).setText(R.string.rename);

		if (mRenameMode == MODE_CHANNEL_RENAME) {
			tvold.setText(mChannelList.get(mCurrentChannelIndex).getChannelName());
			edittextnew.setText(tvold.getText());
		} else {
			tvold.setText(mFavoriteNameList.get(mSortFavoriteId - 1).getFavoriteName());
			// Favorite group names are capped at 16 characters; channel names have no cap here.
			InputFilter[] filters = new InputFilter[] {new LengthFilter(16)};
			edittextnew.setFilters(filters);
			edittextnew.setText(tvold.getText());
		}

		// 기존 문자열 선택 가능하도록
		edittextnew.setSelectAllOnFocus(true);
		buttonConfirm.setTag(dialog);
		// The keyed tag hands the edit field to the OK listener, and the plain tag holds the
		// dialog to close.
		buttonConfirm.setTag(buttonConfirm.getId(), edittextnew);
		buttonCancel.setTag(dialog);
		
		buttonConfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText tv = (EditText) v.getTag(v.getId());
				// Names are trimmed. A name that is empty after trimming changes nothing, but the
				// dialog still closes.
				if (mRenameMode == MODE_CHANNEL_RENAME) {
					if(tv.getText().toString().trim().length() > 0){
						mChannelList.get(mCurrentChannelIndex).setChannelName(tv.getText().toString().trim());
						mAdapterChannelInfo.setChannelList(mChannelList);
						mHandler.sendEmptyMessage(WHAT_ON_UPDATE_CHANNEL_INFO);
						mEdited = true;
					}
				} else {
					if(tv.getText().toString().trim().length() > 0){
						mFavoriteNameList.get(mSortFavoriteId - 1).setFavoriteName(tv.getText().toString().trim());
						mHandler.sendEmptyMessage(WHAT_ON_UPDATE_FAVORITE);
						mEdited = true;
					}
				}
				((Dialog) v.getTag()).dismiss();
			}
		});
		buttonCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Dialog) v.getTag()).dismiss();
			}
		});

		// Moving focus from the field to either button hides the soft keyboard.
		buttonConfirm.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if(null != imm) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
		buttonCancel.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if(null != imm) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
		
		return dialog;
	}
	/**
	 * Builds the sort dialog. Each radio choice re-sorts mChannelList right away, with no confirm
	 * step.
	 */
	private Dialog getDialogSort() {
		Dialog dialog = new Dialog(mContext); 					
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_editsort);										
		((TextView) dialog.findViewById(R.id.dialog_sort_textview_title)).setText(R.string.sort);
		RadioGroup radiogroupsort = (RadioGroup) dialog.findViewById(R.id.dialog_sort_radiogroup_sort);
		RadioButton radio_default = (RadioButton)dialog.findViewById(R.id.dialog_sort_button_default);
		RadioButton radio_atoz = (RadioButton)dialog.findViewById(R.id.dialog_sort_button_az);
		RadioButton radio_ztoa = (RadioButton)dialog.findViewById(R.id.dialog_sort_button_za);
		RadioButton radio_fav = (RadioButton)dialog.findViewById(R.id.dialog_sort_button_fav);
		
		// 이전 보드 플랫폼에서는 Padding 을 코드에서 설정한다.
		if( Utils.getBoardPlatform() <= Utils.BOARD_PLATFORM_G4)
		{
			radio_default.setPadding(40, 0, 0, 0);
			radio_atoz.setPadding(40, 0, 0, 0);
			radio_ztoa.setPadding(40, 0, 0, 0);
			radio_fav.setPadding(40, 0, 0, 0);
		}
		
		// Attached before the current scheme is checked below, so that check can fire it and
		// re-sort with the scheme already in use.
		radiogroupsort.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.d("test", "onCheckedChanged " + checkedId);
				switch (checkedId) {
				case R.id.dialog_sort_button_default:
					mSortScheme = ChannelManager.SORT_SCHEME_DEFAULT;
					handleSortDialogClick();
					break;
				case R.id.dialog_sort_button_az:
					mSortScheme = ChannelManager.SORT_SCHEME_ATOZ;
					handleSortDialogClick();
					break;
				case R.id.dialog_sort_button_za:
					mSortScheme = ChannelManager.SORT_SCHEME_ZTOA;
					handleSortDialogClick();
					break;
				case R.id.dialog_sort_button_fav:
					mSortScheme = ChannelManager.SORT_SCHEME_FAV;
					handleSortDialogClick();
					break;
				default:
					break;
				}
			}
		});
		switch (mSortScheme) {
		case ChannelManager.SORT_SCHEME_DEFAULT:
			radio_default.setChecked(true);
			break;
		case ChannelManager.SORT_SCHEME_ATOZ:
			radio_atoz.setChecked(true);
			break;
		case ChannelManager.SORT_SCHEME_ZTOA:
			radio_ztoa.setChecked(true);
			break;
		case ChannelManager.SORT_SCHEME_FAV:
			radio_fav.setChecked(true);
			break;
		default:
			break;
		}						
	
		return dialog;
	}
	
	/**
	 * Clears checks first, because sorting moves channels to other rows. It then passes
	 * mChannelList and mSortScheme to the manager's editsort and gives the adapter a fresh copy.
	 */
	protected void handleSortDialogClick() {
		deselectChannelAll();
		NetworkChannelActivity.mChannelManager.editsort(mChannelList, mSortScheme);
		mAdapterChannelInfo.setChannelList(mChannelList);
	}
	/**
	 * Builds a picker of favorite groups. Choosing any row but the first closes it and opens the
	 * rename dialog for that group.
	 */
	private Dialog getDialogFavorite() {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_favorite);
		// Each opening starts at the no-favorite row, so a selection event at position 0 does
		// nothing.
		mSortFavoriteId = 0;
		Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_fav_spinner);
		
		
		
		
		((TextView) dialog.findViewById(R.id.dialog_fav_textview_title)).setText(R.string.selectfavorite);
		// Row 0 is a fixed no-favorite entry and row n shows favorite entry n-1. So getCount is
		// the number of groups plus one, and getItem and getItemId give null and 0 for row 0.
		mAdapterSpinner = new ArrayAdapter<FavoriteInfo>(mContext, R.layout.spinner_item, R.id.spinner_item_textview) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item, null);
				} else {
					view = convertView;
				}
				TextView tv = (TextView) view.findViewById(R.id.spinner_item_textview);
				if (position == 0) {
					tv.setText(R.string.nofavorite);
				} else {
					tv.setText(mFavoriteNameList.get(position - 1).getFavoriteName());
				}
				tv.setTextColor(Color.rgb(196, 149, 12));
				return view;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// When the first drop-down row is built, the popup's container two levels up gets
				// a dark background, a 350-pixel width and centered content.
				View v = (View)parent.getParent();
				if ((v != null) && (position == 0 )) {
					v.setBackgroundColor(Color.argb(255, 30, 30, 30));
					v.getLayoutParams().width = 350;
					((LinearLayout)v.getParent()).setGravity(Gravity.CENTER_HORIZONTAL);
				}
				View view;
				if (convertView == null) {
					view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item, null);
				} else {
					view = convertView;
				}
				TextView tv = (TextView) view.findViewById(R.id.spinner_item_textview);
				if (position == 0) {
					tv.setText(R.string.nofavorite);
				} else {
					tv.setText(mFavoriteNameList.get(position - 1).getFavoriteName());
				}
				return view;
			}

			
			
			@Override
			public int getCount() {
				return (mFavoriteNameList != null)? mFavoriteNameList.size() + 1 : 1;
			}

			@Override
			public FavoriteInfo getItem(int position) {
				if ((position > 0) && (mFavoriteNameList != null) && (mFavoriteNameList.size() > 0)) {
					return mFavoriteNameList.get(position - 1 );
				} 
				return null;
			}

			@Override
			public long getItemId(int position) {
				if ((position > 0) && (mFavoriteNameList != null)&& (mFavoriteNameList.size() > 0) ) {
					return mFavoriteNameList.get(position - 1).getId();
				} 
				return 0;
			}


			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}
			
			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}
			
			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				return 0;
			}
		};		
		spinner.setTag(dialog);
		spinner.setAdapter(mAdapterSpinner);		
		spinner.setSelection(mSortFavoriteId);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner's tag is the dialog, so the listener can close it before the rename
				// dialog opens.
				Dialog dialog = (Dialog) (parent.getTag());
				mSortFavoriteId = position;
				if (mSortFavoriteId > 0) {
					dialog.dismiss();
					mRenameMode = MODE_FAVORITE_RENAME;
					Dialog d2 = getDialogRename();
					// getDialogRename returns null when the position is out of range, so the
					// dialog is shown only when it was built.
					if(d2 != null)
						d2.show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});	
		
		// The drop-down's selector, channel_editor_popup_focus_orange, is set on the Spinner in
		// layout dialog_favorite.
		return dialog;
	}
	
	
	/**
	 * Builds the exit prompt. With edits, it offers save and exit, exit without saving, or cancel;
	 * without edits, it offers exit or cancel.
	 */
	private Dialog getDialogSaveConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.exit)
		.setCancelable(false);
		if (mEdited) {
			builder.setMessage(R.string.saveexit);						
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Saving and exiting continue in mHandler: WHAT_WORKING_SAVE saves on a
					// thread, and WHAT_WORKING_END then calls onExit.
					mHandler.sendEmptyMessage(WHAT_WORKING_SAVE);
					dialog.dismiss();
				}
			});
			// Exits with RESULT_OK and leaves the edits unsaved; the result still says updated
			// because mEdited is true here.
			builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					onExit(RESULT_OK);
				}
			});
		} else {
			builder.setMessage(R.string.onlyexit);						
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					onExit(RESULT_OK);
				}
			});
		}
		// Cancel returns to editing with all edits kept.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	/**
	 * A title-less working dialog whose key listener returns true for every key, so back can't
	 * dismiss it. It stays until WHAT_WORKING_END dismisses it.
	 */
	private Dialog getDialogWorking() {
		Dialog dialog = new Dialog(mContext); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_working);						
		dialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		return dialog;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The order here matters. Widgets and listeners are set up first and the video surface is
	 * hooked up. Then a new ChannelManager loads the channel and favorite lists, which are copied
	 * into new lists (the ChannelInfo and FavoriteInfo objects themselves are shared), and the
	 * adapter is built from that copy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_main);

		mContext = this;
		mSortScheme = ChannelManager.SORT_SCHEME_DEFAULT;
		mListViewChannel = (ListView) findViewById(R.id.main_listview_channel);
		mTextViewNumber = (TextView) findViewById(R.id.textViewNumber);
		mTextViewConfirm = (TextView) findViewById(R.id.main_textview_confirm);
		mTextViewPlus = (TextView) findViewById(R.id.main_textview_plus);
		mTextViewYellow = (TextView) findViewById(R.id.main_textview_yellow);
		mTextViewRed = (TextView) findViewById(R.id.main_textview_red);
		mTextViewGreen = (TextView) findViewById(R.id.main_textview_green);
		mTextViewBlue = (TextView) findViewById(R.id.main_textview_blue);
		{
			// For two remote types, the confirm label gets an OK icon; for one of them, the plus
			// label also gets an info icon. Each icon is drawn at 36 by 22.
			int rcu_type = Utils.getRcuType();
			if (rcu_type == Utils.RCU_CRS211) {				
				Drawable img = mContext.getResources().getDrawable( R.drawable.option_ok_icon );
				img.setBounds( 0, 0, 36, 22 );
				mTextViewConfirm.setCompoundDrawables( img, null, null, null );
				
				Drawable img2 = mContext.getResources().getDrawable( R.drawable.option_info_icon );
				img2.setBounds( 0, 0, 36, 22 );
				mTextViewPlus.setCompoundDrawables( img2, null, null, null );
			}
			else if (rcu_type == Utils.RCU_CRS500) {
				Drawable img = mContext.getResources().getDrawable( R.drawable.option_ok_icon );
				img.setBounds( 0, 0, 36, 22 );
				mTextViewConfirm.setCompoundDrawables( img, null, null, null );
			}
		}
		
		mTextViewVideo = (TextView) findViewById(R.id.textViewVideo);
		// Buffering 표시용 프로그레스 바
		m_BufferingBar = findViewById(R.id.bufferingProgressBar);
		m_BufferingBar.setVisibility(View.GONE);
		
		// Sized for the 19 icon slots of a row and for one icon per favorite group.
		mEditImageViewResId = new int[19];
		mFavoriteIconResId = new int[ChannelManager.NUM_FAVORITE_GROUP];
		
		mEditImageViewResId[0] = R.id.listview_item_channel_imageview1;
		mEditImageViewResId[1] = R.id.listview_item_channel_imageview2;
		mEditImageViewResId[2] = R.id.listview_item_channel_imageview3;
		mEditImageViewResId[3] = R.id.listview_item_channel_imageview4;
		mEditImageViewResId[4] = R.id.listview_item_channel_imageview5;
		mEditImageViewResId[5] = R.id.listview_item_channel_imageview6;
		mEditImageViewResId[6] = R.id.listview_item_channel_imageview7;
		mEditImageViewResId[7] = R.id.listview_item_channel_imageview8;
		mEditImageViewResId[8] = R.id.listview_item_channel_imageview9;
		mEditImageViewResId[9] = R.id.listview_item_channel_imageview10;
		mEditImageViewResId[10] = R.id.listview_item_channel_imageview11;
		mEditImageViewResId[11] = R.id.listview_item_channel_imageview12;
		mEditImageViewResId[12] = R.id.listview_item_channel_imageview13;
		mEditImageViewResId[13] = R.id.listview_item_channel_imageview14;
		mEditImageViewResId[14] = R.id.listview_item_channel_imageview15;
		mEditImageViewResId[15] = R.id.listview_item_channel_imageview16;
		mEditImageViewResId[16] = R.id.listview_item_channel_imageview17;
		mEditImageViewResId[17] = R.id.listview_item_channel_imageview18;
		mEditImageViewResId[18] = R.id.listview_item_channel_imageview19;
				
		
		mFavoriteIconResId[0] = R.drawable.info_icon_fav1;
		mFavoriteIconResId[1] = R.drawable.info_icon_fav2;
		mFavoriteIconResId[2] = R.drawable.info_icon_fav3;
		mFavoriteIconResId[3] = R.drawable.info_icon_fav4;
		mFavoriteIconResId[4] = R.drawable.info_icon_fav5;
		mFavoriteIconResId[5] = R.drawable.info_icon_fav6;
		mFavoriteIconResId[6] = R.drawable.info_icon_fav7;
		mFavoriteIconResId[7] = R.drawable.info_icon_fav8;
		mFavoriteIconResId[8] = R.drawable.info_icon_fav9;
		mFavoriteIconResId[9] = R.drawable.info_icon_fav10;
		mFavoriteIconResId[10] = R.drawable.info_icon_fav11;
		mFavoriteIconResId[11] = R.drawable.info_icon_fav12;
		mFavoriteIconResId[12] = R.drawable.info_icon_fav13;
		mFavoriteIconResId[13] = R.drawable.info_icon_fav14;
		mFavoriteIconResId[14] = R.drawable.info_icon_fav15;
		mFavoriteIconResId[15] = R.drawable.info_icon_fav16;
		mFavoriteIconResId[16] = R.drawable.info_icon_fav17;
		mFavoriteIconResId[17] = R.drawable.info_icon_fav18;
				
		
		// Tracks the row the selection is on and shows deselect or select for it.
		mListViewChannel.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrentChannelIndex = position;
				// 채널이 없을 때 표시되는 빈 항목은 건너뛴다.
				if (mCurrentChannelIndex >= mChannelList.size() || mChannelList.get(mCurrentChannelIndex) == null) {
					return;
				}
				if (mListViewChannel.isItemChecked(position)) {
					mTextViewConfirm.setText(R.string.deselect);
				} else {
					mTextViewConfirm.setText(R.string.select);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});		
		// In multiple-choice mode the ListView flips a row's checked state before calling this, so
		// isItemChecked already holds the new state. The row's checkbox and mListSelected are then
		// brought in line with it.
		mListViewChannel.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mChannelList.size() > 0 ){
					if (mListViewChannel.isItemChecked(position)) {
						((ChannelViewWrapper)view.getTag()).getCheckBox().setChecked(true);
						mListSelected.add(mChannelList.get(position));
						mTextViewConfirm.setText(R.string.deselect);
					} else {
						((ChannelViewWrapper)view.getTag()).getCheckBox().setChecked(false);
						mListSelected.remove(mChannelList.get(position));
						mTextViewConfirm.setText(R.string.select);
					}
					// The plus label offers deselect all while any row is checked, and select all
					// otherwise.
					if ((mListSelected.size() > 0) && (mListSelected.size() <= mChannelList.size())) {
						mTextViewPlus.setText(R.string.deselectall);
					} else {
						mTextViewPlus.setText(R.string.selectall);
					}
					mTextViewPlus.setVisibility(View.VISIBLE);
				}
			}
		});
		showChannelInfoView();
		initSurfaceView();
		// The manager goes into NetworkChannelActivity's static field, where saving and sorting
		// reach it. It is cleared before the list is opened with mHandler.
		NetworkChannelActivity.mChannelManager = new ChannelManager(this);
		NetworkChannelActivity.mChannelManager.clear();
		NetworkChannelActivity.mChannelManager.openChannelList(mHandler, ChannelManager.SORT_SCHEME_DEFAULT);
		// clone gives this screen its own ArrayList objects, so reordering here leaves the
		// manager's lists as they were, while the elements are the same objects.
		mChannelList = (ArrayList<ChannelInfo>) NetworkChannelActivity.mChannelManager.getChannelList().clone();
		mFavoriteNameList = (ArrayList<FavoriteInfo>) NetworkChannelActivity.mChannelManager.getFavoriteNameList().clone();
		mAdapterChannelInfo = new ChannelListAdapter(mChannelList);
		mListViewChannel.setAdapter(mAdapterChannelInfo);		
		mListViewChannel.requestFocus();
	}

	
	/**
	 * Runs on the main thread when the surface is created. A new player is bound to the surface;
	 * its prepared listener cancels the timeout, hides the buffering bar and starts playback.
	 */
	private void setVideoPlayer() {
		// Interrupts and drops any prepare thread still referenced before the player is replaced.
		if (mMediaPlayerThread != null) {
			mMediaPlayerThread.interrupt();
			mMediaPlayerThread = null;
		}
		m_MediaPlayer = new MediaPlayer();
		m_MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 재생을 시작했으므로, 타임 아웃 메시지를 제거한다.
				mHandler.removeMessages(WHAT_VIDEO_ERROR_STOP);
				// Buffering 표시를 없앤다.
				mHandler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
				m_MediaPlayer.start();
			}
		});
		// The player draws into the preview surface and plays on the music stream.
		m_MediaPlayer.setDisplay(m_SurfaceHolder);
		m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	public void initSurfaceView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.main_videoview);
		m_SurfaceHolder = mSurfaceView.getHolder();
		m_SurfaceHolder.addCallback(new SurfaceHolder.Callback() {

			public void surfaceCreated(SurfaceHolder holder) {
				// The player is built through mHandler, so it exists only while a surface does.
				// Until then, WHAT_VIDEO_PREPARE finds no player and just hides the bar.
				mHandler.sendEmptyMessage(WHAT_VIDEO_INIT);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				// The player goes with its surface; surfaceCreated makes a new one.
				if (m_MediaPlayer != null) {
					m_MediaPlayer.release();
					m_MediaPlayer = null;
				}
			}
		});
		m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Stops and releases the player, then returns the launching intent with the updated flag as
	 * the result and finishes.
	 */
	public void onExit(int exittype)
	{
		// media player stop
		if (m_MediaPlayer != null) {
			if (m_MediaPlayer.isPlaying()) {
				Log.d(TAG, "============================== onExit() media stop ====================");
				m_MediaPlayer.stop();
			}
			Log.d(TAG, "============================== onExit() media release ====================");
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		
		// exit
		Intent intent = getIntent();
		// Tells the caller whether any edit took effect, whether or not it was saved.
		intent.putExtra("updated", mEdited);
		setResult(exittype, intent);
		finish();
	}
	
	/**
	 * Holds one list row's views; each is looked up on first use and then reused while the row is
	 * recycled.
	 */
	class ChannelViewWrapper {
		View base;
		CheckBox checkbox = null;
		ImageView[] imgview = null;
		TextView tvnum = null;
		TextView tvname = null;
		
		ChannelViewWrapper(View base) {
			this.base = base;
		}
		
		CheckBox getCheckBox() {
			if (checkbox == null) {
				checkbox = (CheckBox) base.findViewById(R.id.listview_item_checkbox);
			}
			return checkbox;
		}
		/**
		 * 19 slots in the order of mEditImageViewResId: slot 0 for the removed mark, the rest for
		 * favorite groups.
		 */
		ImageView[] getImageView() {
			if (imgview == null) {
				imgview = new ImageView[19];
				for (int i = 0; i < imgview.length; i++) {
					imgview[i] =(ImageView) base.findViewById(mEditImageViewResId[i]);
				}
			}
			return imgview;
		}
		TextView getTextViewNum() {
			if (tvnum == null) {
				tvnum =(TextView) base.findViewById(R.id.listview_item_channel_textview_channelnum);
			}
			return tvnum;
		}
		TextView getTextViewName() {
			if (tvname == null) {
				tvname =(TextView) base.findViewById(R.id.listview_item_channel_textview_channelname);
			}
			return tvname;
		}
	}
	/**
	 * Feeds the channel ListView from its own copy of the list, refreshed through setChannelList.
	 */
	class ChannelListAdapter extends BaseAdapter {
		ArrayList<ChannelInfo> mList;
		public ChannelListAdapter(ArrayList<ChannelInfo> list) {
			if (list != null) {
				mList = (ArrayList<ChannelInfo>) list.clone();
			}
		}
		public void setChannelList(ArrayList<ChannelInfo> list) {
			if (list != null) {
				mList = (ArrayList<ChannelInfo>) list.clone();
			}
			this.notifyDataSetChanged();
		}
		
		public int getCount() {
			// An empty or missing list still reports one row, which getView draws as a No channel
			// placeholder; getItem returns null for it.
			return (mList != null && (mList.size() > 0)) ? mList.size() : 1;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the list, such as placeholder row 0 of an empty list, give null and
			// id 0.
			return  ((mList != null) && position < mList.size()) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return  ((mList != null) && position < mList.size())? mList.get(position).getId() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ChannelViewWrapper wrapper;
			if (row == null) {
				row = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_item_channel, null);
				wrapper = new ChannelViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ChannelViewWrapper) row.getTag();
			}
			ChannelInfo channelinfo = (ChannelInfo) getItem(position);
			if (channelinfo != null) {
				// Shown numbers start at 1, so row 0 reads 1, matching the numbers typed for
				// mFindHandler.
				wrapper.getTextViewNum().setText(Integer.toString(position+1));
				String servicename = channelinfo.getChannelName();
				TextView textViewName = wrapper.getTextViewName();
				if ((servicename == null) || "".equals(servicename)) {
					servicename = getResources().getString(R.string.noname);
				}
				textViewName.setText(servicename);
				// Every icon slot is set or cleared each time, since a recycled row still shows
				// the previous channel's icons.
				if (channelinfo.getEditRemoved()) {
					wrapper.getImageView()[0].setImageResource(R.drawable.info_icon_removed);
				} else {
					wrapper.getImageView()[0].setImageDrawable(null);
				}
				for (int i=0; i < ChannelManager.NUM_FAVORITE_GROUP; i++) {
					if (channelinfo.getFavorite()[i]) {
						wrapper.getImageView()[i+1].setImageResource(mFavoriteIconResId[i]);
					} else {
						wrapper.getImageView()[i+1].setImageDrawable(null);
					}
				}
				wrapper.getCheckBox().setVisibility(View.VISIBLE);
				// The checkbox follows the ListView's checked state, so a recycled row doesn't
				// keep another row's check.
				wrapper.getCheckBox().setChecked(((ListView)parent).isItemChecked(position));
			} else {
				// Placeholder row: the number, all 19 icons and the checkbox are cleared or
				// hidden.
				wrapper.getTextViewNum().setText("");
				wrapper.getTextViewName().setText("No channel");
				for (int i=0; i<19; i++) {
					wrapper.getImageView()[i].setImageDrawable(null);
				}
				wrapper.getCheckBox().setVisibility(View.INVISIBLE);
			}
			return row;
		}
	}
}
