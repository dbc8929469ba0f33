/*
 * Creates and versions the favorites SQLite file, which holds one table of numbers, each with an
 * integer position that is indexed for ordering.
 */
package com.dralavia.telmy.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class Favorites extends SQLiteOpenHelper
{
	private static final String	DATABASE_NAME		= "favorites.db";
	private static final int	DATABASE_VERSION	= 1;

	public Favorites(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Number and position are both NOT NULL, so an insert missing either one fails and the
		// provider returns a Uri ending in -1.
		db.execSQL("CREATE TABLE "
				+ ContentDescriptor.Favorites.NAME
				+ " ( "
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ContentDescriptor.Favorites.Cols.NUMBER
				+ " TEXT NOT NULL, "
				+ ContentDescriptor.Favorites.Cols.POSITION
				+ " INTEGER NOT NULL,"
				+ " UNIQUE ("
				+ BaseColumns._ID
				+ ") ON CONFLICT REPLACE"
				+ ")");
		db.execSQL("CREATE INDEX "
				+ ContentDescriptor.Favorites.Cols.POSITION
				+ " ON "
				+ ContentDescriptor.Favorites.NAME
				+ "("
				+ ContentDescriptor.Favorites.Cols.POSITION
				+ ") ");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < newVersion)
		{
			// Dropping the table removes its position index as well, so onCreate can recreate
			// both; existing favorites are discarded.
			db.execSQL("DROP TABLE IF EXISTS " + ContentDescriptor.Favorites.NAME);
			onCreate(db);
		}
	}
}
