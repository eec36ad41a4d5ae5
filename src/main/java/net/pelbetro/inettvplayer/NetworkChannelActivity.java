/*
 * Shows the stored IPTV channel list in a grid and lets a remote control navigate it, sort it,
 * edit it, import playlists into it and export it. onCreate first runs a device check, then builds
 * the views and registers one receiver for connectivity changes and channel-update broadcasts. It
 * then opens the list through ChannelManager and may start the sharing service. Imports come from
 * a USB file picked in FileDialog or from a URL that DownloadFileTask saves to disk. mainHandler
 * orders these steps on the UI thread, while readM3U runs on a worker thread and writes each link
 * to the channel content provider. When an import ends, its broadcast makes mHandler reload and
 * resort the list and copy the database file to a backup path.
 */
package net.pelbetro.inettvplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.innoapi.InnoApi;
import android.innoapi.InnoControlApi;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetra.FileDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import net.pelbetro.inettvplayer.utils.ChannelInfo;
import net.pelbetro.inettvplayer.utils.ChannelManager;
import net.pelbetro.inettvplayer.utils.CharsetDetector;
import net.pelbetro.inettvplayer.utils.DataBase;
import net.pelbetro.inettvplayer.utils.FavoriteInfo;
import net.pelbetro.inettvplayer.utils.OldKeyLegacy;
import net.pelbetro.inettvplayer.utils.SavePreference;
import net.pelbetro.inettvplayer.utils.Utils;

/**
 * Single screen that owns the channel grid; the public static list and sort fields below are
 * filled here and read by the grid adapter on every redraw.
 */
public class NetworkChannelActivity extends Activity {

    private static final String TAG = "NetworkChannelActivity";

    private static final boolean DEBUG_ON = true;
    private static final boolean HIDE_PORT_ADDRESS = false;
    /**
     * Port number appears only in the sharing address text that onNetworkToggle builds; changing
     * it does not change how the service is started.
     */
    private String mPortNumber = "18001";

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on these together with
     * MENU_DIALOG.
     */
    private static final int WEBPAGE_ACTIVITY = 2;
    private static final int VIDEOVIEW_ACTIVITY = 1;
    private static final int EDITOR_ACTIVITY = 4;
    private static final int FILEDIALOG_ACTIVITY = 0;
    private static final int FILEDIALOG_ACTIVITY_SAVE = 100;

    /**
     * Item positions in the menu built by showSubMenu; ListDialog returns one of them as
     * "selectedIndex", so their order must match the order the items are added.
     */
    private static final int MENU_USB_UPDATE = 0;
    private static final int MENU_NET_UPDATE = 1;
    private static final int MENU_SAVE_TO_USB = 2;
    private static final int MENU_SORT = 3;
    private static final int MENU_EDIT = 4;
    private static final int MENU_DIALOG = 3;

    /**
     * These are message codes for mainHandler, not activity request codes, even though their
     * values overlap some of those.
     */
    private static final int REQUEST_LOAD = 1;
    private static final int REQUEST_SAVE_TO_USB = 2;

    /**
     * Message codes handled by mainHandler; all of them run on the UI thread, so posting
     * SHOW_PROGRESS before REQUEST_LOAD guarantees the dialog exists before loading starts.
     */
    private static final int SHOW_PROGRESS = 100;
    private static final int COUNT_PROGRESS = 150;
    private static final int HIDE_PROGRESS = 200;
    private static final int DOWNLOAD_M3U = 300;
    private static final int OPEN_VIDEO_FULLSCREEN = 400;
    private static final int ADD_DEFAULT_ADDR = 500;

    /**
     * Used both as the action of the broadcast sent after an import or default insert and as an
     * action in the receiver's filter, which turns the broadcast into a reload through mHandler.
     */
    private static final String BROADCAST_MSG_UPDATE_CHINFO = "net.pelbetro.inettvplayer.UpdateChannelList";

    /**
     * Message codes for mHandler: the first reloads the list and backs up the database, the second
     * only reloads and resorts.
     */
    public static final int WHAT_NOTIFY_CHINFO_UPDATED = 100;
    public static final int WHAT_NOTIFY_SORT = 200;
    public static final int DEFAULT_SORT_SCHEME = ChannelManager.SORT_SCHEME_ATOZ; //0=sort, 1=a-z, 2=z-a, 3=favorite

    /**
     * mChannelList is a sorted copy of ChannelManager's list and is what the grid counts and
     * draws; a grid position is always an index into it.
     */
    public static ArrayList<ChannelInfo> mChannelList = new ArrayList<ChannelInfo>();
    public static ArrayList<FavoriteInfo> mFavoriteNameList = new ArrayList<FavoriteInfo>();
    public static ChannelManager mChannelManager;
    /**
     * Restored from and saved to the "inettv.sortmode" preference; being static, the value also
     * outlives one activity instance.
     */
    public static int mSortScheme = DEFAULT_SORT_SCHEME;
    /**
     * 0 means no favorite group is selected; a value n from 1 to NUM_FAVORITE_GROUP selects entry
     * n-1 of mFavoriteNameList.
     */
    public static int mSortSchemeFavorite = 0;
    /**
     * Rebuilt by updateChannelList as three leading zeros followed by the 1-based numbers of the
     * favorite groups that hold channels.
     */
    public  static ArrayList<Integer> mSortList = new ArrayList<Integer>();

    /**
     * Kept equal to mChannelList.size() after each reload; it drives the empty-list view, the
     * title toggle, autoplay and the upper bound of a typed channel number.
     */
    private int mCountItems;
    private int mCountPage;

    private GridView mGridView;
    private GridViewAdapter mGridViewAdapter;

    private LinearLayout mLinearLayout1;
    private LinearLayout mLinearLayout2;
    private Animation mTitleSlide;
    private View mViewNoChannel;
    private TextView mTextViewChlistTitle;
    private TextView mTextViewIpAddress;
    private TextView textViewNumber;

