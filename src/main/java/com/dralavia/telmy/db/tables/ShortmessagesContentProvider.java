/*
 * Exposes the short-message table through the ContentResolver, backed by a Shortmessages helper
 * created in onCreate. Each call matches its Uri against the shared ContentDescriptor.URI_MATCHER
 * and works only on the whole-table shortmessages Uri. Unlike the other two providers, it also
 * supports update, so stored rows can be changed in place. Insert, update and delete all notify
 * observers of the Uri they were given.
 */
package com.dralavia.telmy.db.tables;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ShortmessagesContentProvider extends ContentProvider
{
	/**
	 * Created in onCreate; the file opens lazily on the first database request.
	 */
	private Shortmessages	dataBase;

	@Override
	public boolean onCreate()
	{
		final Context context = getContext();
		dataBase = new Shortmessages(context);
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// Favorites and call-history tokens share this matcher, so their Uris reach default and
		// throw.
		switch (ContentDescriptor.URI_MATCHER.match(uri))
		{
			case ContentDescriptor.Shortmessages.PATH_TOKEN:
				return ContentDescriptor.Shortmessages.CONTENT_TYPE_DIR;
			case ContentDescriptor.Shortmessages.PATH_FOR_ID_TOKEN:
				return ContentDescriptor.Shortmessages.CONTENT_ITEM_TYPE;
			default:
				throw new UnsupportedOperationException(
						"URI " + uri + " is not supported.");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		final SQLiteDatabase db = dataBase.getWritableDatabase();

		int token = ContentDescriptor.URI_MATCHER.match(uri);
		// shortmessages/9 matches PATH_FOR_ID_TOKEN and is refused; only the list Uri can insert.
		if (token != ContentDescriptor.Shortmessages.PATH_TOKEN)
			throw new UnsupportedOperationException("URI: " + uri
					+ " not supported.");

		long id = db.insert(ContentDescriptor.Shortmessages.NAME, null, values);

		getContext().getContentResolver().notifyChange(uri, null);

		return ContentDescriptor.Shortmessages.CONTENT_URI.buildUpon()
				.appendPath(String.valueOf(id)).build();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		final SQLiteDatabase db = dataBase.getReadableDatabase();
		int token = ContentDescriptor.URI_MATCHER.match(uri);
		switch (token)
		{
			case ContentDescriptor.Shortmessages.PATH_TOKEN:
			{
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables(ContentDescriptor.Shortmessages.NAME);

				Cursor c = qb.query(db, projection, selection, selectionArgs,
						null, null, sortOrder);
				return c;
			}
			default:
				// Any Uri other than the list Uri yields a null cursor.
				return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		final SQLiteDatabase db = dataBase.getWritableDatabase();

		int token = ContentDescriptor.URI_MATCHER.match(uri);
		// Updates, like inserts and deletes, must go through the list Uri, with the rows picked by
		// selection rather than by an id in the path.
		if (token != ContentDescriptor.Shortmessages.PATH_TOKEN)
			throw new UnsupportedOperationException("URI: " + uri
					+ " not supported.");

		// The values are written to every row that selection matches, or to every row if selection
		// is null; count is the number of rows changed.
		int count = db.update(ContentDescriptor.Shortmessages.NAME, values, selection, selectionArgs);

		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		final SQLiteDatabase db = dataBase.getWritableDatabase();

		int token = ContentDescriptor.URI_MATCHER.match(uri);
		if (token != ContentDescriptor.Shortmessages.PATH_TOKEN)
			throw new UnsupportedOperationException("URI: " + uri
					+ " not supported.");

		// A null selection clears the whole table; count is the number of rows deleted.
		int count = db.delete(ContentDescriptor.Shortmessages.NAME, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

}
