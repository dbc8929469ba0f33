/*
 * Exposes the favorites table through the ContentResolver, backed by a Favorites helper created in
 * onCreate. Every call resolves its Uri with the shared ContentDescriptor.URI_MATCHER, and only
 * the whole-table favorites Uri is accepted for insert, query and delete. Writes notify observers
 * of that Uri.
 */
package com.dralavia.telmy.db.tables;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class FavoritesContentProvider extends ContentProvider
{
	/**
	 * Constructing the helper does not open the file; the first getReadableDatabase or
	 * getWritableDatabase call does.
	 */
	private Favorites	dataBase;

	@Override
	public boolean onCreate()
	{
		final Context context = getContext();
		dataBase = new Favorites(context);
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// Tokens of other tables are also registered in this matcher, so they reach default and
		// throw.
		switch (ContentDescriptor.URI_MATCHER.match(uri))
		{
			case ContentDescriptor.Favorites.PATH_TOKEN:
				return ContentDescriptor.Favorites.CONTENT_TYPE_DIR;
			case ContentDescriptor.Favorites.PATH_FOR_ID_TOKEN:
				return ContentDescriptor.Favorites.CONTENT_ITEM_TYPE;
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
		// favorites/3 matches PATH_FOR_ID_TOKEN, not PATH_TOKEN, and is rejected here.
		if (token != ContentDescriptor.Favorites.PATH_TOKEN)
			throw new UnsupportedOperationException("URI: " + uri
					+ " not supported.");

		long id = db.insert(ContentDescriptor.Favorites.NAME, null, values);

		getContext().getContentResolver().notifyChange(uri, null);

		return ContentDescriptor.Favorites.CONTENT_URI.buildUpon()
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
			case ContentDescriptor.Favorites.PATH_TOKEN:
			{
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables(ContentDescriptor.Favorites.NAME);

				Cursor c = qb.query(db, projection, selection, selectionArgs,
						null, null, sortOrder);
				return c;
			}
			default:
				// Single-row and foreign Uris return a null cursor instead of throwing.
				return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		// Always reports 0 rows changed and touches nothing.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		final SQLiteDatabase db = dataBase.getWritableDatabase();

		int token = ContentDescriptor.URI_MATCHER.match(uri);
		if (token != ContentDescriptor.Favorites.PATH_TOKEN)
			throw new UnsupportedOperationException("URI: " + uri
					+ " not supported.");

		// With a null selection every favorite is removed; count is how many rows went.
		int count = db.delete(ContentDescriptor.Favorites.NAME, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

}
