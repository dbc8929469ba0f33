/*
 * Holds the authorities, content Uris, match tokens, MIME strings and column names for the
 * favorites, call-history and short-message tables. Each nested class supplies the constants that
 * both its SQLiteOpenHelper schema and its ContentProvider read. buildUriMatcher registers each
 * table's list and single-row patterns in one UriMatcher that all three providers share, which is
 * why the tokens must not overlap.
 */
package com.dralavia.telmy.db.tables;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public class ContentDescriptor
{
	/**
	 * Each authority is this prefix plus a table name, for example
	 * com.dralavia.telmy.contentprovider.favorites.
	 */
	public static final String AUTHORITY_PREFIX = "com.dralavia.telmy.contentprovider.";

	public static final String AUTHORITY_FAVORITES = AUTHORITY_PREFIX + "favorites";
	public static final String AUTHORITY_CALL_HISTORY = AUTHORITY_PREFIX + "callhistory";
	public static final String AUTHORITY_SHORTMESSAGES = AUTHORITY_PREFIX + "shortmessages";

	private static final Uri BASE_URI_FAVS = Uri.parse("content://"
	+ AUTHORITY_FAVORITES);
	
	private static final Uri BASE_URI_SHORTMESSAGES = Uri.parse("content://"
			+ AUTHORITY_SHORTMESSAGES);
	
	private static final Uri BASE_URI_HISTORY = Uri.parse("content://"
			+ AUTHORITY_CALL_HISTORY);

	/**
	 * No instances can be created; every member is static.
	 */
	private ContentDescriptor()
	{
	};

	/**
	 * A Uri with no registered pattern returns UriMatcher.NO_MATCH (-1), which equals none of the
	 * tokens, so each provider falls to its default branch.
	 */
	private static UriMatcher buildUriMatcher()
	{
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Favorites
		matcher.addURI(AUTHORITY_FAVORITES, Favorites.PATH, Favorites.PATH_TOKEN);

		// The * in PATH_FOR_ID matches any single path segment, so favorites/12 and favorites/abc
		// both give PATH_FOR_ID_TOKEN.
		matcher.addURI(AUTHORITY_FAVORITES, Favorites.PATH_FOR_ID,
				Favorites.PATH_FOR_ID_TOKEN);

		// CallHistory
		matcher.addURI(AUTHORITY_CALL_HISTORY, CallHistory.PATH, CallHistory.PATH_TOKEN);

		matcher.addURI(AUTHORITY_CALL_HISTORY, CallHistory.PATH_FOR_ID,
				CallHistory.PATH_FOR_ID_TOKEN);
		
		// Shortmessages
		matcher.addURI(AUTHORITY_SHORTMESSAGES, Shortmessages.PATH, Shortmessages.PATH_TOKEN);
		
		matcher.addURI(AUTHORITY_SHORTMESSAGES, Shortmessages.PATH_FOR_ID,
				Shortmessages.PATH_FOR_ID_TOKEN);
		
		
		return matcher;
	}

	/**
	 * Built once when ContentDescriptor is initialized; after that the providers only call match
	 * on it.
	 */
	public static final UriMatcher	URI_MATCHER	= buildUriMatcher();

	/*********************
	 * Favorites
	 ********************/

	public static class Favorites
	{

		// URI

		public static final String	NAME		= "favorites";
		/**
		 * The table name doubles as the Uri path, so the list Uri ends in /favorites.
		 */
		public static final String	PATH		= NAME;
		public static final String	PATH_FOR_ID	= NAME + "/*";

		public static final Uri		CONTENT_URI	= BASE_URI_FAVS.buildUpon()
														.appendPath(PATH)
														.build();

		/**
		 * One matcher holds every table's tokens, so these must stay distinct across tables:
		 * 100/200, 300/400 and 500/501.
		 */
		public static final int		PATH_TOKEN			= 100;
		public static final int		PATH_FOR_ID_TOKEN	= 200;

		// Content type
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/com.dralavia.telmy.app";
		/**
		 * All three tables use the same two MIME strings, so getType separates a list from a
		 * single row but not one table from another.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.dralavia.telmy.app";

		// Field names and types
		public static class Cols
		{
			public static final String	ID		= BaseColumns._ID; // int
			public static final String	NUMBER	= "favorite_number"; // String
			public static final String	POSITION	= "favorite_position"; // int
			
		}
	}
	
	
	/*********************
	 * CallHistory
	 ********************/

	public static class CallHistory
	{

		// URI

		public static final String	NAME		= "callhistory";
		public static final String	PATH		= NAME;
		public static final String	PATH_FOR_ID	= NAME + "/*";

		public static final Uri		CONTENT_URI	= BASE_URI_HISTORY.buildUpon()
																	.appendPath(PATH)
																	.build();

		public static final int		PATH_TOKEN			= 300;
		public static final int		PATH_FOR_ID_TOKEN	= 400;

		// Content type
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/com.dralavia.telmy.app"; // directory
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.dralavia.telmy.app";

		// Field names and types
		public static class Cols
		{
			public static final String	ID		= BaseColumns._ID; // int
			public static final String	NUMBER	= "callhistory_number"; // String
			/**
			 * Stored as TEXT, so sorting on this column compares strings, not numbers.
			 */
			public static final String	DATE		= "callhistory_date"; // String
			
		}
	}
	
	
	/*********************
	 * Shortmessages
	 ********************/

	public static class Shortmessages
	{

		// URI

		public static final String	NAME		= "shortmessages";
		public static final String	PATH		= NAME;
		public static final String	PATH_FOR_ID	= NAME + "/*";

		public static final Uri		CONTENT_URI	= BASE_URI_SHORTMESSAGES.buildUpon()
																	.appendPath(PATH)
																	.build();
		
		public static final int		PATH_TOKEN			= 500;
		public static final int		PATH_FOR_ID_TOKEN	= 501;

		// Content type
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/com.dralavia.telmy.app"; // directory
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.dralavia.telmy.app";

		// Field names and types
		public static class Cols
		{
			public static final String	ID		= BaseColumns._ID; // int
			public static final String	NUMBER	= "shortmessage_number"; // String
			public static final String	DATE		= "shortmessage_date"; // String
			public static final String	MESSAGE		= "shortmessage_message"; // String
			/**
			 * Both flags are INT NOT NULL columns in Shortmessages.onCreate, so every insert has
			 * to supply them.
			 */
			public static final String	IS_SEND		= "shortmessage_send"; // int
			public static final String	IN_COMING		= "shortmessage_incoming"; // int
		}
	}
}
