/*
 * Defines a SQLite schema of version 1 with two tables: a key-value table whose two text columns
 * are both required, and a table of numbered manufacturer names.
 */
package garteto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper
	  extends SQLiteOpenHelper
	{
	  /**
	   * Column names of the key-value table.
	   */
	  public static final String[] columns = { "KEY", "VALUE" };
	  
	  public DatabaseHelper(Context context)
	  {
	    super(context, "fingpay_microatm", null, 1);
	  }
	  
	  public final void onCreate(SQLiteDatabase sqLiteDatabase)
	  {
	    sqLiteDatabase.execSQL("create table sharedpreferences(SHARED_PREF_KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,KEY text not null, VALUE text not null);");
	    sqLiteDatabase.execSQL("create table MICROATM_MANUFACTURER(MICROATM_MANUFACTURER_KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,MICROATM_MANUFACTURER_COLUMN_ID INTEGER, MICROATM_MANUFACTURER_COLUMN_NAME TEXT );");
	  }
	  
	  /**
	   * An upgrade drops both tables and recreates them empty, so every stored row is lost.
	   */
	  public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	  {
	    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sharedpreferences");
	    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS MICROATM_MANUFACTURER");
	    onCreate(sqLiteDatabase);
	  }
	}
