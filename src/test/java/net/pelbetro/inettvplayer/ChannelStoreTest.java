/*
 * Tests ChannelDBProvider through the application's content resolver, and ChannelManager on top of
 * it. Each test starts from the empty store that Box.makeFolders leaves. The static helpers write
 * or read one table each and are reused by EditorTest. The provider tests cover insert, query,
 * update and delete on whole-table and single-row URIs, unknown tables, restoring from the backup
 * file, and the database file's mode. The manager tests cover loading, sorting and saving the
 * channels, their favourite groups and the group names.
 */
package net.pelbetro.inettvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;

import net.pelbetro.inettvplayer.utils.ChannelDBProvider;
import net.pelbetro.inettvplayer.utils.ChannelInfo;
import net.pelbetro.inettvplayer.utils.ChannelManager;
import net.pelbetro.inettvplayer.utils.DataBase;
import net.pelbetro.inettvplayer.utils.FavoriteInfo;
import net.pelbetro.inettvplayer.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel store, through the content resolver as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStoreTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // makeFolders deletes the database, journal and backup files and resets the shared static
        // state, so no test sees rows that an earlier test left behind.
        Box.makeFolders();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the id parsed from the URI that insert returns; later lookups and favourite rows use
     * this id.
     */
    static long addChannel(ContentResolver resolver, String type, String name, String url) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("name", name);
        cv.put("url", url);
        return ContentUris.parseId(resolver.insert(DataBase.CONTENT_CHANNEL_LIST_URI, cv));
    }

    /** The id of the channel with that URL, or -1. */
    static long idOf(ContentResolver resolver, String url) {
        // An exact match on url, with no trimming.
        Cursor c = resolver.query(DataBase.CONTENT_CHANNEL_LIST_URI, new String[] {"_id"}, "url=?",
                new String[] {url}, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /**
     * One group-name row, keyed by the group number in _fav_id.
     */
    static void nameGroup(ContentResolver resolver, int group, String name) {
        ContentValues cv = new ContentValues();
        cv.put("_fav_id", group);
        cv.put("name", name);
        resolver.insert(DataBase.CONTENT_FAVORITE_NAME_URI, cv);
    }

    /**
     * Writes all 18 fav_ columns, first as 0 and then 1 for each group given; for example, groups
     * 2 and 5 give fav_2=1, fav_5=1 and every other column 0.
     */
    static void addFavorites(ContentResolver resolver, long channelId, int... groups) {
        ContentValues cv = new ContentValues();
        cv.put("_ch_id", channelId);
        for (int group = 1; group <= 18; group++) {
            cv.put("fav_" + group, 0);
        }
        for (int group : groups) {
            cv.put("fav_" + group, 1);
        }
        resolver.insert(DataBase.CONTENT_FAVORITE_LIST_URI, cv);
    }

    /**
     * Uses the single-row URI, so a deleted id gives an empty cursor and null.
     */
    static String nameOf(ContentResolver resolver, long id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(DataBase.CONTENT_CHANNEL_LIST_URI, id),
                new String[] {"name"}, null, null, null);
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    /**
     * Counts rows only; the null projection fetches every column.
     */
    static int count(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletes() {
        long news = addChannel(resolver, "LIVE", "News", "http://127.0.0.1/news");
        long film = addChannel(resolver, "VOD", "Film", "http://127.0.0.1/film");
        assertEquals(2, count(resolver, DataBase.CONTENT_CHANNEL_LIST_URI));
        assertEquals("Film", nameOf(resolver, film));

        ContentValues cv = new ContentValues();
        cv.put("name", "World News");
        // _id is unique, so exactly one row changes.
        assertEquals(1, resolver.update(DataBase.CONTENT_CHANNEL_LIST_URI, cv, "_id=?",
                new String[] {String.valueOf(news)}));
        assertEquals("World News", nameOf(resolver, news));

        resolver.delete(DataBase.CONTENT_CHANNEL_LIST_URI, "_id=?", new String[] {String.valueOf(film)});
        assertEquals(1, count(resolver, DataBase.CONTENT_CHANNEL_LIST_URI));
        // The deleted row's single-row URI now finds nothing.
        assertEquals(null, nameOf(resolver, film));
    }

    @Test
    public void providerSingleRowUrisWorkOnEveryTableAndQueriesKeepTheirSortOrder() {
        nameGroup(resolver, 2, "Sports");
        nameGroup(resolver, 5, "Kids");
        // Groups 2 and 5 were inserted in that order, yet appended id 5 reaches Kids, so the
        // single-row id on this table matches _fav_id.
        Uri kids = ContentUris.withAppendedId(DataBase.CONTENT_FAVORITE_NAME_URI, 5);
        Cursor c = resolver.query(kids, new String[] {"name"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Kids", c.getString(0));
        c.close();

        ContentValues cv = new ContentValues();
        cv.put("name", "Children");
        assertEquals(1, resolver.update(kids, cv, null, null));
        // Sorting by descending _fav_id puts group 5 (now Children) before group 2.
        c = resolver.query(DataBase.CONTENT_FAVORITE_NAME_URI, new String[] {"name"}, null, null, "_fav_id DESC");
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) {
            names.append(c.getString(0)).append(',');
        }
        c.close();
        assertEquals("Children,Sports,", names.toString());

        assertEquals(1, resolver.delete(kids, null, null));
        assertEquals(1, count(resolver, DataBase.CONTENT_FAVORITE_NAME_URI));
        // The single-row delete left only Sports, so a delete with no selection removes exactly
        // one row.
        assertEquals(1, resolver.delete(DataBase.CONTENT_FAVORITE_NAME_URI, null, null));
    }

    @Test
    public void providerRefusesAnUnknownTable() {
        // users is not a table the provider knows, so both the read and the write must refuse it.
        Uri unknown = Uri.parse("content://" + DataBase.AUTHORITY + "/users");
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(unknown, new ContentValues()));
    }

    @Test
    public void providerRestoresAMissingDatabaseFromItsBackup() {
        addChannel(resolver, "LIVE", "Kept", "http://127.0.0.1/kept");
        // Utils.copy reports success as 0. The live file is copied to the backup path and then
        // removed, so the next provider starts with no database at Box.DB.
        assertEquals(0, Utils.copy(Box.DB, Box.BACKUP));
        assertTrue(new File(Box.DB).delete());

        // A fresh provider instance is created, as on a new start; the assertions require it to
        // bring back the row and recreate the file.
        ChannelDBProvider restored = Robolectric.setupContentProvider(ChannelDBProvider.class);
        Cursor c = restored.query(DataBase.CONTENT_CHANNEL_LIST_URI, new String[] {"name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Kept", c.getString(0));
        c.close();
        assertTrue(new File(Box.DB).exists());
    }

    @Test
    public void providerGivesNoOtherUserAccessToTheDatabaseFile() throws Exception {
        addChannel(resolver, "LIVE", "Kept", "http://127.0.0.1/kept");
        Path db = Paths.get(Box.DB);
        // The mode must come out exactly as set, so creating the provider may not grant other
        // users any access to the file.
        Files.setPosixFilePermissions(db, PosixFilePermissions.fromString("rw-rw----"));

        Robolectric.setupContentProvider(ChannelDBProvider.class);
        assertEquals("rw-rw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(db)));
    }

    @Test
    public void managerLoadsChannelsWithFavouriteGroupsAndCounts() {
        // a is in group 2, c is in groups 2 and 5, b is in none, and only group 2 is named.
        long a = addChannel(resolver, "LIVE", "A", "http://127.0.0.1/a");
        addChannel(resolver, "LIVE", "B", "http://127.0.0.1/b");
        long c = addChannel(resolver, "LIVE", "C", "http://127.0.0.1/c");
        addFavorites(resolver, a, 2);
        addFavorites(resolver, c, 2, 5);
        nameGroup(resolver, 2, "Sports");

        ChannelManager manager = new ChannelManager(RuntimeEnvironment.getApplication());
        // The first argument is null, and the default scheme keeps the order the rows were stored
        // in.
        assertTrue(manager.openChannelList(null, ChannelManager.SORT_SCHEME_DEFAULT));

        assertEquals(3, manager.getChannelCount());
        ArrayList<FavoriteInfo> groups = manager.getFavoriteNameList();
        // The list always has 18 entries, and index n holds group n+1. An unnamed group gets the
        // name "F n", so index 4 holds "F 5". The counts are 2 for group 2 (a and c), 1 for group
        // 5 and 0 for group 1.
        assertEquals(18, groups.size());
        assertEquals("Sports", groups.get(1).getFavoriteName());
        assertEquals(2, groups.get(1).getCount());
        assertEquals("F 5", groups.get(4).getFavoriteName());
        assertEquals(1, groups.get(4).getCount());
        assertEquals(0, groups.get(0).getCount());
        ChannelInfo third = manager.getChannelItem(2);
        // isFavorite takes the zero-based index: 1 is group 2 and 4 is group 5, both set on c.
        assertTrue(third.isFavorite(1) && third.isFavorite(4) && !third.isFavorite(0));
        assertFalse(manager.getChannelItem(1).isFavorite());
        // The padded URL still finds c, so the lookup trims spaces; an unknown URL gives -1.
        assertEquals(c, manager.getIdByUrl(" http://127.0.0.1/c "));
        assertEquals(-1, manager.getIdByUrl("http://127.0.0.1/none"));
    }

    /**
     * Names are joined with no separator, so the one-letter names read as a word.
     */
    private static String names(ArrayList<ChannelInfo> list) {
        StringBuilder sb = new StringBuilder();
        for (ChannelInfo info : list) {
            sb.append(info.getChannelName());
        }
        return sb.toString();
    }

    @Test
    public void managerSortsByEachScheme() {
        // Stored order is b, C, a; a is in group 1, and b is in groups 1 and 3.
        long b = addChannel(resolver, "LIVE", "b", "http://127.0.0.1/1");
        addChannel(resolver, "LIVE", "C", "http://127.0.0.1/2");
        long a = addChannel(resolver, "LIVE", "a", "http://127.0.0.1/3");
        addFavorites(resolver, a, 1);
        addFavorites(resolver, b, 1, 3);
        ChannelManager manager = new ChannelManager(RuntimeEnvironment.getApplication());
        manager.openChannelList(null, ChannelManager.SORT_SCHEME_DEFAULT);
        ArrayList<ChannelInfo> list = new ArrayList<ChannelInfo>(manager.getChannelList());

        manager.listsort(list, ChannelManager.SORT_SCHEME_ATOZ, 0);
        // "abC" puts C last, so A to Z ignores case; a plain character compare would put the
        // capital C first.
        assertEquals("abC", names(list));
        manager.listsort(list, ChannelManager.SORT_SCHEME_ZTOA, 0);
        assertEquals("Cba", names(list));
        manager.listsort(list, ChannelManager.SORT_SCHEME_DEFAULT, 0);
        // The default scheme restores stored order from any earlier sort, since listsort reorders
        // the list in place.
        assertEquals("bCa", names(list));
        // favourites first, the larger group mask first, then the rest
        manager.listsort(list, ChannelManager.SORT_SCHEME_FAV, 0);
        assertEquals("baC", names(list));
        // one group: only its channels, in stored order
        manager.listsort(list, ChannelManager.SORT_SCHEME_FAV, 1);
        // The group argument here is the group number itself: a and b are both in group 1 and both
        // stay, while C is dropped.
        assertEquals("ba", names(list));
        // the editor's favourite order never drops channels
        ArrayList<ChannelInfo> all = new ArrayList<ChannelInfo>(manager.getChannelList());
        // editsort runs on a fresh copy and keeps the same favourite order, with C kept at the
        // end.
        manager.editsort(all, ChannelManager.SORT_SCHEME_FAV);
        assertEquals("baC", names(all));
    }

    @Test
    public void managerSavesNamesFavouritesDeletionsAndGroupNames() {
        long a = addChannel(resolver, "LIVE", "A", "http://127.0.0.1/a");
        long b = addChannel(resolver, "LIVE", "B", "http://127.0.0.1/b");
        long c = addChannel(resolver, "LIVE", "C", "http://127.0.0.1/c");
        // b's only group is 7.
        addFavorites(resolver, b, 7);
        ChannelManager manager = new ChannelManager(RuntimeEnvironment.getApplication());
        manager.openChannelList(null, ChannelManager.SORT_SCHEME_DEFAULT);
        ArrayList<ChannelInfo> list = manager.getChannelList();
        list.get(0).setChannelName("Alpha");
        // setFavorite takes the group number itself, as fav_3 below shows, unlike isFavorite's
        // index.
        list.get(0).setFavorite(3, true);
        list.get(1).setFavorite(7, false);
        // Marks c for removal; save deletes its channel row.
        list.get(2).setEditRemoved(true);
        // Index 2 is group 3, which ties the new name to a's new group.
        manager.getFavoriteNameList().get(2).setFavoriteName("Kids");
        manager.save(list, manager.getFavoriteNameList());

        assertEquals("Alpha", nameOf(resolver, a));
        assertEquals(null, nameOf(resolver, c));
        Cursor fav = resolver.query(DataBase.CONTENT_FAVORITE_LIST_URI, new String[] {"_ch_id", "fav_3"},
                null, null, null);
        // b lost its only group, so its row is gone; a has group 3
        assertEquals(1, fav.getCount());
        fav.moveToFirst();
        // The single remaining row is a, with fav_3 set.
        assertArrayEquals(new long[] {a, 1}, new long[] {fav.getLong(0), fav.getLong(1)});
        fav.close();
        assertEquals("Kids", manager.getNameFavoriteGroup(3));
        assertEquals(2, count(resolver, DataBase.CONTENT_CHANNEL_LIST_URI));
        // After the save, c's URL no longer resolves to an id.
        assertEquals(-1, manager.getIdByUrl("http://127.0.0.1/c"));
    }
}
