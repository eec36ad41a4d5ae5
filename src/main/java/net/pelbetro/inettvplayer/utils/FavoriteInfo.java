/*
 * Describes one favorite group: its id, display name, member count and whether its name was
 * edited. ChannelManager creates each group with a zero count, increments the count while reading
 * favorite rows, and in save writes back only the names whose edit flag is set.
 */
package net.pelbetro.inettvplayer.utils;

public class FavoriteInfo {
	
    public FavoriteInfo(int Id, String Name) {
    	mId = Id;
    	mFavoriteName = Name;
    	mCount = 0;
    	mEditFlag = false;
    }
    
    public int getId() {
    	return mId;
    }
    
    public String getFavoriteName() {
    	return mFavoriteName;
    }
    
    /**
     * Setting the name also marks it edited, so save will write it.
     */
    public void setFavoriteName(String name) {
    	mFavoriteName = name;
    	mEditFlag = true;
    }
    
    public int getCount() {
    	return mCount;
    }
    
    public void setCount(int count) {
    	mCount = count;
    }
    
    public void resetCount() {
    	mCount = 0;
    }
    
    public void increaseCount() {
    	mCount++;
    }
    
    /**
     * Stops at zero instead of going negative.
     */
    public void decreaseCount() {
    	if(mCount > 0) 
    		mCount--;
    }
    
    /**
     * Two groups are equal when their ids match, whatever their names or counts.
     */
    @Override
    public boolean equals(Object o) {
    	return mId == ((FavoriteInfo)o).getId();
    }
    
    public boolean getEditFlag() {
    	return mEditFlag;
    }
        
    private int mId;		/* fav_id */
    private String mFavoriteName;
    private int mCount;		/* count of members in the group */
    private boolean mEditFlag; /* set true when the name was changed */
}
