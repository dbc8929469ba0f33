/*
 * Creates and versions the short-message SQLite file, which holds one table of messages keyed by
 * number and date with two integer flags. Three indexes support lookups by date, by number, and by
 * number then date. Any upgrade rebuilds the table from scratch.
 */
package com.dralavia.telmy.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class Shortmessages extends SQLiteOpenHelper
{
	private static final String	DATABASE_NAME		= "shortmessages.db";
	/**
	 * At version 3, a file stored at version 1 or 2 passes through onUpgrade and loses its rows.
	 */
	private static final int	DATABASE_VERSION	= 3;

	public Shortmessages(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// All five data columns are NOT NULL, so an insert must supply number, date, message and
		// both flags or it fails.
		db.execSQL("CREATE TABLE "
				+ ContentDescriptor.Shortmessages.NAME
				+ " ( "
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ContentDescriptor.Shortmessages.Cols.NUMBER
				+ " TEXT NOT NULL, "
				+ ContentDescriptor.Shortmessages.Cols.DATE
				+ " TEXT NOT NULL, "
				+ ContentDescriptor.Shortmessages.Cols.MESSAGE
				+ " TEXT NOT NULL, "
				+ ContentDescriptor.Shortmessages.Cols.IS_SEND
				+ " INT NOT NULL ,"
				+ ContentDescriptor.Shortmessages.Cols.IN_COMING
				+ " INT NOT NULL ,"
				+ " UNIQUE ("
				+ BaseColumns._ID
				+ ") ON CONFLICT REPLACE"
				+ ")");
		db.execSQL("CREATE INDEX "
				+ ContentDescriptor.Shortmessages.Cols.DATE
				+ " ON "
				+ ContentDescriptor.Shortmessages.NAME
				+ "("
				+ ContentDescriptor.Shortmessages.Cols.DATE
				+ ")");
		db.execSQL("CREATE INDEX "
				+ ContentDescriptor.Shortmessages.Cols.NUMBER
				+ " ON "
				+ ContentDescriptor.Shortmessages.NAME
				+ "("
				+ ContentDescriptor.Shortmessages.Cols.NUMBER
				+ ")");
		// The composite index serves lookups that filter on number and order by date; its name
		// joins both column names with an underscore.
		db.execSQL("CREATE INDEX "
				+ ContentDescriptor.Shortmessages.Cols.NUMBER
				+ "_"
				+ ContentDescriptor.Shortmessages.Cols.DATE
				+ " ON "
				+ ContentDescriptor.Shortmessages.NAME
				+ "("
				+ ContentDescriptor.Shortmessages.Cols.NUMBER
				+ ", "
				+ ContentDescriptor.Shortmessages.Cols.DATE
				+ ")");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < newVersion)
		{
			// Dropping the table also drops its three indexes, which lets onCreate recreate them
			// under the same names.
			db.execSQL("DROP TABLE IF EXISTS " + ContentDescriptor.Shortmessages.NAME);
			onCreate(db);
		}
	}
}
