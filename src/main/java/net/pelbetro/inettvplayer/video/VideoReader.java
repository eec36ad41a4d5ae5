/*
 * Plays network TV channels from the shared list in NetworkChannelActivity on a full-screen
 * SurfaceView, with a channel list, a sort panel and a channel banner drawn over the video. Key
 * presses, list clicks and surface creation all lead to openChannel, which posts a debounced
 * WHAT_OPEN_CHANNEL to mTimerHandler. That message stops the current player, and m_Handler then
 * builds a new MediaPlayer and, 500 ms later, prepares it on a worker thread; onPrepared starts
 * playback. The handlers share m_MediaPlayer, mChannelUrl and mCurrentChannelIndex. Exit paths
 * release the player and put the current index into the result intent under "channel_index".
 */
package net.pelbetro.inettvplayer.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.pelbetro.inettvplayer.NetworkChannelActivity;
import net.pelbetro.inettvplayer.R;
import net.pelbetro.inettvplayer.utils.ChannelInfo;
import net.pelbetro.inettvplayer.utils.ChannelManager;
import net.pelbetro.inettvplayer.utils.OldKeyLegacy;
import net.pelbetro.inettvplayer.utils.Utils;
import net.pelbetro.inettvplayer.utils.nLog;

public class VideoReader extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private final String TAG = "VideoReader";
	/**
	 * Message codes for mTimerHandler; they are kept apart from the small m_Handler codes below.
	 */
	private static final int WHAT_OPEN_CHANNEL	= 1001;
	private static final int WHAT_CLOSE_CHANNEL	= 1002;
	
    /**
     * Message codes for mBannerHandler; a show always schedules its own hide.
     */
    private static final int WHAT_SHOW_BANNER	= 2000;
    private static final int WHAT_HIDE_BANNER	= 2001;
	
	private static final String BROADCAST_MSG_UPDATE_CHINFO = "net.pelbetro.inettvplayer.UpdateChannelList";
	
	/**
	 * Static, so the value is shared by every instance in the process; -1 means no channel has
	 * been opened yet, which disables channel up/down zapping.
	 */
	private static int mCurrentChannelIndex = -1;
	/**
	 * Index taken from the "channel_index" extra in onCreate and opened each time the surface is
	 * created.
	 */
	private static int mRequestChannelIndex = -1;
	/**
	 * Read once when the class loads; "1" makes the loading indicator the inline mBufferingLayout,
	 * any other value uses the mDialog popup.
	 */
	private static String mLoadingProp = SystemProperties.get("inettv.loading.fullimage","0");
	
	/**
	 * Message codes for m_Handler.
	 */
	private static final int	WHAT_CANCEL_SEEKDIALOG 		= 1;
	private static final int	WHAT_WORKING_DIALOG_SHOW 	= 2;
	private static final int	WHAT_WORKING_DIALOG_HIDE 	= 3;
	private static final int	WHAT_VIDEO_PLAYER_INIT 		= 4;
	private static final int	WHAT_VIDEO_PREPARE 	        = 5;
	private static final int	WHAT_VIDEO_ERROR_STOP	    = 6;
	private static final int	WHAT_VIDEO_STOP 		    = 7;
	
	private static final int	WHAT_NOTIFY_SORT 		    = 8;
	private static final int 	WHAT_WORKING_OPEN_CHLIST	= 9;
	private static final int 	WHAT_WORKING_CLOSE_CHLIST	= 10;
	private static final int    WHAT_RESET_EXIT_TIMER		= 11;
	
	private static final int WHAT_WORKING_SORT_OPENCLOSE		= 12;
	
	
	private static final boolean 	DEBUG_ON = true;
	
	private static boolean 	gIsMulticast = false;

	private Context mContext;
	private Toast	mToast;
	/**
	 * Set to "user_hls_db" in onCreate; used by addData and deleteData.
	 */
	private String TABLE_NAME;
	
	// Media player
	protected MediaPlayer m_MediaPlayer;
	private SurfaceHolder m_SurfaceHolder;
	private SurfaceView m_SurfaceViewScreen;

	protected String m_szAlternateURL;
	protected boolean m_bPrepared;
	/**
	 * Worker that runs reset, setDataSource and prepareAsync; stopMedia and setVideoPlayer
	 * interrupt it and drop the reference.
	 */
	private Thread mMediaPlayerThread;
	
	protected boolean m_bBuffering;
	protected int m_nVideoWidth;
	protected int m_nVideoHeight;
	protected int m_nCurrentBuffering;
	protected boolean mPaused;
	protected int mSyncTime = 0;
	protected int mBufferingUpdateCount = 0;
	
	protected Dialog mDialog;
	protected int mBufferingPercentage;
	
	private LinearLayout mChannelListLayout;
	private LinearLayout mChannelListLayout2;
	
	private IDBOpenHelper mDBHelper;
	
	/**
	 * While true, onPause does not call onExit.
	 */
	private boolean mIsShowDialog;
    AlertDialog mAlertDialog;
    
    /**
     * Set by onExit, so the onPause that follows finish() does not run onExit a second time.
     */
    private boolean		mIsExit = false;
    
    private Utils mCursorUtils;
    
    // No signal
    private LinearLayout mNoSignalLayout;
    
    // Network state
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				Log.d("NetworkReceiver","info.isAvailable() = " + info.isAvailable());
				
				// A toast is shown only when the network becomes unavailable; playback itself is
				// left to the player's error path.
				if(info.isAvailable() == false) {
					Toast.makeText(mContext, R.string.video_network_disconnect, Toast.LENGTH_SHORT).show();
				}
			}
        }
    };

    /**
     * Receives the key-ups that dispatchKeyEvent passes to super. INFO, CHANNEL_UP, CHANNEL_DOWN
     * and PROG_RED return early there, so they never reach this method.
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean ret = true;
    	
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_ENTER:
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    		// Both messages go through m_Handler in order: the loading indicator is hidden before
    		// the list opens.
    		m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
    		m_Handler.sendEmptyMessage(WHAT_WORKING_OPEN_CHLIST);
    		break;
    		
    	case KeyEvent.KEYCODE_DEL:
    	case KeyEvent.KEYCODE_BACK:
    		// BACK first hides the loading indicator. With the list open it only closes the list,
    		// or closes the sort panel when that is open, so exiting takes further presses.
    		m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
    		if(mChannelListLayout.getVisibility() == View.VISIBLE) {
    			m_Handler.sendEmptyMessage(WHAT_WORKING_CLOSE_CHLIST);
    			break;
    		}
    		
    		// BACK exits only when pressed again within 2000 ms. The first press shows a toast and
    		// arms mRequestExit, and WHAT_RESET_EXIT_TIMER disarms it.
    		if (mRequestExit == true) {
    			mRequestExit= false;
				if(mToast != null && mToast.getView() != null)
					mToast.cancel();
    			onExit(RESULT_OK);
    			break;
    		}
    		
    		mToast = Toast.makeText(mContext, R.string.exit_toast_message, Toast.LENGTH_SHORT);
    		mToast.show();
    		mRequestExit = true;
    		
    		m_Handler.sendEmptyMessageDelayed(WHAT_RESET_EXIT_TIMER, 2000);
    		break;
    		
		// Each digit is appended to the number buffer; a channel opens after a pause or after four
		// digits.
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
			{
				int num = keyCode - KeyEvent.KEYCODE_0;
				update_listview_by_num(Integer.toString(num));
			}
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			// The toggle has an effect only while the channel list is visible.
			m_Handler.sendEmptyMessage(WHAT_WORKING_SORT_OPENCLOSE);
			break;

		default:
    		ret = super.onKeyUp(keyCode, event);
    		break;
    	}
    	
		return ret;
	}
	
	/**
	 * Only ACTION_UP events are handled. Handled keys return false without calling super, so
	 * neither the views nor onKeyUp see them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		
		if(event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				// Key codes the platform reports as unknown are mapped through OldKeyLegacy before
				// the switch.
				keyCode = OldKeyLegacy.convertNewKeyCode (event);
			}
			
			switch(keyCode) {
			case KeyEvent.KEYCODE_INFO:
				{
					// Removing both pending messages restarts the banner's 3 s hide timer.
					mBannerHandler.removeMessages(WHAT_SHOW_BANNER);
					mBannerHandler.removeMessages(WHAT_HIDE_BANNER);
					mBannerHandler.sendEmptyMessage(WHAT_SHOW_BANNER);
					// The no-signal background only where no player is, never over a channel.
					if(m_MediaPlayer == null)
						mNoSignalLayout.setVisibility(View.VISIBLE);
				}
				return ret;
			
			// With the list open, this pages up by MAX_NUMOF_LINE rows (selection 20 goes to 5,
			// selection 10 goes to 0). With the list closed, it zaps to the next channel. While
			// the sort panel is open it does nothing.
			case KeyEvent.KEYCODE_CHANNEL_UP:
				if(mSortListLayout.getVisibility() != View.VISIBLE) {
					if(mChannelListLayout.getVisibility() == View.VISIBLE) {
						if(mListView.getCount() > 0) {
							int newposition = mListView.getSelectedItemPosition() - MAX_NUMOF_LINE;
							if(newposition > 0 ) {
								mListView.setSelection(newposition);
							} else 
								mListView.setSelection(0);
						}
						return ret;
					} else if(mCurrentChannelIndex >= 0 && mSortListLayout.getVisibility() != View.VISIBLE) {
						int index;
						// Wraps past the end: with 10 channels and current index 9, the next index
						// is 0.
						if(mCurrentChannelIndex + 1 >= NetworkChannelActivity.mChannelList.size()) {
							index = 0;
			    		} else {
			    			index = mCurrentChannelIndex + 1;
			    		}
		    			openChannel(index);
		    			return ret;
					}
				}
				return ret;
    		
			// Pages down by 15 rows, clamped to the last row: with 30 rows and selection 20, the
			// target 35 becomes 29. With the list closed it zaps back, wrapping from index 0 to
			// the last channel.
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				if(mSortListLayout.getVisibility() != View.VISIBLE) {
					if(mChannelListLayout.getVisibility() == View.VISIBLE) {
						if(mListView.getCount() > 0) {
							int newposition = mListView.getSelectedItemPosition() + MAX_NUMOF_LINE;
							if(newposition < mListView.getCount() ) {
								mListView.setSelection(newposition);
							} else
								mListView.setSelection(mListView.getCount() - 1);
						}
						return ret;
					} else if(mCurrentChannelIndex >= 0 && mSortListLayout.getVisibility() != View.VISIBLE) {
			    		int index;
							if(mCurrentChannelIndex - 1 < 0) {
								index = NetworkChannelActivity.mChannelList.size() - 1;
							} else {
								index = mCurrentChannelIndex - 1;
							}
		    			    openChannel(index);
		    			    return ret;
					}
				}
				return ret;
			
			case KeyEvent.KEYCODE_PROG_RED:
				m_Handler.sendEmptyMessage(WHAT_WORKING_SORT_OPENCLOSE);
				return ret;				
			}
		}
		
		ret = super.dispatchKeyEvent(event);
		return ret;
	}
    
//  Channel search
    private final int MAX_NUMOF_LINE = 15;
    /**
     * Digits typed so far, at most four; cleared once the number is acted on.
     */
    private String _insert_num_tmp = "";
    private int searched_num = 0;
	/**
	 * A fifth digit is not appended: it clears the buffer and is itself dropped. Restarting at
	 * message 0 also cancels any pending open (message 1), so each digit pushes the open back.
	 */
	private void update_listview_by_num(String _insert_num) {
		if(_insert_num_tmp.length() < 4)
			_insert_num_tmp = _insert_num_tmp.concat(_insert_num);
		else
			_insert_num_tmp = "";
			
		mFindHandler.removeMessages(1);
		mFindHandler.removeMessages(0);
		mFindHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Number entry: message 0 parses the buffer and selects the row, and message 1 opens the
	 * channel and clears the buffer.
	 */
	private Handler mFindHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
	        case 0:        	
	        {
	        	searched_num = 0;
	        	
	        	int total_size = NetworkChannelActivity.mChannelList.size();
	        	
	        	try {
	        		// An empty or unparsable buffer throws and leaves searched_num at 0. Numbers
	        		// above the channel count are also reset to 0: with 3 channels, "12" gives 0.
	        		searched_num = Integer.valueOf(_insert_num_tmp);
	        		if ( searched_num < 0 || searched_num > total_size ) {
	        			searched_num = 0;
	        		}
	        		
	        	} catch (Exception e) {       		
	        	}
		      
	        	// Numbers are 1-based: "7" selects and bannerizes index 6, then opens it after
	        	// 2000 ms unless another digit arrives.
	        	if ( searched_num > 0) {
	        		ChannelInfo chinfo = NetworkChannelActivity.mChannelList.get(searched_num - 1);
			    	showBanner(searched_num - 1, chinfo, false);
			    	mListView.setSelection(searched_num - 1);
			    	removeMessages(1);

		        	if(_insert_num_tmp.length() == 4) {
		        		// four digits entered, open at once
		        		mFindHandler.sendEmptyMessage(1);
		        	} else {
		        		mFindHandler.sendEmptyMessageDelayed(1, 2000);
		        	}
	        	} else {
		        	 // For an invalid number, message 1 runs at once; openChannel(-1) is ignored
		        	 // and the buffer is cleared.
		        	 mFindHandler.removeMessages(1);
		        	 mFindHandler.sendEmptyMessage(1);
	        	}	        	
	    		break;
	        }
	        
	        case 1:
	        {   	
				// With the list open, digits only move the selection; a channel opens only while
				// the list is hidden.
				if(mChannelListLayout.getVisibility() != View.VISIBLE) {
					openChannel(searched_num - 1);
	        	}
				searched_num = 0;
				_insert_num_tmp = "";
	    		break;
	        	}
			}
		}
	};
	
    /**
     * Leaving the activity ends playback and finishes it, unless a dialog is flagged as showing or
     * an exit is already under way. The mouse cursor hidden in onResume is shown again.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	mCursorUtils.setCursorEnable(true);
    	
		m_Handler.removeMessages(WHAT_CANCEL_SEEKDIALOG);

    	Log.d(TAG, "onPause : mIsShowDialog = " + mIsShowDialog + ", mIsExit = " + mIsExit);
    	if(mIsShowDialog == false && mIsExit == false)
    		onExit(RESULT_OK);
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Hides the cursor while the player is in front.
    	mCursorUtils.setCursorEnable(false);
    }

	/**
	 * Releases any player that is still held and hides the loading indicator. It then unregisters
	 * the receiver registered in onCreate before calling super.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory()");
		// Stop or destroy media player
		if ( m_MediaPlayer != null ) {
		   m_MediaPlayer.release();
		   m_MediaPlayer = null;
		}

		if(mLoadingProp.equals("1")) {
			mBufferingLayout.setVisibility(View.GONE);
		} else {
			if(mDialog != null)
				mDialog.dismiss();
		}

		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Builds an exit confirmation dialog. "Yes" and BACK both finish with the current index in the
	 * result, and "No" only dismisses.
	 */
	private Dialog getDialogConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.exit)
			   .setMessage(R.string.onlyexit)
			   .setCancelable(false)
			   .setPositiveButton(R.string.yes,
					   				new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = getIntent();
											intent.putExtra("channel_index", mCurrentChannelIndex);
											setResult(RESULT_OK, intent);
											finish();
											dialog.dismiss();
										}
							   }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
									});

		Dialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;

				if(event.getAction() == KeyEvent.ACTION_UP) {
					 if (keyCode == KeyEvent.KEYCODE_BACK) {
						Intent intent = getIntent();
						intent.putExtra("channel_index", mCurrentChannelIndex);
						setResult(RESULT_OK, intent);
						finish();
						dialog.dismiss();
						ret = true;
					 }
				}

		return ret;
			}
		});

		return dialog;
	}
	
	/**
	 * Main UI handler; it sequences the player lifecycle, the loading indicator and the list and
	 * sort overlays.
	 */
	final Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case WHAT_CANCEL_SEEKDIALOG:
				{
					// Needs both mAlertDialog and m_MediaPlayer to be non-null; it resumes
					// playback and clears the dialog flag that blocks exit in onPause.
					mAlertDialog.dismiss();
					m_MediaPlayer.start();
					mIsShowDialog = false;
					
					mNoSignalLayout.setVisibility(View.GONE);
				}
				break;
				
			case WHAT_WORKING_DIALOG_SHOW:
				// The same mLoadingProp switch as in onDestroy picks the inline layout or the
				// popup dialog.
				if(mLoadingProp.equals("1")) {
					mBufferingLayout.setVisibility(View.VISIBLE);
				} else {
					if(mDialog != null)
						mDialog.show();
				}
				break;
				
			case WHAT_WORKING_DIALOG_HIDE:
				if(mLoadingProp.equals("1")) {
					mBufferingLayout.setVisibility(View.GONE);
				} else {
					if(mDialog != null)
						mDialog.dismiss();
				}
				break;
				
			case WHAT_VIDEO_PLAYER_INIT:
				// Builds the player now and schedules its preparation 500 ms later.
				setVideoPlayer();
				setVideoPlayerUrl();
				break;
				
			case WHAT_VIDEO_PREPARE:
				mNoSignalLayout.setVisibility(View.GONE);
				// Reset, setDataSource and prepareAsync run on a separate thread, on the player of
				// this moment: stopMedia may release it meanwhile on a channel change. Playback
				// starts later in onPrepared. Any exception here ends in WHAT_VIDEO_ERROR_STOP, unless
				// the player is no longer the current one.
				final MediaPlayer player = m_MediaPlayer;
				mMediaPlayerThread = new Thread() {
					@Override
					public void run() {
						super.run();
						
						// The captured player may already be null when a channel change released
						// it before this message ran.
						if(player != null) {
							try {
								if(player.isPlaying())
									player.stop();
							
								player.reset();
							
								// mChannelUrl is read on the worker thread when it runs, so it
								// holds whatever channel was set last.
								player.setDataSource(m_SurfaceViewScreen.getContext(),
										   Uri.parse(mChannelUrl));
								
								player.prepareAsync(); 
							} catch (Exception e) {
								e.printStackTrace();
								// missing or broken channel url
								if(player == m_MediaPlayer)
									m_Handler.sendEmptyMessage(WHAT_VIDEO_ERROR_STOP);
							}
						}
					}
				}; 
				
        		mMediaPlayerThread.start();
				break;

			case WHAT_VIDEO_ERROR_STOP:
				Toast.makeText(mContext, R.string.toast_video_error, Toast.LENGTH_SHORT).show();
				if(mLoadingProp.equals("1")) {
					mBufferingLayout.setVisibility(View.GONE);
				} else {
					if(mDialog != null)
						mDialog.dismiss();
				}

				// Releases the player and interrupts the worker before an optional rebuild.
				stopMedia();

				// With the property iptv.play.continues set to "1", a new player is built and
				// prepared again after 500 ms, as stopMedia released the old one. Otherwise the
				// no-signal background stays up.
				if("1".equals(SystemProperties.get("iptv.play.continues","0")))
					m_Handler.sendEmptyMessage(WHAT_VIDEO_PLAYER_INIT);
				else
					//does not support play continues, just show no signal background
					mNoSignalLayout.setVisibility(View.VISIBLE);

				break;
				
			case WHAT_VIDEO_STOP:
				// Sent when BACK is pressed on the loading dialog; stops playback and shows the
				// no-signal background.
				stopMedia();
				mNoSignalLayout.setVisibility(View.VISIBLE);
				break;
				
			case WHAT_NOTIFY_SORT:
				// The shared list is replaced by a copy of the manager's list and then sorted, so
				// sorting never reorders the manager's own list.
				NetworkChannelActivity.mChannelList = (ArrayList<ChannelInfo>) NetworkChannelActivity.mChannelManager.getChannelList().clone();
				NetworkChannelActivity.mChannelManager.listsort(NetworkChannelActivity.mChannelList, 
						NetworkChannelActivity.mSortScheme,
						NetworkChannelActivity.mSortSchemeFavorite);
				
				mListViewAdapter.notifyDataSetChanged();
				updateChlistTitle();
				// falls through to show the channel list
				
			case WHAT_WORKING_OPEN_CHLIST:
				// Opening selects the playing channel's row, or row 0 when the index is past the
				// end of the current list.
				if(mChannelListLayout.getVisibility() != View.VISIBLE) {
					mChannelListLayout.setVisibility(View.VISIBLE);
					mChannelListLayout2.setVisibility(View.VISIBLE);
					mChannelListLayout.requestFocus();
					if(mCurrentChannelIndex >= 0 && mListView.getCount() > 0) {
						if(mCurrentChannelIndex < mListView.getCount())
							mListView.setSelection(mCurrentChannelIndex);
						else
							mListView.setSelection(0);
					}
					updateChlistTitle();
				}
				break;

			// Closes the sort panel first and the list second, so each BACK press removes one
			// layer.
			case WHAT_WORKING_CLOSE_CHLIST:
				if(mSortListLayout.getVisibility() == View.VISIBLE) {
					mSortListLayout.startAnimation(mSortSlideHide);
	    			mSortListLayout.setVisibility(View.GONE);
					mChannelListLayout2.setVisibility(View.VISIBLE);
					break;
				} else if(mChannelListLayout.getVisibility() == View.VISIBLE) {
					mChannelListLayout.setVisibility(View.GONE);
					mChannelListLayout2.setVisibility(View.GONE);
				}
				break;
			case WHAT_RESET_EXIT_TIMER:
				mRequestExit = false;
				break;
				
			// The sort panel takes the place of mChannelListLayout2 and takes the focus; back
			// again restores the second layout.
			case WHAT_WORKING_SORT_OPENCLOSE:
				if(mSortListLayout.getVisibility() == View.VISIBLE) {
					mSortListLayout.startAnimation(mSortSlideHide);
	    			mSortListLayout.setVisibility(View.GONE);
					mChannelListLayout2.setVisibility(View.VISIBLE);
					mChannelListLayout2.requestFocus();
				} else if(mChannelListLayout.getVisibility() == View.VISIBLE) {
					mChannelListLayout2.setVisibility(View.GONE);
					mSortListLayout.startAnimation(mSortSlideShow);
	    			mSortListLayout.setVisibility(View.VISIBLE);
					mSortListLayout.requestFocus();
				}
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Armed by the first BACK press and disarmed by WHAT_RESET_EXIT_TIMER 2000 ms later.
	 */
	private boolean  mRequestExit = false;

	/**
	 * Inserts a row holding data0 and data1 into TABLE_NAME and returns the new row id as text;
	 * SQLiteDatabase.insert returns -1 when the insert fails.
	 */
	public String addData(String data0, int data1) {
		nLog.e("","devuser addData " + data0);
		ContentValues cv = new ContentValues();
		cv.put("data0", data0);
		cv.put("data1", data1);
		Long id = mDBHelper.myDataBase.insert(TABLE_NAME, null, cv);
		return id.toString();
	}

	/**
	 * Deletes every row whose data0 equals the given value; the completion listener calls it with
	 * the channel URL.
	 */
	public void deleteData(String data0) {
		mDBHelper.myDataBase.delete(TABLE_NAME, "data0=?", new String[]{data0});
	}

	/**
	 * Nulls m_MediaPlayer after release, so later code and the worker's identity check see that
	 * the old player is gone. Safe to call when there is no player.
	 */
	public void stopMedia() {
		if (m_MediaPlayer != null) {
			if (m_MediaPlayer.isPlaying()) {
            	Log.d(TAG, "============================== stopMedia() media stop ====================");
				m_MediaPlayer.stop();
			}
			
			Log.d(TAG, "============================== stopMedia() media release ====================");
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		
		if(mMediaPlayerThread != null) {
			mMediaPlayerThread.interrupt();
			mMediaPlayerThread = null;
		}
	}

	/**
	 * mIsExit is set first, because finish() leads to onPause, which would otherwise call onExit
	 * again. Releases the player, closes the database and returns the current index to the caller.
	 */
	public void onExit(int exittype) {
		mIsExit = true;
		if(m_MediaPlayer != null) {
			if (m_MediaPlayer.isPlaying()) {
            	Log.d(TAG, "============================== onExit() media stop ====================");
				m_MediaPlayer.stop();
			}

			Log.d(TAG, "============================== onExit() media release ====================");
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}

		if(mDBHelper != null) {
			mDBHelper.close();
		}

		Intent intent = getIntent();
		intent.putExtra("channel_index", mCurrentChannelIndex);
		setResult(exittype, intent);
		finish();
	}
	
	/**
	 * Handles debounced channel opens and closes posted by openChannel.
	 */
	final Handler mTimerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case WHAT_OPEN_CHANNEL:
				Log.d(TAG, "WHAT_OPEN_CHANNEL -------");
				// Does nothing when the requested channel's URL is the one already playing, so
				// reopening the current channel keeps playback running.
				if(m_MediaPlayer != null && m_MediaPlayer.isPlaying() 
						&& mChannelUrl != null 
						&& NetworkChannelActivity.mChannelList != null
						&& NetworkChannelActivity.mChannelList.size() > msg.arg1
						&& NetworkChannelActivity.mChannelList.get(msg.arg1) != null
						&& mChannelUrl.equals(NetworkChannelActivity.mChannelList.get(msg.arg1).getUrl())) {
					break;
				}

				try {
					m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
					mBannerHandler.removeMessages(WHAT_SHOW_BANNER);
					mBannerHandler.removeMessages(WHAT_HIDE_BANNER);
					stopMedia();
					
					// Out-of-range indices only stop playback, then clear the no-signal background
					// below.
					if(NetworkChannelActivity.mChannelList.size() > 0 && msg.arg1 < NetworkChannelActivity.mChannelList.size()) {
						ChannelInfo chinfo = NetworkChannelActivity.mChannelList.get(msg.arg1);
						if(chinfo != null) {
							// VOD entries are handed to the external player and this activity
							// exits. Other entries show the banner and start the local player.
							if(chinfo.isType("VOD")) {
								mChannelUrl = chinfo.getUrl();
								mCurrentChannelIndex = msg.arg1;
								
								callMediaPlayer(mChannelUrl);
							} else {
								showBanner(msg.arg1, chinfo, true);
								mChannelUrl = chinfo.getUrl();
								// mChannelUrl is set before WHAT_VIDEO_PLAYER_INIT is handled, and
								// the prepare worker reads it later.
								m_Handler.sendEmptyMessage(WHAT_VIDEO_PLAYER_INIT);
								mCurrentChannelIndex = msg.arg1;
								mListView.setSelection(mCurrentChannelIndex);
								Log.d(TAG, "WHAT_OPEN_CHANNEL : DONE, index = " + mCurrentChannelIndex);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Redraws the list so the yellow highlight, which follows mChannelUrl, moves to
				// the new channel.
				if(mChannelListLayout.getVisibility() == View.VISIBLE) {
					mListViewAdapter.notifyDataSetChanged();
				}
				
				mNoSignalLayout.setVisibility(View.GONE);
				
				break;
				
			case WHAT_CLOSE_CHANNEL:
				Log.d(TAG, "WHAT_CLOSE_CHANNEL ---------");
				try {
					m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
					stopMedia();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mNoSignalLayout.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	/**
	 * The banner shows the channel number and name and hides itself 3000 ms after each show.
	 */
	final Handler mBannerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case WHAT_SHOW_BANNER:
				mChannelBanner.setVisibility(View.VISIBLE);
				mBannerHandler.sendEmptyMessageDelayed(WHAT_HIDE_BANNER, 3000);
				break;
				
			case WHAT_HIDE_BANNER:
				mChannelBanner.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	/**
	 * Negative indices are ignored. Each call removes the pending open and posts a new one 500 ms
	 * later, so three quick CHANNEL_UP presses open only the last index.
	 */
	private void openChannel(int index) {
		Log.d(TAG, "openChannel : " + index + ", " + mCurrentChannelIndex);
		if(index >= 0) {
			mTimerHandler.removeMessages(WHAT_OPEN_CHANNEL);
			Message msg = Message.obtain(mTimerHandler, WHAT_OPEN_CHANNEL, index, 0);
			mTimerHandler.sendMessageDelayed(msg, 500);
		}
	}
	
	// VOD channels are handed over to the external player
	private void callMediaPlayer(String url) {
		// Passes the URL as "path" and an "aspectratio" of 0, then exits this activity with
		// RESULT_OK.
		Intent intent = new Intent();

		intent.putExtra("path", url);
		intent.putExtra("aspectratio", 0);

		intent.setComponent(new ComponentName("net.pelbetro.ntobeplayer", "net.pelbetro.ntobeplayer.video.VideoReader"));
		startActivity(intent);
		onExit(RESULT_OK);
	}

	// Banner
	private LinearLayout mChannelBanner;
	private TextView mChannelTitle;
	private TextView mChannelNumber;
	private TextView mChannelName;

	// Buffering 
	private LinearLayout mBufferingLayout;
	
	// Channel list
	private ListView mListView;
	private ListViewAdapter mListViewAdapter;
	
	// sort
	private SortViewAdapter mSortViewAdapter;
    private ListView mSortView;
	private LinearLayout mSortListLayout;
	private Animation mSortSlideShow;
	private Animation mSortSlideHide;
    
    /**
     * Looks up the views before any handler can touch them and registers the receiver that
     * onDestroy unregisters. Playback does not begin here but when the surface is created.
     */
    @Override
	public void onCreate(Bundle icicle) {
		Intent intent;

		super.onCreate(icicle);

		mCursorUtils = new Utils(getApplicationContext());
		mCursorUtils.setCursorEnable(false);
		
		setContentView(R.layout.video_fullscreen);

		intent = getIntent();
		mContext = this;

		mDialog = getDialogWorking();
		mChannelListLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		mChannelListLayout.setVisibility(View.GONE);
		mChannelListLayout2  = (LinearLayout)findViewById(R.id.linearLayout2);
		mChannelListLayout2.setVisibility(View.GONE);
		
		mNoSignalLayout = (LinearLayout)findViewById(R.id.NoSignalLayout);
		mNoSignalLayout.setVisibility(View.GONE);

		mBufferingLayout = (LinearLayout) findViewById(R.id.BufferingLayout);
		mBufferingLayout.setVisibility(View.GONE);

		mChannelBanner = (LinearLayout) findViewById(R.id.channel_banner);
		mChannelBanner.setVisibility(View.GONE);
		mChannelTitle = (TextView) findViewById(R.id.chlist_title);
		mChannelNumber = (TextView) findViewById(R.id.banner_ch_num);
		mChannelName = (TextView) findViewById(R.id.banner_ch_name);

		mSortSlideShow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right);
		mSortSlideHide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);

		mSortListLayout = (LinearLayout)findViewById(R.id.sort_layout);

		mSortListLayout.setVisibility(View.GONE);
		
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setSelector(R.drawable.focus_yellow_popup);

		mListViewAdapter = new ListViewAdapter(mContext);				
		mListView.setAdapter(mListViewAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Clicks open a row only when its index lies within the shared channel list.
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if(NetworkChannelActivity.mChannelList != null && index < NetworkChannelActivity.mChannelList.size())
					openChannel(index);
			}
		});

        mSortView = (ListView) findViewById(R.id.list_sort);
		mSortView.setSelector(R.drawable.focus_yellow_sort);
        mSortViewAdapter = new SortViewAdapter(mContext);
        mSortView.setAdapter(mSortViewAdapter);
        
        mSortView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Rows 0 to 2 pick fixed sort schemes. Later rows are favorite groups, and their
				// id from SortViewAdapter.getItemId is the group number.
				switch(index) {
				case 0:
					NetworkChannelActivity.mSortScheme = ChannelManager.SORT_SCHEME_DEFAULT;
					NetworkChannelActivity.mSortSchemeFavorite = 0;
					break;
				case 1:
					NetworkChannelActivity.mSortScheme = ChannelManager.SORT_SCHEME_ATOZ;
					NetworkChannelActivity.mSortSchemeFavorite = 0;
					break;
					
				case 2:
					NetworkChannelActivity.mSortScheme = ChannelManager.SORT_SCHEME_ZTOA;
					NetworkChannelActivity.mSortSchemeFavorite = 0;
					break;
					
				default:
					NetworkChannelActivity.mSortScheme = ChannelManager.SORT_SCHEME_FAV;
					NetworkChannelActivity.mSortSchemeFavorite = (int) id;
					break;
				}
				// Re-sorts, redraws and reopens the list through the WHAT_NOTIFY_SORT
				// fall-through.
				m_Handler.sendEmptyMessage(WHAT_NOTIFY_SORT);
			}
		});

		// Register a Broadcast Receiver for connectivity changes and channel list updates.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    filter.addAction(BROADCAST_MSG_UPDATE_CHINFO);

	    registerReceiver(mBroadcastReceiver, filter);

		mDBHelper = new IDBOpenHelper(this);
		mDBHelper.openDataBase();
		
		TABLE_NAME = "user_hls_db";
		
		// Defaults to the first channel when the caller passes no index.
		mRequestChannelIndex = intent.getIntExtra("channel_index", 0);
		
		m_SurfaceViewScreen = (SurfaceView) findViewById(R.id.screenView);
        m_SurfaceHolder = m_SurfaceViewScreen.getHolder();
        // Open the requested channel once the surface exists
        m_SurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
			
			public void surfaceCreated(SurfaceHolder holder) {
				// Runs again whenever the surface is recreated; WHAT_OPEN_CHANNEL skips the work
				// when that channel is already playing.
				openChannel(mRequestChannelIndex);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
		});
        m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Shows the 1-based number (index 4 shows "5") and the name. With gone set, the banner is
	 * hidden first, then shown again with a fresh 3 s timer.
	 */
	private void showBanner(int index, ChannelInfo chinfo, boolean gone) {
		if(chinfo != null) {
			mBannerHandler.removeMessages(WHAT_SHOW_BANNER);
			mBannerHandler.removeMessages(WHAT_HIDE_BANNER);

			if(gone == true) {
				mChannelBanner.setVisibility(View.GONE);
			}

			mChannelNumber.setText(String.valueOf(index+1));
			mChannelName.setText(chinfo.getChannelName());

			mBannerHandler.sendEmptyMessage(WHAT_SHOW_BANNER);
		}
	}
	
	/**
	 * The favorite title uses the 1-based group id into mFavoriteNameList. Ids outside
	 * 1..NUM_FAVORITE_GROUP leave the title unchanged.
	 */
	private void updateChlistTitle() {
		switch(NetworkChannelActivity.mSortScheme) {
		case ChannelManager.SORT_SCHEME_DEFAULT:
			mChannelTitle.setText(R.string.ch_list);
			break;

		case ChannelManager.SORT_SCHEME_ATOZ:
			mChannelTitle.setText(R.string.ch_list_az);
			break;

		case ChannelManager.SORT_SCHEME_ZTOA:
			mChannelTitle.setText(R.string.ch_list_za);
			break;

		case ChannelManager.SORT_SCHEME_FAV:
			if(NetworkChannelActivity.mSortSchemeFavorite > 0 && NetworkChannelActivity.mSortSchemeFavorite <= ChannelManager.NUM_FAVORITE_GROUP) {
				mChannelTitle.setText(getString(R.string.ch_list) + " : " + NetworkChannelActivity.mFavoriteNameList.get(NetworkChannelActivity.mSortSchemeFavorite - 1).getFavoriteName());
			}
			break;
		}
	}
	
	/**
	 * Every key returns true, so while the loading dialog is up the activity's key handling does
	 * not run. BACK stops playback and opens the list, and channel up/down zap with the same
	 * wrap-around as dispatchKeyEvent.
	 */
	private Dialog getDialogWorking() {
		Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		dialog.setContentView(R.layout.dialog_working);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					keyCode = OldKeyLegacy.convertNewKeyCode (event);
				}
				Log.d("getDialogWorking", "onKey keyCode : " + keyCode + ")");
				
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
						m_Handler.sendEmptyMessage(WHAT_VIDEO_STOP);
						m_Handler.sendEmptyMessage(WHAT_WORKING_OPEN_CHLIST);
					} else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {   			
		    			m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
		    			if(mCurrentChannelIndex>=0) {
		    				int index;
							if(mCurrentChannelIndex + 1 >= NetworkChannelActivity.mChannelList.size()) {
								index = 0;
				    		} else {
				    			index = mCurrentChannelIndex + 1;
				    		}
			    			openChannel(index);
		    			}
					} else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
		    			m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
		    			if(mCurrentChannelIndex>=0) {
		    				int index;
								if(mCurrentChannelIndex - 1 < 0) {
									index = NetworkChannelActivity.mChannelList.size() - 1;
								} else {
									index = mCurrentChannelIndex - 1;
								}
			    			 openChannel(index);
		    			}
					}
	    		}
				
				return true;
			}
		});

		return dialog;
	}

        
	private String mChannelUrl;
	/**
	 * Touch events are never consumed.
	 */
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		return false;
	}

	private void setVideoPlayerUrl() {
		// The 500 ms delay lets the player built in setVideoPlayer be in place before
		// WHAT_VIDEO_PREPARE reads m_MediaPlayer.
		m_Handler.sendEmptyMessageDelayed(WHAT_VIDEO_PREPARE, 500);
	}
	
	/**
	 * Shows the loading indicator, drops any earlier worker and builds a fresh player. The player
	 * is bound to this activity's prepared and error callbacks and to the surface holder.
	 */
	private void setVideoPlayer() {
		m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_SHOW);
		Log.d(TAG, "setVideoPlayer() ------------");
		
		if(mMediaPlayerThread != null) {
			mMediaPlayerThread.interrupt();
			mMediaPlayerThread = null;
		}

		m_MediaPlayer = new MediaPlayer();
		m_MediaPlayer.setOnPreparedListener(this);
		m_bPrepared = false;
		m_MediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// On completion, the stored row for the current URL is deleted; any failure is
					// ignored.
					deleteData(mChannelUrl);
				} catch (Exception e) {
					
				}
			}
		});
		m_MediaPlayer.setOnErrorListener(this);
		m_MediaPlayer.setDisplay(m_SurfaceHolder);
		m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	}
	
	/**
	 * These three methods only flip m_bBuffering and log; they do not touch the player.
	 */
	public void pauseVideo() {
		if ( (!m_bBuffering) ) {
			m_bBuffering = true;
			nLog.e (TAG, "VideoReader.pauseVideo : Waiting 1");
		}
	}
	
	public void resumeVideo() {
		if ( m_bBuffering ) {
			nLog.e (TAG, "VideoReader.resumeVideo : Playing 1");
			m_bBuffering = false;
		}
	}

	public void errorVideo()
	{
		m_bBuffering = false;
	}
	
	/**
	 * Hides the loading indicator and starts playback. When iptv.autoplay is "0", which is also
	 * the default, setScreenSize is applied.
	 */
	public void onPrepared(MediaPlayer mp) {
		m_bPrepared = true;
		m_Handler.sendEmptyMessage(WHAT_WORKING_DIALOG_HIDE);
        m_MediaPlayer.start();
		if("0".equals(SystemProperties.get("iptv.autoplay", "0"))) {
			setScreenSize(11);
		}
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra) {
		/* Error Message
		 * UNKNOWN(1),
         * SERVER_DIED(100),
         * NOT_VALID_FOR_PROGRESSIVE_PLAYBACK(200);
         * */
		Log.d(TAG, "============== onError (" + what + ", " + extra + ")  ==============");
    	// MEDIA_ERROR_UNKNOWN takes the error-stop path, with a toast and an optional rebuild. Any
    	// other error releases the player and rebuilds it at once. Returning false lets
    	// MediaPlayer go on to call the completion listener.
    	if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
    		Log.d(TAG, "============== Exit ==============");
    		m_Handler.sendEmptyMessage(WHAT_VIDEO_ERROR_STOP);
    	} else {
            stopMedia();
    	    m_Handler.sendEmptyMessage(WHAT_VIDEO_PLAYER_INIT);
    	}
		return false;
	}
	
	/**
	 * Shows the message in a centered toast with a custom padded background instead of the default
	 * toast view.
	 */
	public void showToastMessage(String szMsg) {
        Toast toast = Toast.makeText(mContext, szMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setBackgroundResource(R.drawable.video_widget_bg_toast);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tvText = new TextView(mContext);
        tvText.setTextSize(22);
        tvText.setText(szMsg);
        layout.addView(tvText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setPadding(40, 40, 40, 40);
        
        toast.setView(layout);
        toast.show();
	}
	
	/**
	 * Sends a request to the player through invoke; the parcel layout depends on the board
	 * platform. Boards other than G4 and G5, or a null player, get nothing.
	 */
	public void setScreenSize(int ratio) {
		if ( m_MediaPlayer != null ) {
			int board = Utils.getBoardPlatform();
			if (board == Utils.BOARD_PLATFORM_G4){
				Parcel requestParcel = Parcel.obtain();
				Parcel replyParcel = Parcel.obtain();
				requestParcel.writeInterfaceToken("android.media.IMediaPlayer");
				requestParcel.writeInt(26);
				requestParcel.writeInt(ratio);
				m_MediaPlayer.invoke(requestParcel,replyParcel);
				requestParcel.recycle();
				replyParcel.recycle();
			} else if (board == Utils.BOARD_PLATFORM_G5) {
				Parcel requestParcel = m_MediaPlayer.newRequest();
				Parcel replyParcel = Parcel.obtain();
				requestParcel.writeInt(0x304); //constant value means setAspectRatio
				requestParcel.writeInt(ratio);
				m_MediaPlayer.invoke(requestParcel,replyParcel);
				requestParcel.recycle();
				replyParcel.recycle();
			}
		}
	}
	
	
	
    /**
     * Reads NetworkChannelActivity.mChannelList directly on each call, so notifyDataSetChanged is
     * needed whenever that list or mChannelUrl changes. Items and ids are not used.
     */
    public class ListViewAdapter extends BaseAdapter{
        public ListViewAdapter(Context c) {
        }
        
    	public int getCount() {
    		return NetworkChannelActivity.mChannelList.size();
    	}
    
    	public Object getItem(int position) {
    		return null;
    	}
    
    	public long getItemId(int position) {
    		return 0;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		View MyView = convertView;
    		if(MyView == null) {
	    		LayoutInflater inflater = getLayoutInflater();
	            MyView = inflater.inflate(R.layout.channel_explorer_grid_common_item, null);
    		}
    		
    		TextView tvNumber = (TextView)MyView.findViewById(R.id.textViewCommonNumber);
    		TextView tvTitle = (TextView)MyView.findViewById(R.id.textViewCommonTitle);
    		TextView tvPath = (TextView)MyView.findViewById(R.id.textViewCommonPath);
    		if(NetworkChannelActivity.mChannelList.size() > 0 && position < NetworkChannelActivity.mChannelList.size()) {
    			ChannelInfo chinfo = NetworkChannelActivity.mChannelList.get(position);
    			tvNumber.setText(String.valueOf(position+1));
    			
    			tvTitle.setText(chinfo.getChannelName());
    			tvPath.setText(chinfo.getUrl());
    			// The highlighted row is matched by URL, not by index, so it stays correct after
    			// the list is re-sorted.
    			if(mChannelUrl != null && mChannelUrl.equals(chinfo.getUrl())) {
    				tvNumber.setTextColor(getResources().getColor(R.color.yellow));
        			tvTitle.setTextColor(getResources().getColor(R.color.yellow));
    			} else {
    				tvNumber.setTextColor(getResources().getColor(R.color.text_color));
        			tvTitle.setTextColor(getResources().getColor(R.color.text_color));
    			}
    		}
    		return MyView;
    	}
    }

    /**
     * Lists the sort choices from NetworkChannelActivity.mSortList. The first three rows are
     * fixed, and the remaining rows are favorite groups.
     */
    public class SortViewAdapter extends BaseAdapter{
        public SortViewAdapter(Context c) {
        }
           	
    	public int getCount() {
    		return NetworkChannelActivity.mSortList.size();
    	}
    
    	public Object getItem(int position) {
    		return null;
    	}
    
    	public long getItemId(int position) {
    		// Returns the mSortList entry, which the click handler uses as the favorite group id;
    		// any lookup failure returns 0.
    		int favid = 0;

    		try {
    		 favid = NetworkChannelActivity.mSortList.get(position);
    		} catch (Exception e) {

    		}
    		
    		return favid;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		View MyView = convertView;
    		if(MyView == null) {
    			LayoutInflater inflater = getLayoutInflater();
    			MyView = inflater.inflate(R.layout.sort_item, null);
    		}
    		
    		TextView tvSort = (TextView) MyView.findViewById(R.id.textViewName);
			switch(position) {
			case 0:
				tvSort.setText(getString(R.string.default_string));
				break;
				
			case 1:
				tvSort.setText(getString(R.string.atoz));
				break;
				
			case 2:
				tvSort.setText(getString(R.string.ztoa));
				break;
				
			default:
				try {
					// The favorite id is 1-based into mFavoriteNameList; a failed lookup leaves
					// the recycled view's old text.
					int favid = NetworkChannelActivity.mSortList.get(position);
					tvSort.setText(NetworkChannelActivity.mFavoriteNameList.get(favid - 1).getFavoriteName());
				} catch (Exception e) {
					
				}
				break;
			}

    		return MyView;
    	}
    }
}