    private boolean mInLoad;
    private File mDownFile;
    /**
     * Reader opened on the UI thread in REQUEST_LOAD and read and closed by the worker thread
     * started there.
     */
    private BufferedReader mBufferInput;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private NetworkReceiver mNetworkStateIntentReceiver;
    /**
     * Static so onDestroy can stop the service it started; it stays null when the service was not
     * started.
     */
    private static Intent mServiceIntent = null;
    private SavePreference mSavePreference = null;
    Utils mCursorUtils;
    /**
     * Runs on the UI thread; messages arrive from openChannelList, the editor result and the
     * update broadcast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == WHAT_NOTIFY_CHINFO_UPDATED) {
                updateChannelList();
                updateChlistTitle();

                // Picks the database pair to back up: the older paths when "ro.inettv.permanent"
                // is not "true" and the buyer property differs from the value isKoraxModel checks,
                // the newer paths otherwise.
                String temp = SystemProperties.get("ro.inettv.permanent", "false");
                if(!temp.equals("true") && !SystemProperties.get("ro.buyer.name", "").equals("hitech"))
                {
                    Utils.copy(DataBase.DATABASE_PATH_NAME, DataBase.DATABASE_BACKUP_PATH_NAME);
                }
                else
                {
                    Utils.copy(DataBase.DATABASE_PATH_NAME_NEW, DataBase.DATABASE_BACKUP_PATH_NAME_NEW);
                }
            }
            else if(msg.what == WHAT_NOTIFY_SORT) {
                // Reload first so the clone and sort below work on the manager's current data,
                // then redraw the grid and the title for the scheme just chosen.
                updateChannelList();
                mChannelList = (ArrayList) mChannelManager.getChannelList().clone();
                mChannelManager.listsort(mChannelList, mSortScheme, mSortSchemeFavorite);
                mCountItems = mChannelList.size();
                if(mCountItems == 0) {
                    mViewNoChannel.setVisibility(View.VISIBLE);
                } else {
                    mViewNoChannel.setVisibility(View.GONE);
                }
                mGridViewAdapter.notifyDataSetChanged();
                updateChlistTitle();
            }
        }
    };

    private boolean mViewChTitle = false;
    private final int TITLE_TOGGLE_TIMER = 3000;
    /**
     * Each message re-shows the header rows after a menu, dialog or player closes; callers cancel
     * it with removeMessages(0) while something covers the screen.
     */
    private Handler mTitleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // With channels both header rows are shown; with none, the rows change only when
            // mViewChTitle is set, and then the second row is hidden.
            if(mCountItems > 0) {
                mLinearLayout2.setVisibility(android.view.View.VISIBLE);
                mLinearLayout1.setVisibility(android.view.View.VISIBLE);
            } else {
                if(mViewChTitle) {
                    mLinearLayout2.setVisibility(android.view.View.INVISIBLE);
                    mLinearLayout1.setVisibility(android.view.View.VISIBLE);
                }
            }
        }
    };

    /**
     * Page step for the channel keys, 28 items; for example selection 40 moves to 12 on channel
     * up.
     */
    private final int MAX_NUMOF_LINE = 7 * 4;

    /**
     * The first network callback is always applied, even when it reports the same state as the
     * false default.
     */
    private boolean mCheckNetworkFirstTime = true;
    private boolean mIsNetworkUp = false;

    /**
     * Every network download lands on this one file, which is then loaded exactly like a file
     * picked from USB.
     */
    private final String DOWNLOAD_M3U_PATH = "/data/tmp/down.m3u" ;

    /**
     * Stays 0, so the adapter's page offset mListPage*mGridSize is 0 and a grid position equals
     * its list index.
     */
    public int mGridSize =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device check reads system properties, requires the manufacturer property to equal
        // one fixed value and the verification call to return one fixed code. On any mismatch or
        // exception onCreate returns before setContentView, so no view, receiver or service is set
        // up, and later callbacks must allow for null fields.
        try {
            String model_buyer = SystemProperties.get("cursor.mode.default");
            if (model_buyer == null) {
                return;
            }
            model_buyer = SystemProperties.get("ro.product.manufacturer");
            if (model_buyer == null) {
                return;
            }
            if (model_buyer != null) {
                if (!model_buyer.equals("Pelbetro")) {
                    return;
                }
            }
            InnoControlApi mInnoControlApi = new InnoControlApi(this);
            if (mInnoControlApi.setVerify() != 10203) {
                return;
            }

            // The pointer cursor is turned off while this screen is in front; onPause turns it
            // back on and onResume off again.
            mCursorUtils = new Utils(getApplicationContext());
            mCursorUtils.setCursorEnable(false);
        } catch (Exception e) {
            return;
        }

        setContentView(R.layout.channel_explorer);
        this.mContext = this;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo("net.pelbetro.inettvplayer", PackageManager.GET_INSTRUMENTATION);
            Log.e("inettvplayer", "VersionName = " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A stored sort mode outside SORT_SCHEME_DEFAULT..SORT_SCHEME_FAV is ignored, and the
        // current static value is kept.
        mSavePreference = SavePreference.getInstance();
        if(mSavePreference!=null)
        {
            int sortmode;
            sortmode =  mSavePreference.getSharedPref(this,"inettv.sortmode");
            if(sortmode>=ChannelManager.SORT_SCHEME_DEFAULT && sortmode<=ChannelManager.SORT_SCHEME_FAV)
            {
                mSortScheme = sortmode;
            }
        }
        // The manager must exist before openChannelList, menus and sorting use it.
        mChannelManager = new ChannelManager(this);
        mTitleSlide = AnimationUtils.loadAnimation(
            getApplicationContext(), R.anim.slide_down);

        mGridView = (GridView)findViewById(R.id.list_gridview);

        mLinearLayout1 = (LinearLayout)findViewById(R.id.linearLayoutPathPage);
        mLinearLayout2 = (LinearLayout)findViewById(R.id.linearLayout2);

        mTextViewChlistTitle = (TextView)findViewById(R.id.textViewChlistTitle);
        mTextViewIpAddress = (TextView)findViewById(R.id.textViewPath);
        mTextViewIpAddress.setSelected(true);
        textViewNumber = (TextView)findViewById(R.id.textViewNumber);
        textViewNumber.setVisibility(View.GONE);

        mViewNoChannel = findViewById(R.id.layoutNoChannel);

        mGridView.setSelector(R.drawable.focus_yellow_main);
        // Page 0 together with mGridSize 0 makes the adapter show mChannelList in plain index
        // order.
        mGridViewAdapter = new GridViewAdapter(mContext, 0);
        mGridView.setAdapter(mGridViewAdapter);

        // When the package tested by isInstalledIpCam is present, the address label is hidden and
        // the sharing service is not started.
        boolean ipcam_exist = isInstalledIpCam(this);

        if (ipcam_exist) {
            mTextViewIpAddress.setVisibility(View.INVISIBLE);
        }

        // The clicked position is an index into the sorted mChannelList and is passed unchanged to
        // the player.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openVideo(position);
            }
         });

        mGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // CONNECTIVITY_ACTION is a sticky broadcast, so the current network state usually arrives
        // right after registration and fills the address label.
        final IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        iFilter.addAction(BROADCAST_MSG_UPDATE_CHINFO);
        mNetworkStateIntentReceiver = new NetworkReceiver();
        registerReceiver(mNetworkStateIntentReceiver, iFilter);

        // Must run before the autoplay check below, which reads the mCountItems value this sets.
        openChannelList();

        if(!ipcam_exist) {
            mServiceIntent = new Intent();
            mServiceIntent.setAction(HttpdService.START_SERVICE_ACTION);
            // A service intent must name its package; the action still picks the service.
            mServiceIntent.setPackage(getPackageName());
            startService(mServiceIntent);
        }

        // Autoplay with property "1": with channels, post an open of index 0; with none, and a
        // default address longer than one character, post its insertion, which then opens index 0.
        // Posting defers both until onCreate has returned.
        if ("1".equals(SystemProperties.get("iptv.autoplay", "0"))) {
            if (mCountItems > 0) {
                Message msg = mainHandler.obtainMessage(OPEN_VIDEO_FULLSCREEN,0,0);
                mainHandler.sendMessage(msg);
            } else {
                if (SystemProperties.get("iptv.default.addr","").length() > 1) {
                    Message msg = mainHandler.obtainMessage(ADD_DEFAULT_ADDR,
                            SystemProperties.get("iptv.default.addr",""));
                    mainHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(DEBUG_ON) Log.d(TAG, "onActivityResult " + requestCode +", " + resultCode);
        // The player returns the index it ended on, so the grid selection follows the last channel
        // watched; the result code is not checked here.
        if(requestCode == VIDEOVIEW_ACTIVITY && data != null) {
            int index = data.getIntExtra("channel_index", 0);
            mGridView.setSelection(index);
            updateChlistTitle();
            mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
        } else if(requestCode == FILEDIALOG_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
            String filePath = data.getStringExtra(FileDialog.RESULT_PATH);
            Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!" + filePath);

            if(filePath == null) {
                mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
                return;
            }

            // Show progress is queued before the load, so readM3U's isShowing test and the count
            // updates find a dialog in place.
            mainHandler.sendEmptyMessage(SHOW_PROGRESS);
            Message msg = mainHandler.obtainMessage();
            msg.what = REQUEST_LOAD;
            msg.obj = filePath;
            mainHandler.sendMessage(msg);
        } else if(requestCode == FILEDIALOG_ACTIVITY_SAVE && resultCode == Activity.RESULT_OK && data != null) {
            // The picked path may be a directory; REQUEST_SAVE_TO_USB then makes a timestamped
            // file inside it.
            String filePath = data.getStringExtra(FileDialog.RESULT_PATH);
            Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!" + filePath);
            if(filePath == null) {
                mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
                return;
            }

            Message msg = mainHandler.obtainMessage();
            msg.what = REQUEST_SAVE_TO_USB;
            msg.obj = filePath;
            mainHandler.sendMessage(msg);
        } else if(requestCode == WEBPAGE_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
            // A null url reaches downloadM3uFile, which ignores it.
            String url = data.getStringExtra("url");
            Message msg = mainHandler.obtainMessage(DOWNLOAD_M3U, url);
            mainHandler.sendMessage(msg);
        } else if(requestCode == EDITOR_ACTIVITY && data != null) {
            // The editor reports changes through the "updated" extra; only then is the list
            // reloaded and the database backed up.
            if(data.getBooleanExtra("updated", false) == true) {
                if(mHandler != null) {
                    mHandler.sendEmptyMessage(WHAT_NOTIFY_CHINFO_UPDATED);
                }
            }
            mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
        } else if(requestCode == MENU_DIALOG && resultCode == Activity.RESULT_OK && data != null) {
            // A missing "selectedIndex" falls back to 0, the USB load item.
            int menu_index = data.getIntExtra("selectedIndex", 0);

            switch(menu_index) {
                case MENU_USB_UPDATE:
                    mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
                    loadM3UFromUSB();
                    break;

                case MENU_NET_UPDATE:

                    loadM3UFromNetwork();
                    break;

                case MENU_SAVE_TO_USB:
                    saveM3UFromDB();
                    break;

                case MENU_SORT:
                    sortDialog();
                    break;

                case MENU_EDIT:
                    runEditActivity();
                    break;
            }
        } else {
            mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
        }
    }

    /**
     * Sets the header text for the active sort scheme. For the favorite scheme the text is the
     * list title plus the group's name, for example group 2 shows entry 1 of mFavoriteNameList. A
     * favorite index of 0 or above NUM_FAVORITE_GROUP leaves the text as it was.
     */
    private void updateChlistTitle() {
        switch(mSortScheme){
            case ChannelManager.SORT_SCHEME_DEFAULT:
                mTextViewChlistTitle.setText(R.string.ch_list);
                break;
            case ChannelManager.SORT_SCHEME_ATOZ:
                mTextViewChlistTitle.setText(R.string.ch_list_az);
                break;
            case ChannelManager.SORT_SCHEME_ZTOA:
                mTextViewChlistTitle.setText(R.string.ch_list_za);
                break;
            case ChannelManager.SORT_SCHEME_FAV:
                if((mSortSchemeFavorite > 0) && (mSortSchemeFavorite <= ChannelManager.NUM_FAVORITE_GROUP))
                {
                    mTextViewChlistTitle.setText(getString(R.string.ch_list)+" : "+mFavoriteNameList.get(mSortSchemeFavorite-1).getFavoriteName());
                }
                break;
        }
    }

    /**
     * Builds the five items in MENU_* order and opens ListDialog; sort and edit are enabled only
     * when the manager holds at least one channel. The header timer is cancelled while the menu is
     * up and restarted by onActivityResult.
     */
    public void showSubMenu()
    {
        ArrayList<String> list = new ArrayList<String>();
        boolean [] enable = new boolean[5];
        mTitleHandler.removeMessages(0);

        String title = getString(R.string.menu);
        list.add(getString(R.string.load_usb));
        enable[0] = true;
        list.add(getString(R.string.load_network));
        enable[1] = true;
        list.add(getString(R.string.save_usb));
        enable[2] = true;
        list.add(getString(R.string.sort));
        enable[3] = (mChannelManager.getChannelCount() > 0) ? true : false;
        list.add(getString(R.string.edit));
        enable[4] = (mChannelManager.getChannelCount() > 0) ? true : false;

        try {
            Intent intent = new Intent(this, ListDialog.class);
            intent.putExtra("title", title);
            intent.putExtra("items", list);
            intent.putExtra("count", list.size());
            intent.putExtra("enable", enable);
            startActivityForResult(intent, MENU_DIALOG);
        } catch(ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    void sortDialog() {
        Dialog dialog = getDialogSort();
        if(dialog != null) {
            dialog.show();
        }
    }

    /**
     * Lays out 21 buttons: indexes 0 to 17 for favorite groups, 18 for default order, 19 for A to
     * Z and 20 for Z to A. Each click sets the scheme and favorite index, posts WHAT_NOTIFY_SORT
     * and saves the scheme. The dialog stays open after a click, and closing it restarts the
     * header timer.
     */
    private Dialog getDialogSort() {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_listsort);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_sort_textview_title);
        title.setText(R.string.sort);

        Button[] button  = new Button[21];
        button[0] = (Button) dialog.findViewById(R.id.dialog_sort_button_f1);
        button[1] = (Button) dialog.findViewById(R.id.dialog_sort_button_f2);
        button[2] = (Button) dialog.findViewById(R.id.dialog_sort_button_f3);
        button[3] = (Button) dialog.findViewById(R.id.dialog_sort_button_f4);
        button[4] = (Button) dialog.findViewById(R.id.dialog_sort_button_f5);
        button[5] = (Button) dialog.findViewById(R.id.dialog_sort_button_f6);
        button[6] = (Button) dialog.findViewById(R.id.dialog_sort_button_f7);
        button[7] = (Button) dialog.findViewById(R.id.dialog_sort_button_f8);
        button[8] = (Button) dialog.findViewById(R.id.dialog_sort_button_f9);
        button[9] = (Button) dialog.findViewById(R.id.dialog_sort_button_f10);
        button[10] = (Button) dialog.findViewById(R.id.dialog_sort_button_f11);
        button[11] = (Button) dialog.findViewById(R.id.dialog_sort_button_f12);
        button[12] = (Button) dialog.findViewById(R.id.dialog_sort_button_f13);
        button[13] = (Button) dialog.findViewById(R.id.dialog_sort_button_f14);
        button[14] = (Button) dialog.findViewById(R.id.dialog_sort_button_f15);
        button[15] = (Button) dialog.findViewById(R.id.dialog_sort_button_f16);
        button[16] = (Button) dialog.findViewById(R.id.dialog_sort_button_f17);
        button[17] = (Button) dialog.findViewById(R.id.dialog_sort_button_f18);
        button[18] = (Button) dialog.findViewById(R.id.dialog_sort_button_default);
        button[19] = (Button) dialog.findViewById(R.id.dialog_sort_button_az);
        button[20] = (Button) dialog.findViewById(R.id.dialog_sort_button_za);

        for(int i=0; i<button.length; i++) {
            // A favorite button stays disabled unless its group has channels; when the name lookup
            // throws, for example because the list is shorter, it shows "F" plus its 1-based
            // number and stays disabled.
            if(i<ChannelManager.NUM_FAVORITE_GROUP) {
                button[i].setEnabled(false);
                try
                {
                    button[i].setText(mFavoriteNameList.get(i).getFavoriteName());
                    if(mFavoriteNameList.get(i).getCount() > 0)
                    {
                        button[i].setEnabled(true);
                    }
                }
                catch(Exception e)
                {
                    button[i].setText("F"+String.valueOf(i+1));
                }
            }
            else if(i==18) button[i].setText(getString(R.string.default_string));
            else if(i==19) button[i].setText(getString(R.string.atoz));
            else if(i==20) button[i].setText(getString(R.string.ztoa));

            // The keyed tag keeps the button's index under its own resource id, which setTag(int,
            // Object) requires to be an app resource id; the plain tag holds the dialog.
            button[i].setTag(button[i].getId(), i);
            button[i].setTag(dialog);
            button[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Index i below NUM_FAVORITE_GROUP selects favorite group i+1, matching the
                    // 1-based mSortSchemeFavorite.
                    final int index = (Integer) v.getTag(v.getId());
                    if(index < ChannelManager.NUM_FAVORITE_GROUP)
                    {
                        mSortScheme = ChannelManager.SORT_SCHEME_FAV;
                        mSortSchemeFavorite = index + 1;
                        mHandler.sendEmptyMessage(WHAT_NOTIFY_SORT);
                    }
                    else if(index==18)
                    {
                        mSortScheme = ChannelManager.SORT_SCHEME_DEFAULT;
                        mSortSchemeFavorite = 0;
                        mHandler.sendEmptyMessage(WHAT_NOTIFY_SORT);
                    }
                    else if(index==19)
                    {
                        mSortScheme = ChannelManager.SORT_SCHEME_ATOZ;
                        mSortSchemeFavorite = 0;
                        mHandler.sendEmptyMessage(WHAT_NOTIFY_SORT);
                    }
                    else if(index==20)
                    {
                        mSortScheme = ChannelManager.SORT_SCHEME_ZTOA;
                        mSortSchemeFavorite = 0;
                        mHandler.sendEmptyMessage(WHAT_NOTIFY_SORT);
                    }
                    // Runs for every button, so the chosen scheme is stored right away.
                    if(mSavePreference!=null)
                    {
                        mSavePreference.setSharedPref(mContext,"inettv.sortmode",mSortScheme);
                    }
                }
            });
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                // timer setting for toggle control info
                mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
            }
        });
        return dialog;
    }

    /**
     * Cancels the header timer while the editor is open; the result returns as EDITOR_ACTIVITY.
     */
    private void runEditActivity() {
        mTitleHandler.removeMessages(0);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("net.pelbetro.inettvplayer",
            "net.pelbetro.inettvplayer.ChanneleditorActivity"));
        startActivityForResult(intent, EDITOR_ACTIVITY);
    }

    /**
     * Resets the counters, clears the manager and asks it to open the list with mHandler. On
     * failure only the empty view is shown. On success the favorite index goes back to 0 and the
     * grid, title and header timer are set, so a restored favorite scheme leaves the title
     * unchanged. Exceptions are swallowed and give false.
     */
    private boolean openChannelList() {
        boolean ret = false;
        mCountItems = 0;
        mCountPage = 0;
        mChannelManager.clear();

        try {
            if (!mChannelManager.openChannelList(mHandler,mSortScheme)) {
                mViewNoChannel.setVisibility(View.VISIBLE);
            } else {
                mSortSchemeFavorite = 0;
                updateChannelList();
                updateChlistTitle();
                mTitleHandler.sendEmptyMessageDelayed(0,TITLE_TOGGLE_TIMER);
                mCountPage = 1;
                ret = true;
            }
        } catch(Exception e) {
        }
        return ret;
    }

    /**
     * Reloads the manager for the current scheme and takes shallow copies of its lists, so sorting
     * reorders only the copy. It then rebuilds mSortList, toggles the empty view and redraws the
     * grid. mFavoriteNameList must hold at least NUM_FAVORITE_GROUP entries, or get(i) throws.
     * Example: groups 2 and 5 have channels, giving mSortList [0, 0, 0, 2, 5].
     */
    private void updateChannelList()
    {
        mChannelManager.updateChannelList(mSortScheme);
        mChannelList = (ArrayList) mChannelManager.getChannelList().clone();
        mFavoriteNameList = (ArrayList) mChannelManager.getFavoriteNameList().clone();
        mChannelManager.listsort(mChannelList, mSortScheme, mSortSchemeFavorite);
        mCountItems = mChannelList.size();

        mSortList.clear();
        mSortList.add(0);
        mSortList.add(0);
        mSortList.add(0);
        for(int i=0; i<ChannelManager.NUM_FAVORITE_GROUP; i++)
        {
            if(mFavoriteNameList.get(i).getCount() > 0)
            {
                mSortList.add(i + 1);
            }
        }

        if(mCountItems == 0) {
            mViewNoChannel.setVisibility(View.VISIBLE);
        } else {
            mViewNoChannel.setVisibility(View.GONE);
        }
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels the header timer and starts the player with the index into the sorted list; the
     * player's returned index is handled under VIDEOVIEW_ACTIVITY.
     */
    private void openVideo(int index) {
        mTitleHandler.removeMessages(0);
        Intent intent = new Intent();
        intent.putExtra("channel_index", index);
        intent.setComponent(new ComponentName("net.pelbetro.inettvplayer",
            "net.pelbetro.inettvplayer.video.VideoReader"));
        startActivityForResult(intent, VIDEOVIEW_ACTIVITY);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean  onKeyUp(int keyCode, KeyEvent event) {
        int lastposition;
        if(keyCode==KeyEvent.KEYCODE_UNKNOWN) {
            keyCode = OldKeyLegacy.convertNewKeyCode(event);
        }
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            showSubMenu();
        } else if(   keyCode == KeyEvent.KEYCODE_0
                  || keyCode == KeyEvent.KEYCODE_1
                  || keyCode == KeyEvent.KEYCODE_2
                  || keyCode == KeyEvent.KEYCODE_3
                  || keyCode == KeyEvent.KEYCODE_4
                  || keyCode == KeyEvent.KEYCODE_5
                  || keyCode == KeyEvent.KEYCODE_6
                  || keyCode == KeyEvent.KEYCODE_7
                  || keyCode == KeyEvent.KEYCODE_8
                  || keyCode == KeyEvent.KEYCODE_9 ) {
                    // KEYCODE_0 to KEYCODE_9 are consecutive, so the difference is the digit
                    // itself; KEYCODE_7 gives "7".
                    int keynum = keyCode-KeyEvent.KEYCODE_0;
                    String num = Integer.toString(keynum);
                    update_listview_by_num(num);
                    return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            if(mGridView.getCount() > 0) {
                // Jumps back one 28-item page and clamps at 0; selection 10 gives -18, so 0 is
                // selected.
                lastposition = mGridView.getSelectedItemPosition()-MAX_NUMOF_LINE;
                if (lastposition > 0 )
                    mGridView.setSelection(lastposition);
                else
                    mGridView.setSelection(0);
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if(mGridView.getCount() > 0) {
                // Jumps forward one page and clamps at the last item; with 50 items and selection
                // 30 the target 58 is out of range, so 49 is selected.
                lastposition = mGridView.getSelectedItemPosition()+MAX_NUMOF_LINE;
                if (lastposition < mGridView.getCount() )
                    mGridView.setSelection(lastposition);
                else
                    mGridView.setSelection(mGridView.getCount()-1);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Throws when the device check returned before mCursorUtils was created; that case is
            // ignored here and in onPause.
            mCursorUtils.setCursorEnable(false);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            mCursorUtils.setCursorEnable(true);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy ");
        // onCreate registers the receiver only past the device check.
        if (mNetworkStateIntentReceiver != null)
            unregisterReceiver(mNetworkStateIntentReceiver);
        // The service is stopped after the activity is torn down, and the static intent is cleared
        // so a later instance starts fresh.
        super.onDestroy();
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
            mServiceIntent = null;
        }
    }

    @Override
    protected void onStart() {
        Log.e(TAG, "onStart ");
        super.onStart();
        if(DEBUG_ON) Log.d(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop ");
        super.onStop();
    }

    /**
     * Adapter over the static mChannelList; getItem and getItemId carry no data, and clicks use
     * the position directly. getView inflates a new row on every call instead of reusing
     * convertView.
     */
    public class GridViewAdapter extends BaseAdapter {

        private int channelDummy=0;
        private int mListPage;

        public GridViewAdapter(Context c, int page) {
            this.mListPage = page;

        }

        public int getCount() {
            return mChannelList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
             return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View MyView = getLayoutInflater().inflate(R.layout.channel_explorer_grid_common_item, null);

            TextView tvNumber = (TextView)MyView.findViewById(R.id.textViewCommonNumber);
            TextView tvTitle = (TextView)MyView.findViewById(R.id.textViewCommonTitle);
            TextView tvPath = (TextView)MyView.findViewById(R.id.textViewCommonPath);

            int rootOffsetIndex = 0;
            // With mListPage and mGridSize both 0 this is just position; with channelDummy 0 the
            // test below reduces to position < size.
            int gridPosition = mListPage*mGridSize+position-rootOffsetIndex;

            if ((mChannelList.size() > 0) && (gridPosition < mChannelList.size()+channelDummy)
                && (channelDummy != 1 || gridPosition < mChannelList.size())) {
                ChannelInfo channelInfo = mChannelList.get(gridPosition);
                // Numbers are 1-based: position 4 shows "5", the same number a user types to jump
                // to it.
                tvNumber.setText(String.valueOf(gridPosition+1));
                tvTitle.setText(channelInfo.getChannelName());
                tvPath.setText(channelInfo.getUrl());
            }
            return MyView;
        }
    }

    private void onNetworkToggle(boolean up) {
        Log.d(TAG, "up = " + up +
                ", mIsNetworkUp = " + mIsNetworkUp +
                ", mInLoad = " + mInLoad +
                ", mCheckNetworkFirstTime = " + mCheckNetworkFirstTime);

        if(up == mIsNetworkUp && !mCheckNetworkFirstTime) {
            Log.d(TAG, "same status with previous");
            return ;
        }

        if(up) {
            mIsNetworkUp = true;
            String ip = getIpAddress();

            if(mTextViewIpAddress != null && ip != null) {
                mTextViewIpAddress.setText(getString(R.string.networksharing) + " http://" + ip + ":" + mPortNumber);
            }
            else {
                mTextViewIpAddress.setText(getString(R.string.networksharing) + "Not available");
            }
        } else {
            mIsNetworkUp = false;
            if(mTextViewIpAddress != null) {
                mTextViewIpAddress.setText(getString(R.string.networksharing) + "Disconnected");
            }
        }
        mCheckNetworkFirstTime = false;

    }

    /**
     * Walks every interface in enumeration order and returns the first IPv4 address that is not
     * loopback. IPv6 addresses are skipped, and null is returned when none is found or the
     * interface list can't be read.
     */
    private static String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    if(inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch(SocketException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * One receiver serves both filter actions: connectivity changes update the address label, and
     * channel updates post WHAT_NOTIFY_CHINFO_UPDATED to mHandler.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NetworkReceiver", "intent.getAction() = " + intent.getAction());
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.d("NetworkReceiver", "info.isAvailable() = " + info.isAvailable());
                onNetworkToggle(info.isAvailable());
            } else if(intent.getAction().equals(BROADCAST_MSG_UPDATE_CHINFO)) {
                if(mHandler != null) {
                    mHandler.sendEmptyMessage(WHAT_NOTIFY_CHINFO_UPDATED);
                }
            }
        }
    }

    /**
     * Scans all installed packages for one fixed package name and stops at the first match; an
     * entry that throws is skipped.
     */
    private static boolean isInstalledIpCam(Context context) {

        boolean isExist = false;

        final PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            try {
                if (packageInfo.packageName.equals("org.ip.cs")) {
                    isExist = true;
                    break;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return isExist;
    }

    /**
     * True only when the model property, the platform API's model name and its buyer code all
     * match one of four fixed triples; an empty or null model property gives false.
     */
    private boolean isAtlantaModel() {
        boolean isAtlantaModel = false;
        String model = SystemProperties.get("ro.product.model");
        if (model == null) {
            return false;
        }
        if (model.equals("")) {
            return false;
        }

        InnoApi mInnoApi = InnoApi.getInstance();
        if ((model.equals("ITS10BR")&&mInnoApi.getModelName().equals("ITS10BR")&&mInnoApi.getBuyerCode().equals("23002"))
            ||(model.equals("ITH10CI")&&mInnoApi.getModelName().equals("ITS40BR")&&mInnoApi.getBuyerCode().equals("24006"))
            ||(model.equals("ITH10BR")&&mInnoApi.getModelName().equals("ITS40BR")&&mInnoApi.getBuyerCode().equals("4034"))
            ||(model.equals("G4S110E")&&mInnoApi.getModelName().equals("G4S-110E")&&mInnoApi.getBuyerCode().equals("24201"))) {
            isAtlantaModel = true;
        }

        return isAtlantaModel;
    }

    /**
     * True only when the buyer property equals one fixed value; it picks, with isAtlantaModel,
     * where the network playlist comes from.
     */
    private boolean isKoraxModel() {
        boolean isKoraxModel = false;
        String model = SystemProperties.get("ro.buyer.name");
        if (model == null) {
            return false;
        }
        if (model.equals("hitech")) {
            isKoraxModel = true;
        }
        return isKoraxModel;
    }

    /**
     * Runs on the worker thread. Lines before the first one containing "#EXTM3U", in any case, are
     * skipped, as are blank lines. The loop also ends when the progress dialog is no longer
     * showing, so cancelling it stops the import after the current line. Each URL line stored
     * through addLink posts a count update.
     */
    private void readM3U(BufferedReader m3u_reader)  throws IOException {
        String line = null;
        String title=null;
        String iptv_type=null;
        boolean m3ufile=false;
        int read_count=0;
        int add_count=0;
        while ((line=m3u_reader.readLine()) != null && mProgressDialog.isShowing() ) {
            read_count+=line.length();
            line = line.trim();
            if(line.length() == 0) continue;
            if(!m3ufile) {
                if(line.toUpperCase().contains("#EXTM3U")) {
                    m3ufile = true;
                }
                continue;
            }
            if(m3ufile) {
                // Every '#' line, including other directives, replaces the pending title and type;
                // the last one before a URL wins.
                if(line.charAt(0) == '#') {
                    // The title is the text after the last comma: "#EXTINF:-1 group=\"x\",News 24"
                    // gives "News 24". A line of only commas such as "#,," splits to an empty
                    // array and keeps its whole text instead.
                    String[] _title = line.substring(1).split(",");
                    if(_title.length > 0) {
                        title = _title[_title.length-1].trim();
                    } else {
                        title = line.substring(1).trim();
                    }
                    // A quoted "VOD" anywhere in the line, in any case, marks the link VOD; any
                    // other '#' line gives LIVE.
                    if(line.substring(1).toUpperCase().contains("\"VOD\"")){
                        iptv_type = "VOD" ;
                    }
                    else{
                        iptv_type = "LIVE" ;
                    }
                } else  {
                    Log.e("","add link "+title+", "+line);
                    // a link without a preceding title line is stored as "NO-NAME" by addLink
                    addLink(line.trim(),iptv_type, title == null ? null : title.trim());
                    iptv_type = null ;
                    title = null;
                    add_count++;
                    //show count
                    Message msg = mainHandler.obtainMessage(COUNT_PROGRESS, add_count, 0, Integer.valueOf(0));
                    mainHandler.sendMessage(msg);

                }
            }
        }
        // Sent even after a cancelled import, so rows already stored still appear; NetworkReceiver
        // turns it into a reload on the UI thread.
        Intent intent = new Intent(BROADCAST_MSG_UPDATE_CHINFO);
        sendBroadcast(intent);
    }

    /**
     * Opens the file picker for files only, starting at /mnt, or at /sdcard on API 10 and lower;
     * the pick returns as FILEDIALOG_ACTIVITY.
     */
    private void loadM3UFromUSB() {
        mTitleHandler.removeMessages(0);
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        String path ="/mnt";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            path ="/sdcard";
        }
        intent.putExtra(FileDialog.START_PATH, path);
        intent.putExtra(FileDialog.CAN_SELECT_DIR, false);
        intent.putExtra("SELECTION_MODE", 1);
        startActivityForResult(intent, FILEDIALOG_ACTIVITY);
    }

    /**
     * Opens the picker limited to USB with directories allowed, so a folder can be chosen and a
     * file name made for it; the result returns as FILEDIALOG_ACTIVITY_SAVE.
     */
    private void saveM3UFromDB() {
        mTitleHandler.removeMessages(0);

        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        String path ="/mnt";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            path ="/sdcard";
        }
        intent.putExtra(FileDialog.START_PATH, path);
        intent.putExtra(FileDialog.CAN_SELECT_DIR,true);
        intent.putExtra(FileDialog.ONLY_SELECT_USB, true);
        intent.putExtra("SELECTION_MODE", 1);
        startActivityForResult(intent, FILEDIALOG_ACTIVITY_SAVE);
    }

    /**
     * A defined "ro.iptv.m3u.url" is downloaded directly. When it is undefined, the two model
     * checks decide. Neither model posts "undefine", which makes downloadM3uFile ask for a URL.
     * Either model opens DownloadWebpageActivity, whose URL returns through WEBPAGE_ACTIVITY.
     */
    private void loadM3UFromNetwork() {
        mTitleHandler.removeMessages(0);
        String src_url = SystemProperties.get("ro.iptv.m3u.url","undefine");
        if(!("undefine".compareTo(src_url) == 0) || (!isAtlantaModel()&&!isKoraxModel())) {
            Message msg = mainHandler.obtainMessage(DOWNLOAD_M3U, src_url);
            mainHandler.sendMessage(msg);
        } else {
            Intent intent = new Intent(this, DownloadWebpageActivity.class);
            startActivityForResult(intent, WEBPAGE_ACTIVITY);
        }
    }

    /**
     * Serializes download, load, save and progress steps on the UI thread; worker threads only
     * post to it.
     */
    Handler mainHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch(msg.what) {
                case DOWNLOAD_M3U:
                    String src_url = (String) msg.obj;
                    downloadM3uFile(src_url);
                    break;
                case REQUEST_LOAD: {
                    String Path = (String) msg.obj;
                    if(DEBUG_ON) Log.d(TAG, "Rquest Load path = " + Path);

                    // Detection tries getCharset's candidates; without a match FileReader reads
                    // with the platform default charset.
                    mDownFile = new File(Path);
                    try {
                        Charset charset = getCharset(mDownFile);
                        if(charset != null) {
                            mBufferInput = new BufferedReader(
                                new InputStreamReader(
                                    new FileInputStream(mDownFile), charset));
                        } else {
                            mBufferInput = new BufferedReader(new FileReader(mDownFile));
                        }
                        Log.d(TAG, "start read");
                        // Reading runs off the UI thread because each line writes to the content
                        // provider. HIDE_PROGRESS is posted after the reader is closed, whether
                        // reading failed or not.
                        new Thread() {
                            public void run() {
                                try {
                                    readM3U(mBufferInput);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        mBufferInput.close();
                                    } catch (IOException e) {
                                    }
                                }
                                mainHandler.sendEmptyMessage(HIDE_PROGRESS);
                            }
                        }.start();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // The file can't be opened: the progress dialog goes all the same.
                        mainHandler.sendEmptyMessage(HIDE_PROGRESS);
                    }
                }
                break;
                case REQUEST_SAVE_TO_USB: {
                    String Path = (String) msg.obj;
                    if(DEBUG_ON) Log.d(TAG, "Rquest Load path = " + Path);

                    // Exports the manager's own list, not the sorted mChannelList, so the file
                    // keeps the stored order.
                    File file = new File(Path);

                    if (file.isDirectory()) {
                        // A directory gets a file named from the current time, such as
                        // "iptv_0703_140509.m3u" for 3 July at 14:05:09; Calendar.MONTH is
                        // zero-based, hence the +1.
                        Calendar cal=Calendar.getInstance();

                        String filestr= Path + "/iptv_";
                        filestr+= (String.format("%02d",cal.get(Calendar.MONTH)+1));
                        filestr+= (String.format("%02d",cal.get(Calendar.DAY_OF_MONTH)));
                        filestr+= (String.format("_%02d",cal.get(Calendar.HOUR_OF_DAY)));
                        filestr+= (String.format("%02d",cal.get(Calendar.MINUTE)));
                        filestr+= (String.format("%02d.m3u",cal.get(Calendar.SECOND)));
                        file = new File(filestr);
                    }

                    ArrayList<ChannelInfo>channels=mChannelManager.getChannelList();
                    FileWriter fwriter=null;
                    try {
                        fwriter = new FileWriter(file);
                        // The "#name" lines use the form readM3U parses, but a name holding a
                        // comma reads back as only its text after the last comma.
                        fwriter.write("#EXTM3U\n");
                        for(ChannelInfo info:channels){
                            fwriter.append("#"+info.getChannelName()+"\n");
                            fwriter.append(info.getUrl()+"\n");
                        }
                        fwriter.close();
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        // closed also when a write failed
                        if (fwriter != null) {
                            try {
                                fwriter.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                    break;
                }

                case COUNT_PROGRESS: {
                    // arg1 is the number of links stored so far, formatted into the "add" string.
                    mProgressDialog.setMessage(getString(R.string.add, msg.arg1)+"                   ");
                }
                break;
                case SHOW_PROGRESS: {
                    // A new dialog is made for each load; being cancelable, the back key dismisses
                    // it, which ends readM3U's loop.
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setTitle(getString(R.string.wait));
                    mProgressDialog.setMessage(getString(R.string.loading));
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.show();
                    mTitleHandler.removeMessages(0);
                    break;
                }
                case HIDE_PROGRESS: {
                    // Nulling the field marks that no load is in progress.
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
                    break;
                }
                case OPEN_VIDEO_FULLSCREEN: {
                    openVideo(msg.arg1);
                    break;
                }
                case ADD_DEFAULT_ADDR: {
                    String temp = (String) msg.obj;
                    // Inserts the default address as a LIVE channel named "DEFAULT" straight into
                    // the provider, then broadcasts so the list reloads.
                    ContentValues cv = new ContentValues();
                    cv.put("type", "LIVE");
                    cv.put("name", "DEFAULT");
                    cv.put("url",  temp);
                    getContentResolver().insert(DataBase.CONTENT_CHANNEL_LIST_URI, cv);
                    Intent intent = new Intent(NetworkChannelActivity.BROADCAST_MSG_UPDATE_CHINFO);
                    sendBroadcast(intent);

                    // Posted right after the broadcast, so it runs on the same queue as that
                    // broadcast's reload message.
                    Message msg2 = mainHandler.obtainMessage(OPEN_VIDEO_FULLSCREEN,0,0);
                    mainHandler.sendMessage(msg2);

                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Null is ignored. "undefine" opens a URL input dialog: OK downloads the typed URL, and a
     * malformed URL or Cancel only restarts the header timer. Any other string is parsed and
     * downloaded directly, and a malformed URL restarts the timer.
     */
    private void downloadM3uFile(String src_url) {
        mTitleHandler.removeMessages(0);
        if (src_url != null) {
            if("undefine".compareTo(src_url) == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Input Source URL");

                final EditText input = new EditText(this);
                builder.setView(input);

                builder.setPositiveButton("OK",
                     new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    URL url = null;
                    try {
                        url = new URL(input.getText().toString());
                    } catch (MalformedURLException e) {
                        mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
                        e.printStackTrace();
                        return;
                    }
                    new DownloadFileTask().execute(url);
                }
                });

                builder.setNegativeButton("Cancel",
                     new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
                    }
                });
                builder.show();
            } else {
                URL url = null;
                try {
                    url = new URL(src_url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mTitleHandler.sendEmptyMessageDelayed(0, TITLE_TOGGLE_TIMER);
                    return;
                }
                new DownloadFileTask().execute(url);
            }
        }
    }

    /**
     * doInBackground runs on a background thread and talks to the UI only through mainHandler.
     * SHOW_PROGRESS is queued first, then on success REQUEST_LOAD with DOWNLOAD_M3U_PATH, or
     * HIDE_PROGRESS on any failure. The returned value is not used.
     */
    class DownloadFileTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground(URL... urls) {
            URL url = urls[0];

            mainHandler.sendEmptyMessage(SHOW_PROGRESS);
            try {
                URLConnection urlconnect = url.openConnection();
                writeFile(urlconnect.getInputStream(), DOWNLOAD_M3U_PATH);
            } catch (Exception e) {
                mainHandler.sendEmptyMessage(HIDE_PROGRESS);
                e.printStackTrace();
                return 0L;
            }

            Message msg = mainHandler.obtainMessage();
            msg.what = REQUEST_LOAD;
            msg.obj = DOWNLOAD_M3U_PATH;
            mainHandler.sendMessage(msg);
            return 0L;
        }
    }

    /**
     * Copies the stream in 2048-byte chunks until read returns 0 or less, then closes both. An
     * existing file at outfile is overwritten. A read or write error reaches the caller, which then
     * loads nothing.
     */
    private void writeFile(InputStream in, String outfile) throws IOException {
        File oFile = new File(outfile);

        try {
            oFile.createNewFile();
            FileOutputStream f = new FileOutputStream(oFile);
            try {
                byte[] buffer = new byte[2048];
                int len1 = 0;

                while((len1 = in.read(buffer)) > 0) {
                    f.write(buffer, 0, len1);
                }
            } finally {
                f.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Tests the candidates in the listed order and returns what CharsetDetector picks; a null file
     * gives null, and the caller then falls back to FileReader.
     */
    private Charset getCharset(File file) {
        String[] charsetsToBeTested = {"UTF-8", "EUC-KR", "ISO-2022-KR", "ISO-8859-9", "windows-1253", "ISO-8859-7", "ISO-8859-1"};

        Charset charset = null;

        if (file != null) {
            CharsetDetector cd = new CharsetDetector();
            charset = cd.detectCharset(file, charsetsToBeTested);
        }
        return charset;
    }

    /**
     * Stores one link keyed by URL: when getIdByUrl finds a row, that row's name and type are
     * updated, otherwise a new row is inserted. A URL seen twice is thus stored once, with the
     * last name read. The type is forced to LIVE with the default name, since readM3U sets and
     * clears title and type together.
     */
    private void addLink(String line, String type, String name) {
        ContentValues cv=new ContentValues();
        if(name==null){
            name="NO-NAME";
            type = "LIVE";
        }

        cv.put("type", type);
        cv.put("name", name);
        cv.put("url",  line);

        int _id = mChannelManager.getIdByUrl(line);
        if (_id >= 0) {
            String[] procArgs = {String.valueOf(_id)};
            this.getContentResolver().update(DataBase.CONTENT_CHANNEL_LIST_URI, cv, "_id=?", procArgs);
        } else {
            this.getContentResolver().insert(DataBase.CONTENT_CHANNEL_LIST_URI, cv);
        }
    }

    // add num
    private static final int MSG_INSERT_CHANNEL = 0;
    /**
     * Codes for mFindHandler: look up the typed number now, or clear the typed digits.
     */
    private static final int MSG_INSERT_TIMEOUT = 1;

    /**
     * Digits typed so far, at most four; searched_num is the 1-based channel number last parsed
     * from them.
     */
    private String _insert_num_tmp = "";
    private int searched_num=0;

    /**
     * Appends the digit while fewer than four are held; a fifth digit clears the buffer and is
     * dropped. "1234" then "5" gives "". The number is shown at once, any pending clear is
     * cancelled, and a lookup is posted.
     */
    private void update_listview_by_num(String _insert_num) {

        if(_insert_num_tmp.length()<4) {
            _insert_num_tmp+=_insert_num;
        } else {
            _insert_num_tmp="";
        }

        textViewNumber.setText(_insert_num_tmp);
        textViewNumber.setVisibility(View.VISIBLE);

        mFindHandler.removeMessages(MSG_INSERT_TIMEOUT);

        mFindHandler.removeMessages(MSG_INSERT_CHANNEL);
        mFindHandler.sendEmptyMessage(MSG_INSERT_CHANNEL);
    }


    private Handler mFindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A number from 1 to mCountItems selects position number-1, the 1-based numbering the
            // grid shows. Four digits clear at once; fewer wait 2000 ms for more. A bad or
            // out-of-range number clears right away: with 12 channels, "1" selects position 0 and
            // waits, and a following "5" makes "15", which clears.
            switch(msg.what) {
                case MSG_INSERT_CHANNEL:
                    searched_num=0;
                    try{
                        searched_num = Integer.valueOf(_insert_num_tmp);
                        if(searched_num < 0 || searched_num > mCountItems) {
                            searched_num = 0;
                        }
                    }catch(Exception e){}

                    if(searched_num > 0){
                        mGridView.setSelection(searched_num-1);

                        removeMessages(MSG_INSERT_TIMEOUT);
                        if(_insert_num_tmp.length() == 4) {
                            mFindHandler.sendEmptyMessage(MSG_INSERT_TIMEOUT);
                        } else {
                            mFindHandler.sendEmptyMessageDelayed(MSG_INSERT_TIMEOUT, 2000L);
                        }
                    }else{
                        mFindHandler.removeMessages(MSG_INSERT_TIMEOUT);
                        mFindHandler.sendEmptyMessage(MSG_INSERT_TIMEOUT);//go to reset timeout
                    }

                    break;

                case MSG_INSERT_TIMEOUT:
                    // Clears the typed digits and hides the number display, ready for the next
                    // entry.
                    searched_num=0;
                    _insert_num_tmp=""; //reset string
                    textViewNumber.setText("");
                    textViewNumber.setVisibility(View.GONE);
                    break;

            }
        }
    };
}
