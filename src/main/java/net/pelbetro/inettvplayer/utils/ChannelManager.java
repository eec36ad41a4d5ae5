/*
 * Loads channels and favorite groups through a content provider, keeps them in two static lists,
 * sorts or filters the channel list, and writes edits back. openChannelList or updateChannelList
 * clears both lists, then getChannelListInternal rebuilds the favorite-group list, reads every
 * channel row in ascending _id order, and merges each channel's favorite flags before listsort
 * orders the result. The lists are static, so all instances share them, and constructing a new
 * manager empties them. save takes the caller's edited lists and turns each edit flag into an
 * update, insert or delete.
 */
package net.pelbetro.inettvplayer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelManager {
	private static final String TAG = "ChannelManager";
	private static final boolean DEBUG_ON = false;
	
    public static final int SORT_SCHEME_DEFAULT = 0;
    public static final int SORT_SCHEME_ATOZ = 1;
    public static final int SORT_SCHEME_ZTOA = 2;
    public static final int SORT_SCHEME_FAV = 3;
    /**
     * Matches the fav_1 to fav_18 columns read in UpdateFavoriteList and the group ids 1 to 18
     * that getNameFavoriteGroup accepts.
     */
    public static final int NUM_FAVORITE_GROUP = 18;
    
	Context mContext;
	private Handler mHandler;
	/**
	 * getChannelList hands out this list itself, so a caller holding it sees it emptied by clear,
	 * but not the new list that openChannelList or updateChannelList then assigns.
	 */
	private static ArrayList<ChannelInfo> mArrayListChannelInfo = new ArrayList<ChannelInfo>();
	private static ArrayList<FavoriteInfo> mArrayListFavoriteInfo = new ArrayList<FavoriteInfo>();
	

	public ChannelManager(Context context) {
		mContext = context;
		mArrayListFavoriteInfo.clear();
        mArrayListChannelInfo.clear();
	}

	public boolean openChannelList(Handler handler, int sort) {
		mHandler = handler;
		// Empties the lists held so far before the field is pointed at a freshly built list, so
		// references from earlier getChannelList calls end up empty rather than refreshed.
		clear();
		mArrayListChannelInfo = getChannelListInternal();
		// A fav of 0 makes SORT_SCHEME_FAV order favorites first instead of filtering to one
		// group.
		listsort(mArrayListChannelInfo, sort, 0);
		return true;
	}
	
	public void updateChannelList(int sort) {
		
		clear();
		mArrayListChannelInfo = getChannelListInternal();
		listsort(mArrayListChannelInfo, sort, 0);	
	}
	
	public ArrayList<ChannelInfo> getChannelList()
	{
		return mArrayListChannelInfo;
	}
	
	public ArrayList<FavoriteInfo> getFavoriteNameList()
	{
		return mArrayListFavoriteInfo;
	}
	
	public void clear()
	{
        mArrayListChannelInfo.clear();
        mArrayListFavoriteInfo.clear();
	}
	
	public int getTotalSize() {
		return getChannelCount();
	}

	public int getChannelCount() {
		return mArrayListChannelInfo.size();
	}

	public ChannelInfo getChannelItem(int index) {
		return mArrayListChannelInfo.get(index);
		
	}
	
	/**
	 * Returns the _id of the lowest-numbered row whose url equals the trimmed input, or -1 when
	 * there is no context, the query throws, or nothing matches. in_url must not be null, because
	 * it is trimmed before any check.
	 */
	public int getIdByUrl(String in_url) {
		final String[] columns = new String[] { "_id", "type", "name", "url" };
		
		int id = -1;
		final String[] where_arg = new String[] { in_url.trim()};
		Cursor cur = null;
		if(mContext == null)
			return id;
		try {
		cur = mContext
					.getContentResolver()
					.query(DataBase.CONTENT_CHANNEL_LIST_URI,
							columns,
							"url" + "=?",
							where_arg,
							"_id" + " ASC");
		} catch (Exception e) {
			return id;
		}


		if (null != cur) {
			if (cur.getCount() == 0) {
				cur.close();
				return id;
			}
			cur.moveToFirst();
			id = cur.getInt(cur.getColumnIndex("_id"));
			cur.close();
		}
		
		return id;
	}
	
	/**
	 * Ids outside 1 to 18 give null; inside that range the fallback "F <id>" is returned (3 gives
	 * "F 3") unless favorite_name has a row for that _fav_id, whose name wins.
	 */
	public String getNameFavoriteGroup(int favid)
	{
		String favname = null;
		
		if(favid > 0 && favid <= NUM_FAVORITE_GROUP)
		{
			favname = "F " + favid;
			
			Cursor cursor = mContext.getContentResolver().query(DataBase.CONTENT_FAVORITE_NAME_URI, new String[] { "name"}, "_fav_id="+ favid, null, null);
			
			if (cursor != null && cursor.moveToFirst() == true) {
				favname = cursor.getString(0);
			}
			
			if (cursor != null) {
				cursor.close();
			}  
		}

		return favname;
	}
	 

	private void setChannelName(int chid, String name)
	{
		
		if(mContext == null)
			return;
		
		ContentValues values = new ContentValues();  
		
		values.put("name", name);
		final String[] where_args = new String[] {String.valueOf(chid)};
		try {
			mContext.getContentResolver().update(DataBase.CONTENT_CHANNEL_LIST_URI, values, "_id" + "=?", where_args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sorts chlist in place; an unknown scheme leaves it as it is. With SORT_SCHEME_FAV and fav
	 * above 0, it first drops every channel not in group fav, then sorts the rest by id.
	 */
	public void listsort(ArrayList<ChannelInfo> chlist, int scheme, int fav) {
		if(mArrayListChannelInfo == null || chlist == null)
			return;
		
		if (scheme == SORT_SCHEME_DEFAULT) {
			Collections.sort(chlist, mComparatorChannel);
		} else if (scheme == SORT_SCHEME_ATOZ) {
			Collections.sort(chlist, mComparatorChannelName);
		} else if (scheme == SORT_SCHEME_ZTOA) {
			Collections.sort(chlist, mComparatorChannelNameDesc);
		} else if ((scheme == SORT_SCHEME_FAV) && (fav==0)) {
			Collections.sort(chlist, mComparatorChannelFavorite);
		} else if ((scheme == SORT_SCHEME_FAV) && (fav>0)) {
			int i;
			// Walking backward lets remove(i) run without shifting elements not yet visited. Group
			// numbers are 1-based and isFavorite is 0-based, so fav 2 keeps channels where
			// isFavorite(1) is true.
			for (i = chlist.size()-1; i >= 0 ; i--) {
				if(chlist.get(i).isFavorite(fav - 1) == false) 
					chlist.remove(i);
			}
			Collections.sort(chlist, mComparatorChannel);
		}
	}
	
	/**
	 * Ascending id order; searchChannelInfo's binary search depends on lists being sorted this
	 * way.
	 */
	private Comparator<ChannelInfo> mComparatorChannel = new Comparator<ChannelInfo>() {
		public int compare(ChannelInfo object1, ChannelInfo object2) {
			return object1.getId() - object2.getId();
		}
	};

	/**
	 * Case-insensitive name order; both channel names must be non-null.
	 */
	private Comparator<ChannelInfo> mComparatorChannelName = new Comparator<ChannelInfo>() {
		public int compare(ChannelInfo object1, ChannelInfo object2) {
			return object1.getChannelName().compareToIgnoreCase(object2.getChannelName());
		}
	};
	
    private Comparator<ChannelInfo> mComparatorChannelNameDesc = new Comparator<ChannelInfo>() {
		public int compare(ChannelInfo object1, ChannelInfo object2) {
			return object2.getChannelName().compareToIgnoreCase(object1.getChannelName());
		}
	};


	/**
	 * Same orderings as listsort but never filters, so SORT_SCHEME_FAV always means favorite-first
	 * order.
	 */
	public void editsort(ArrayList<ChannelInfo> chlist, int scheme)
	{		
		if(chlist == null)
			return;
		
		if (scheme == SORT_SCHEME_DEFAULT) {
			Collections.sort(chlist, mComparatorChannel);
		} else if (scheme == SORT_SCHEME_ATOZ) {
			Collections.sort(chlist, mComparatorChannelName);
		} else if (scheme == SORT_SCHEME_ZTOA) {
			Collections.sort(chlist, mComparatorChannelNameDesc);
		} else if (scheme == SORT_SCHEME_FAV) {
			Collections.sort(chlist, mComparatorChannelFavorite);
		}
	}	

   /**
    * Channels with a nonzero favorite value come before those with zero, equal values fall back to
    * id, and otherwise the larger value comes first. With A (id 7, value 2), B (id 3, value 5) and
    * C (id 1, value 0), the order is B, A, C.
    */
   private Comparator<ChannelInfo> mComparatorChannelFavorite = new Comparator<ChannelInfo>() {
		public int compare(ChannelInfo object1, ChannelInfo object2) {

			if((object1.getFavoriteInt() > 0) && (object2.getFavoriteInt() == 0))
				return -1;
			else if((object1.getFavoriteInt() == 0) && (object2.getFavoriteInt() > 0))
				return 1;
			else if(object1.getFavoriteInt() == object2.getFavoriteInt())
				return object1.getId() - object2.getId();
			
			return object2.getFavoriteInt() - object1.getFavoriteInt();

		}
	};
	
	
	/**
	 * Group names flagged as edited are written first. Then each channel is handled on its own: a
	 * removed channel loses its favorite row and its channel row and skips the other edits, while
	 * name and favorite edits are saved independently.
	 */
	public void save(ArrayList<ChannelInfo> chlist, ArrayList<FavoriteInfo> favlist)
	{
		for(FavoriteInfo favinfo : favlist)
		{
			if(favinfo.getEditFlag() == true)
				setNameFavoriteGroup(favinfo.getId(), favinfo.getFavoriteName());
		}
		
		
		for(ChannelInfo chinfo : chlist)
		{
			if(chinfo.getEditRemoved())
			{
				// Deleting the favorite_list row keyed by this _ch_id along with the channel
				// leaves no favorite row for a deleted id.
				deleteChannelFavorite(chinfo.getId());
				deleteChannel(chinfo.getId());		
				continue;
			}

			if(chinfo.getEditName() == true)
				setChannelName(chinfo.getId(), chinfo.getChannelName());
			
			if(chinfo.getEditFavorite() == true)
			{
				setChannelFavorite(chinfo.getId(), chinfo.getFavorite());
			}
		}
	}
	
	private ArrayList<ChannelInfo> getChannelListInternal() {
		final String[] columns = new String[] { "_id", "type", "name", "url" };
		
		ArrayList<ChannelInfo> channelList = new ArrayList<ChannelInfo>();
		if(mContext == null)
			return channelList;
		
		// The favorite groups are rebuilt before the channels so UpdateFavoriteList can count
		// members into them; this also replaces the static field.
		mArrayListFavoriteInfo = getFavoriteNameListInternal();
		Cursor cur = null;
		try {
		cur = mContext
					.getContentResolver()
					.query(DataBase.CONTENT_CHANNEL_LIST_URI,
							columns,
							null,
							null,
							"_id" + " ASC");
		} catch (Exception e) {
			return channelList;
		}

		if (null != cur) {
			if (cur.getCount() == 0) {
				cur.close();
				return channelList;
			}
			cur.moveToFirst();
			// Rows come in _id ascending order, so channelList ends up sorted by id, which
			// searchChannelInfo's binary search needs.
			for (int index = 0; index < cur.getCount(); index++) {

				int id = cur.getInt(cur.getColumnIndex("_id"));
				String name = cur.getString(cur.getColumnIndex("name"));
				String url = cur.getString(cur.getColumnIndex("url"));
				String type = cur.getString(cur.getColumnIndex("type"));
				
				ChannelInfo chinfo = new ChannelInfo(id, name, url, type);
				channelList.add(chinfo);
				cur.moveToNext();
			}
			cur.close();
			
			// Runs only when at least one channel row exists.
			UpdateFavoriteList(channelList, mArrayListFavoriteInfo);
		}
		
		return channelList;
	}
	
	private void deleteChannel(int chid)
	{	
		// Ids of zero or below are ignored.
		if(chid <= 0)
			return;
		
		final String[] where_args = {String.valueOf(chid)};
		
		mContext.getContentResolver().delete(DataBase.CONTENT_CHANNEL_LIST_URI, "_id" + "=?", where_args);

	}
	
	/**
	 * Returns the stored name, or null when the id is out of range, newName is null, or the query
	 * gives no cursor. An existing row for the group is updated; otherwise a row with _fav_id and
	 * name is inserted.
	 */
	private String setNameFavoriteGroup(int favid, String newName)
	{
		String favname = null;
		
		if(favid <= 0 || favid > NUM_FAVORITE_GROUP || newName == null)
			return favname;
		
		Cursor cursor = mContext.getContentResolver().query(DataBase.CONTENT_FAVORITE_NAME_URI, new String[] { "name"}, "_fav_id="+ favid, null, null);
		if(cursor !=null) {
			if (cursor.moveToFirst() == true) {
				favname = newName;	
				ContentValues value = new ContentValues();
				
				value.put("name", newName);
				
				mContext.getContentResolver().update(DataBase.CONTENT_FAVORITE_NAME_URI, value, "_fav_id="+ favid, null);
				
				cursor.close();
			}
			else {
				cursor.close();
				favname = newName;	
				ContentValues value = new ContentValues();
				
				value.put("_fav_id", favid);
				value.put("name", newName);
				
				mContext.getContentResolver().insert(DataBase.CONTENT_FAVORITE_NAME_URI, value);
			}
		} 
		
		return favname;
	}
	
	/**
	 * Array index i is written to column fav_(i+1). If every entry is false, the channel's
	 * favorite_list row is deleted rather than stored as all zeros. Otherwise the row is updated,
	 * and if no row changed, one is inserted with _ch_id added. Exceptions are only printed.
	 */
	private void setChannelFavorite(int chid, boolean[] fav)
	{
		if(mContext == null)
			return;
		
		boolean noFav = true;
		
		ContentValues values = new ContentValues();  
		for (int i=0; i<fav.length; i++)  {
			values.put("fav_" + String.valueOf(i+1), fav[i]?1:0);
			if (noFav == true && fav[i] == true)
				noFav = false;
		}
		
		final String[] where_args = {String.valueOf(chid)};
		try {
			if(noFav == true) {
				mContext.getContentResolver().delete(DataBase.CONTENT_FAVORITE_LIST_URI, "_ch_id" + "=?", new String[]{String.valueOf(chid)});
			} else {
				int res = mContext.getContentResolver().update(DataBase.CONTENT_FAVORITE_LIST_URI, values, "_ch_id" + "=?", where_args);
				
				if(res <=0) {
					values.put("_ch_id", chid);
					mContext.getContentResolver().insert(DataBase.CONTENT_FAVORITE_LIST_URI, values);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;
	}
	
	private void deleteChannelFavorite(int chid)
	{
		if(mContext == null)
			return;
		try {
			mContext.getContentResolver().delete(DataBase.CONTENT_FAVORITE_LIST_URI, "_ch_id" + "=?", new String[]{String.valueOf(chid)});
		} catch (Exception e) {
		}
	}
	
	/**
	 * For each favorite_list row and each column equal to 1, favlist.get(i) is incremented, so
	 * favlist needs an entry at every group index. getFavoriteNameListInternal provides one for
	 * all 18 groups. Rows whose channel is not in chlist still add to the group counts. The return
	 * value counts the rows matched to a channel.
	 */
	private int UpdateFavoriteList(ArrayList<ChannelInfo> chlist, ArrayList<FavoriteInfo> favlist) {
		
		
		final String[] columns = new String[] { "_ch_id", "fav_1", "fav_2", "fav_3", "fav_4",
				"fav_5", "fav_6", "fav_7", "fav_8", "fav_9",
				"fav_10", "fav_11", "fav_12", "fav_13", "fav_14",
				"fav_15", "fav_16", "fav_17", "fav_18" };
		int count = 0;
		
		if(chlist == null)
			return count;
		
		Cursor cur = null;
		try {
			cur = mContext.getContentResolver().query(DataBase.CONTENT_FAVORITE_LIST_URI,	columns, null, null,"_ch_id" + " ASC");
		} catch (Exception e) {
			return count;
		}

		if (null != cur) {

			if (cur.getCount() == 0) {
				cur.close();
				return count;
			}
			int[] fav = new int[NUM_FAVORITE_GROUP];
			cur.moveToFirst();
			for (int index = 0; index < cur.getCount(); index++) {
				int id = cur.getInt(cur.getColumnIndex("_ch_id"));
				for (int i = 0; i < NUM_FAVORITE_GROUP; i++) {
					fav[i] = cur.getInt(cur.getColumnIndex("fav_" + String.valueOf(i+1)));
					if(fav[i] == 1)
						favlist.get(i).increaseCount();
				}
				
				ChannelInfo chinfo = searchChannelInfo(chlist, id);
				if(chinfo != null) {
					chinfo.setFavorite(fav);
					count++;
				}
				cur.moveToNext();
			}
			cur.close();
		}
		
		return count;
	}
	
	/**
	 * Looks up a channel by id through a binary search with a placeholder ChannelInfo. chlist must
	 * be in ascending id order; returns null when the id is absent.
	 */
	private ChannelInfo searchChannelInfo(ArrayList<ChannelInfo> chlist, int ch_id)
	{
		if(chlist == null)
			return null;
		
		ChannelInfo info = null;
		ChannelInfo chinfo = new ChannelInfo(ch_id, null, null, null);
		
		int index = Collections.binarySearch(chlist, chinfo, mComparatorChannel);
		
		if(index >= 0)
			info = chlist.get(index);
		
		return info;
	}
	
	/**
	 * getNameFavoriteGroup never returns null for ids 1 to 18, so all 18 groups get an entry, and
	 * index i holds group i+1.
	 */
	private ArrayList<FavoriteInfo> getFavoriteNameListInternal()
	{
		ArrayList<FavoriteInfo> favoriteName = new ArrayList<FavoriteInfo>();
		
		for(int i=0; i< NUM_FAVORITE_GROUP; i++)
		{
			String name = getNameFavoriteGroup(i+1);
			if(name != null)
			{
				FavoriteInfo favinfo = new FavoriteInfo(i+1, name);
				favoriteName.add(favinfo);
			}
		}
		
		return favoriteName;
	}
}
