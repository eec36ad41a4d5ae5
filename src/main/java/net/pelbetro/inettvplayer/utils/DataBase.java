package net.pelbetro.inettvplayer.utils;

import android.net.Uri;

public class DataBase {

	public static final String PROP_TABLE_NAME = "property";
	public static final String TABLE_NAME = "channel_list";
	public static final String FAVORITE_LIST_TABLE_NAME = "favorite_list";
	public static final String FAVORITE_NAME_TABLE_NAME = "favorite_name";

	public static final String ROOT_DIR = "/data/data/net.pelbetro.inettvplayer";
	public static final String DATABASE_PATH = ROOT_DIR + "/" + "databases";
	public static final String DATABASE_NAME = "net_channel_db.db";
	/**
	 * Resolves to "/data/data/net.pelbetro.inettvplayer/databases/net_channel_db.db".
	 */
	public static final String DATABASE_PATH_NAME = DATABASE_PATH + "/"+ DATABASE_NAME;
	public static final int DATABASE_VERSION = 1;
	
	public static final String BACKUP_DIR = "/data/_pref/";
	/**
	 * BACKUP_DIR already ends in a slash, so the file name is appended directly.
	 */
	public static final String DATABASE_BACKUP_PATH_NAME = BACKUP_DIR+ DATABASE_NAME;
	
	public static final String AUTHORITY = "net.inndodigital.inettvplayer.provider";
	
	public static final Uri CONTENT_CHANNEL_LIST_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	public static final Uri CONTENT_PROPERTY_URI = Uri.parse("content://" + AUTHORITY + "/" + PROP_TABLE_NAME);
	public static final Uri CONTENT_FAVORITE_LIST_URI = Uri.parse("content://" + AUTHORITY + "/" + FAVORITE_LIST_TABLE_NAME);
	public static final Uri CONTENT_FAVORITE_NAME_URI = Uri.parse("content://" + AUTHORITY + "/" + FAVORITE_NAME_TABLE_NAME);
	
	
	public static final String DATABASE_PATH_NEW = "/sdcard/";
	public static final String DATABASE_NAME_NEW = "." + DATABASE_NAME;
	public static final String DATABASE_PATH_NAME_NEW = DATABASE_PATH_NEW + DATABASE_NAME_NEW;
	public static final String DATABASE_BACKUP_PATH_NAME_NEW = "/data/inno_dtv_backup/" + DATABASE_NAME_NEW;
}
