/*
 * Holds one channel in memory: its id, name, url and type, plus membership in 18 favorite groups,
 * kept both as a flag array and as a bitmask derived from it. Setters change the flags and
 * recompute the mask through setFavoriteInt, and the three edit flags record whether the name, the
 * favorites or the removed state were changed through setters. Two records are equal when their
 * urls match.
 */
package net.pelbetro.inettvplayer.utils;

public class ChannelInfo {
    private int mId;
    private String mChannelName;
    private String mUrl;
    private String mType;
    /**
     * Index i holds group i + 1.
     */
    private boolean[] mFavorite;
    /**
     * Bit i is set when mFavorite[i] is true; groups 1 and 3 give 1 + 4 = 5.
     */
    private int mFavoriteInt;
    private boolean mEditName;
    private boolean mEditFavorite;
    private boolean mEditRemoved;

    public ChannelInfo(int Id, String Name, String Url, String Type) {
        mId = Id;
        mChannelName = Name;
        mUrl = Url;
        mType = Type;
        mFavorite = new boolean[] {false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false,
                false, false, false};
        mFavoriteInt = 0;
    }

    public int getId() {
        return mId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannelName(String Name) {
        mChannelName = Name;
        mEditName = true;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Throws NullPointerException when Type is null.
     */
    public boolean isType(String Type) {
        return Type.equals(mType) ? true : false;
    }

    public boolean isFavorite() {
        return (mFavoriteInt != 0) ? true : false;
    }

    /**
     * Takes a zero-based index, unlike setFavorite(int, boolean), which takes 1 to 18.
     */
    public boolean isFavorite(int fav) {
        return mFavorite[fav];
    }

    /**
     * Hands out the internal array itself, so changes made through it update neither the mask nor
     * the edit flag.
     */
    public boolean[] getFavorite() {
        return mFavorite;
    }

    public int getFavoriteInt() {
        return mFavoriteInt;
    }

    //fav : 1 to 18
    public void setFavorite(int fav, boolean isFavorite) {
        // An out-of-range fav changes no flag, but the mask is still recomputed and favorites are
        // still marked edited.
        if (fav >= 1 && fav <= mFavorite.length) {
            mFavorite[fav - 1] = isFavorite;
        }
        setFavoriteInt();
        mEditFavorite = true;
    }

    /**
     * Nonzero entries become true and entries past the given array's length keep their values;
     * this form does not mark favorites as edited.
     */
    public void setFavorite(int[] fav) {
        if (fav != null) {
            for (int i = 0; i < fav.length; i++)
                mFavorite[i] = (fav[i] != 0) ? true : false;
            setFavoriteInt();
        }
    }

    public void setFavorite(boolean[] fav) {
        if (fav != null) {
            for (int i = 0; i < fav.length; i++)
                mFavorite[i] = fav[i];
            setFavoriteInt();
        }
        mEditFavorite = true;
    }

    /**
     * Rebuilds the mask from scratch over the first ChannelManager.NUM_FAVORITE_GROUP flags, so
     * cleared flags also clear their bits.
     */
    private void setFavoriteInt() {
        mFavoriteInt = 0;
        for (int i = 0; i < ChannelManager.NUM_FAVORITE_GROUP; i++) {
            if (mFavorite[i] == true)
                mFavoriteInt += (1 << i);
        }
    }

    /**
     * Ignores id, name and type; o must be a non-null ChannelInfo or a cast or null-pointer
     * exception follows.
     */
    public boolean equals(Object o) {
        return mUrl.equals(((ChannelInfo) o).getUrl());
    };

    public void setEditRemoved(boolean isRemoved) {
        mEditRemoved = isRemoved;
    }

    public boolean getEditName() {
        return mEditName;
    }

    public boolean getEditFavorite() {
        return mEditFavorite;
    }

    public boolean getEditRemoved() {
        return mEditRemoved;
    }
}
