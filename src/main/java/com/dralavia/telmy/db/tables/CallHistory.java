/*
 * Opens the call-history SQLite file through SQLiteOpenHelper, which runs onCreate the first time
 * the file is opened and onUpgrade when the stored version is below DATABASE_VERSION. Table and
 * column names come from ContentDescriptor.CallHistory, so the schema and the provider that
 * queries it use the same names.
 */
package com.dralavia.telmy.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class CallHistory extends SQLiteOpenHelper
{
	private static final String	DATABASE_NAME		= "callhistory.db";
	private static final int	DATABASE_VERSION	= 1;

	public CallHistory(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT keeps ids of deleted rows from being reused, and UNIQUE ... ON CONFLICT
		// REPLACE makes an insert that carries an existing _id replace that row instead of
		// failing.
		db.execSQL("CREATE TABLE "
				+ ContentDescriptor.CallHistory.NAME
				+ " ( "
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ContentDescriptor.CallHistory.Cols.NUMBER
				+ " TEXT NOT NULL, "
				+ ContentDescriptor.CallHistory.Cols.DATE
				+ " TEXT NOT NULL ,"
				+ " UNIQUE ("
				+ BaseColumns._ID
				+ ") ON CONFLICT REPLACE"
				+ ")");
		db.execSQL("CREATE INDEX "
				+ ContentDescriptor.CallHistory.Cols.DATE
				+ " ON "
				+ ContentDescriptor.CallHistory.NAME
				+ "("
				+ ContentDescriptor.CallHistory.Cols.DATE
				+ ") ");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < newVersion)
		{
			// Dropping the table also drops its date index, so onCreate can create both again
			// without a name clash; every stored call-history row is lost.
			db.execSQL("DROP TABLE IF EXISTS " + ContentDescriptor.CallHistory.NAME);
			onCreate(db);
		}
	}
}
