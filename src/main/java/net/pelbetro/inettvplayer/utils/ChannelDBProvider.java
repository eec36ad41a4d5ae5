/*
 * Serves a SQLite database of channels, name/value properties, per-channel favorite flags and
 * favorite group names through the Android content provider interface. At startup onCreate picks
 * one of two database and backup locations from system properties and restores the database file
 * from its backup when it is missing. It then opens the file through DBHelper, which creates the
 * four tables on first use and drops and recreates them on an upgrade. query, insert, delete and
 * update all resolve the table from the first URI path segment through getTable, and the URI
 * matcher decides whether a trailing numeric segment limits the call to one row. Every call uses
 * the single handle stored in db, so onCreate must have run first.
 */
package net.pelbetro.inettvplayer.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;

public class ChannelDBProvider extends ContentProvider {
    private static final String TAG = "ChannelDBProvider";
    private static final boolean LOGD = false;

    //database
    private SQLiteDatabase db;
    /**
     * Replaced by a fresh helper in onCreate when the read-only probe of the database file fails.
     */
    private DBHelper dbHelper;
    /**
     * Each channel's type, name and url, keyed by an auto-incremented _id.
     */
    private static final String DATABASE_CREATE_CHANNEL_LIST = "create table channel_list (_id integer primary key autoincrement, " +
                                             "type text not null, " +
                                             "name text not null, " +
                                             "url text not null " +
                                             ");";
    /**
     * One row per channel, keyed by _ch_id, with one tinyint column for each of 18 favorite
     * groups, matching the 18 flags a ChannelInfo holds.
     */
    private static final String DATABASE_CREATE_FAVORITE_LIST = "create table favorite_list (_ch_id integer primary key, " +
                                             "fav_1 tinyint, " +
                                             "fav_2 tinyint, " +
                                             "fav_3 tinyint, " +
                                             "fav_4 tinyint, " +
                                             "fav_5 tinyint, " +
                                             "fav_6 tinyint, " +
                                             "fav_7 tinyint, " +
                                             "fav_8 tinyint, " +
                                             "fav_9 tinyint, " +
                                             "fav_10 tinyint, " +
                                             "fav_11 tinyint, " +
                                             "fav_12 tinyint, " +
                                             "fav_13 tinyint, " +
                                             "fav_14 tinyint, " +
                                             "fav_15 tinyint, " +
                                             "fav_16 tinyint, " +
                                             "fav_17 tinyint, " +
                                             "fav_18 tinyint " +
                                             ");";
    /**
     * A display name for each favorite group, keyed by _fav_id.
     */
    private static final String DATABASE_CREATE_FAVORITE_NAME = "create table favorite_name (_fav_id integer primary key, " +
                                             "name text not null " +
                                             ");";
    /**
     * Name/value pairs with no declared key, so single-row URIs reach these rows only through
     * SQLite's implicit rowid.
     */
    private static final String DATABASE_CREATE_PROPERTY = "create table property (name text not null, value text not null);";
    /**
     * Returned by getType for single-row and whole-table URIs respectively.
     */
    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.example.event";
    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.example.event";
    /**
     * match returns NO_MATCH (-1) for any URI not registered below.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SINGLE_RECORD  = 1;
    private static final int PLURAL_RECORD  = 2;
    
    static {
        // Each of the four tables is registered twice, bare path as PLURAL_RECORD and path plus a
        // numeric segment as SINGLE_RECORD, so a match code says nothing about which table was
        // named; getTable settles that.
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.TABLE_NAME, PLURAL_RECORD);
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.TABLE_NAME + "/#", SINGLE_RECORD);
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.PROP_TABLE_NAME, PLURAL_RECORD);
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.PROP_TABLE_NAME + "/#", SINGLE_RECORD);
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.FAVORITE_LIST_TABLE_NAME, PLURAL_RECORD);
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.FAVORITE_LIST_TABLE_NAME + "/#", SINGLE_RECORD);
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.FAVORITE_NAME_TABLE_NAME, PLURAL_RECORD);
        URI_MATCHER.addURI(DataBase.AUTHORITY, DataBase.FAVORITE_NAME_TABLE_NAME + "/#", SINGLE_RECORD);
    }

    private static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the opened file has no schema yet, and creates all four tables.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(DATABASE_CREATE_CHANNEL_LIST);
            database.execSQL(DATABASE_CREATE_PROPERTY);
            database.execSQL(DATABASE_CREATE_FAVORITE_LIST);
            database.execSQL(DATABASE_CREATE_FAVORITE_NAME);
        }

        /**
         * Keeps no data across versions: every table is dropped and recreated empty, and IF EXISTS
         * lets this run even when a table is absent.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.w(TAG, "DBHelper from version " + oldVersion + " to " + newVersion);
            database.execSQL("DROP TABLE IF EXISTS channel_list");
            database.execSQL("DROP TABLE IF EXISTS property");
            database.execSQL("DROP TABLE IF EXISTS favorite_list");
            database.execSQL("DROP TABLE IF EXISTS favorite_name");
            onCreate(database);
        }

        /**
         * Returns true only if the file at the chosen path opens read-only; a missing or
         * unreadable file raises SQLiteException, which is swallowed and yields false. The handle
         * is closed at once, so this is only a probe, and it picks the path by the same property
         * test as getDbName.
         */
        private boolean checkDataBase() {
            SQLiteDatabase checkDB = null;
            String myPath = DataBase.DATABASE_PATH_NAME;
            
            try {
                if(SystemProperties.get("ro.inettv.permanent", "false").equals("true")
                    || SystemProperties.get("ro.buyer.name", "").equals("hitech")) {
                    myPath = DataBase.DATABASE_PATH_NAME_NEW;
                }   

                checkDB = SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {
            }

            if (checkDB != null) {
                checkDB.close();
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the _NEW path when ro.inettv.permanent is "true" or ro.buyer.name is "hitech",
     * otherwise the default path; this is the same test that sets the permanent flag in onCreate,
     * so the file restored there is the one the helper opens.
     */
    private String getDbName() {
        String name = DataBase.DATABASE_PATH_NAME;
        boolean isHitech = SystemProperties.get("ro.buyer.name", "").equals("hitech");

        if(SystemProperties.get("ro.inettv.permanent", "false").equals("true")
            || isHitech) {
            name = DataBase.DATABASE_PATH_NAME_NEW;
        }
        
        return name;
    }

    private int getDbVersion() {
        return db.getVersion();
    }

    /**
     * For a URI whose path is FAVORITE_NAME_TABLE_NAME/4 this returns FAVORITE_NAME_TABLE_NAME; a
     * URI with no path segments gives null, which fails the check too, so only the four table
     * names reach the database calls.
     */
    private static String getTable(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!DataBase.TABLE_NAME.equals(table) && !DataBase.PROP_TABLE_NAME.equals(table)
                && !DataBase.FAVORITE_LIST_TABLE_NAME.equals(table) && !DataBase.FAVORITE_NAME_TABLE_NAME.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /**
     * If the database file is missing and a backup copy exists, the backup is copied into place
     * before opening. Otherwise the existing file is made readable and writable by its owner, the
     * app, and no one else is given access.
     */
    @Override
    public boolean onCreate() {
        boolean permanent = false;

        if(SystemProperties.get("ro.inettv.permanent", "false").equals("true")
            || SystemProperties.get("ro.buyer.name", "").equals("hitech")) {
            Log.d(TAG,"permanent on");
            permanent = true;
        }
            
        // Restore the database from the backup copy when it is missing
        File DbOriginal = new File(permanent ? DataBase.DATABASE_BACKUP_PATH_NAME_NEW :
		            DataBase.DATABASE_BACKUP_PATH_NAME);
        try{
            File DbDir = new File(permanent ? DataBase.DATABASE_PATH_NEW :
		            DataBase.DATABASE_PATH);
            if (DbDir != null && !DbDir.exists() && DbOriginal != null && DbOriginal.exists()) {
                DbDir.mkdirs();
                DbDir.setReadable(true, true);
                DbDir.setWritable(true, true);

                if(permanent) {
                    Utils.copy(DataBase.DATABASE_BACKUP_PATH_NAME_NEW, DataBase.DATABASE_PATH_NAME_NEW);
                }
                else {
                    Utils.copy(DataBase.DATABASE_BACKUP_PATH_NAME, DataBase.DATABASE_PATH_NAME);
                }
            }

   	        File DbFile = new File(permanent ? DataBase.DATABASE_PATH_NAME_NEW :
		            DataBase.DATABASE_PATH_NAME);

	        // Covers a directory that exists with its file missing. After the block above has
	        // copied the backup, the file now exists, so only the else branch runs and sets owner
	        // read and write.
	        if (DbFile != null && !DbFile.exists() && DbOriginal != null && DbOriginal.exists()) {
                if(permanent) {
                    Utils.copy(DataBase.DATABASE_BACKUP_PATH_NAME_NEW, DataBase.DATABASE_PATH_NAME_NEW);
                }
                else {
                    Utils.copy(DataBase.DATABASE_BACKUP_PATH_NAME, DataBase.DATABASE_PATH_NAME);
                }
	        } else {
                if(DbFile != null) {
                    DbFile.setReadable(true, true);
                    DbFile.setWritable(true, true);
                }
            }
        }catch(Exception ioe){
            ioe.printStackTrace();
         }

        // Constructing the helper does not open the file; that happens in the probe and in
        // getWritableDatabase below.
        dbHelper = new DBHelper(getContext(), getDbName(), null, DataBase.DATABASE_VERSION);

        boolean dbExist = dbHelper.checkDataBase();

        // On a failed probe the restore step runs again: a missing file is copied from backup, an
        // existing one only gets owner read and write. A new helper is then built for the same
        // path.
        if (!dbExist) {
            Log.d(TAG, "DB is corrupted");
            dbHelper.close();

            File DbFile = new File(permanent ? DataBase.DATABASE_PATH_NAME_NEW :
		            DataBase.DATABASE_PATH_NAME);

    	    if (DbFile != null && !DbFile.exists() && DbOriginal != null && DbOriginal.exists()) {
                    if(permanent) {
                        Utils.copy(DataBase.DATABASE_BACKUP_PATH_NAME_NEW, DataBase.DATABASE_PATH_NAME_NEW);
                    }
                    else {
                        Utils.copy(DataBase.DATABASE_BACKUP_PATH_NAME, DataBase.DATABASE_PATH_NAME);
                    }
    	    } else {
                if(DbFile != null) {
                        DbFile.setReadable(true, true);
                        DbFile.setWritable(true, true);
                }
		    }
            
	        dbHelper = new DBHelper(getContext(), getDbName(), null, DataBase.DATABASE_VERSION);
        } 

        // Falls back to a read-only handle when a writable one cannot be had, in which case later
        // writes fail; if the read-only open throws as well, the exception leaves onCreate.
        try {
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }

        return (db == null)? false:true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables(getTable(uri));
        
        // The # pattern admits only digits, so the appended id is numeric. Single-row URIs filter
        // on the row id, which each table's integer primary key stands for (property has none).
        if (URI_MATCHER.match(uri) == SINGLE_RECORD) {
            qBuilder.appendWhere("rowid = " + uri.getPathSegments().get(1));
        }
        // Any exception from the query or from registering the notification URI is printed and
        // null is returned instead of being thrown.
        Cursor cursor = null;
        try{
            cursor = qBuilder.query(db, projection, selection,
                    selectionArgs, null, null, sortOrder);
            // Cursor observers cover descendant URIs, so insert's notification on table/<id> also
            // reaches a cursor registered on the table URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch(Exception ex) {
            ex.printStackTrace();
            cursor = null;
        }
        
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the match code matters here; no check is made that the table exists.
        switch (URI_MATCHER.match(uri)) {
        case SINGLE_RECORD:
            return CONTENT_ITEM_TYPE;
        case PLURAL_RECORD:
            return CONTENT_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        // insertOrThrow raises an SQLException on a constraint failure instead of returning -1, so
        // callers see the error. A new rowid of 7 on a table URI gives table/7.
        id = db.insertOrThrow(getTable(uri), null, values);
        Uri newUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A single-row URI deletes only its row among those the selection picks. The result is
        // the number of rows removed.
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
        case SINGLE_RECORD:
            // A selection "type = ?" with args {"tv"} on URI TABLE_NAME/5 becomes "(type = ?) AND
            // (rowid = ?)" with args {"tv", "5"}; a null selection leaves just "rowid = ?".
            selection = DatabaseUtils.concatenateWhere(selection, "rowid = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)});
            // falls through
        case PLURAL_RECORD:
            // On a table URI with a null selection every row of that table is removed.
            count = db.delete(getTable(uri), selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
            
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // The URI selects the table; a row id in it limits the change to that row among those the
        // selection picks.
        if (URI_MATCHER.match(uri) == SINGLE_RECORD) {
            selection = DatabaseUtils.concatenateWhere(selection, "rowid = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)});
        }
        // Returns the number of rows changed; a null selection on a table URI updates every row.
        int updates = db.update(getTable(uri), values, selection,
                selectionArgs);
        
        return updates;
    }
}
