/*
 * Wraps the helper's database in a small key-value store on the sharedpreferences table. Each
 * KeyValueStore call opens the database, runs one statement and closes the helper again, so nested
 * calls reopen it. For example, put2 calls findId, whose close shuts the database, and insert or
 * update then opens it anew. Errors inside the store are swallowed, so reads fall back to defaults
 * and writes may do nothing.
 */
package garteto;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fingpay.microatmsdk.utils.Utils;

public final class DatabaseManager
{
  public Reserved reserved;
  public KeyValueStore keyValues;
  private DatabaseHelper helper;
  SQLiteDatabase database;
  
  public DatabaseManager(Context context)
  {
	  // If either error is caught here, the fields after the failing step stay null.
	  try
	  {
	    helper = new DatabaseHelper(context);
	    keyValues = new KeyValueStore();
	    reserved = new Reserved();
	  } catch (SQLiteException e) {
		  
	  } catch (VerifyError vrError) {
		  
	  } 
   }
	    
 
	  public final class KeyValueStore
	  {
	    public KeyValueStore() {}
	    
	    /**
	     * Writes a value under a key. A blank value is stored as empty, and a blank key writes
	     * nothing. A key with no row is inserted, otherwise its rows are updated. A lookup error
	     * also yields -1 and so leads to an insert.
	     */
	    public final void put2(String key, String value)
	    {
	      DatabaseManager.this.openWritable();
	      try
	      {
	    	if (!com.fingpay.microatmsdk.utils.Utils
	    			.isNotBlank(value))
			{
				value = "";
			}
	    	if ((Utils.isNotBlank(key)))
	        {
	          int idx = findId(key);
	          if (idx == -1) {
	            insert(key, value);
	          }
	          else {
	            update(key, value);
	          }
	           
	        }
	      }
	      catch (Exception ee) {}
	      
	      // When the key is blank no nested call ran, so this close is the one that shuts the
	      // database.
	      DatabaseManager.this.close();
	    }
	    
	    private void update(String key, String value)
	    {
	      DatabaseManager.this.openWritable();
	      try
	      {
	        ContentValues values = new ContentValues();
	        values.put("VALUE", value);
	        String whereClause = "KEY = ?";
	        // Updates every row with this key, not just the first.
	        DatabaseManager.this.database.update("sharedpreferences", values, whereClause, new String[] { key });
	      }
	      catch (Exception ee) {}
	      
	      DatabaseManager.this.close();
	    }
	    
	    private void insert(String key, String value)
	    {
	      DatabaseManager.this.openWritable();
	      try
	      {
	        ContentValues values = new ContentValues();
	        values.put("KEY", key);
	        values.put("VALUE", value);
	        DatabaseManager.this.database.insert("sharedpreferences", null, values);
	      }
	      catch (Exception ee) {}
	      
	      DatabaseManager.this.close();
	    }
	    
	    /**
	     * Returns the first stored value for the key, or an empty string when no row matches or
	     * the query fails.
	     */
	    public final String get(String key)
	    {
	      DatabaseManager.this.openReadable();
	      Cursor cursor = null;
	      String returnValue = "";
	      try
	      {
	        String query = "SELECT  VALUE FROM sharedpreferences WHERE KEY = ?";
	        SQLiteDatabase db = DatabaseManager.this.database;
	        cursor = db.rawQuery(query, new String[] { key });
	        if (cursor.moveToFirst())
	        {
	          returnValue = cursor.getString(0);
	        }
	      } catch (Exception ee) {
	        cursor = null;
	      }
	      if (cursor != null) {
	        cursor.close();
	      }
	      
	      DatabaseManager.this.close();
	      return returnValue;
	    }
	    
	    /**
	     * Returns the row id for the key, or -1 when no row exists or the query throws.
	     */
	    private int findId(String key)
	    {
	      DatabaseManager.this.openReadable();
	      int idx = -1;
	      try
	      {
	        String query = "SELECT  SHARED_PREF_KEY_ID FROM sharedpreferences WHERE KEY = ?";
	        Cursor cursor = DatabaseManager.this.database.rawQuery(query, new String[] { key });
	        if (cursor.moveToFirst()) {
	          idx = cursor.getInt(0);
	        }
	        cursor.close();
	      }
	      catch (Exception ee) {}
	      
	      DatabaseManager.this.close();
	      return idx;
	    }
	  }
	  
	  @SuppressLint("NewApi")
	  public final void openWritable()
	  {
	    // Opens only when no database is held or the held one is closed; a failure leaves the
	    // field as it was.
	    if (((this.database != null) && (!this.database.isOpen())) || (this.database == null)) {
	      try {
	        this.database = this.helper.getWritableDatabase();
	      } catch (Exception ee) {
	        
	      }
	    }
	  }
	  
    public final void openReadable()
	  {
		// Uses the same check as openWritable but has no catch, so a failure to open reaches the
		// caller.
		if ((this.database != null && !this.database.isOpen()) || this.database == null)
		{
			this.database = helper.getReadableDatabase();
		}
	    
	  }
    
	  public final void close()
	  {
	    // Closing the helper closes the database it handed out, and that is the state the open
	    // checks above look for.
	    if ((this.database != null) && (this.database.isOpen())) {
	      this.helper.close();
	    }
	  }
	  
	  public final class Reserved
	  {
	    public Reserved() {}
	  }

}
