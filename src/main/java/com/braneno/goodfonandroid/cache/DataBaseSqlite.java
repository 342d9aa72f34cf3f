/*
 * Stores wallpaper item records in a local SQLite database through one process-wide instance,
 * which init(Context) must create before getInstance() is used. Items live in t_downloads or
 * t_auto, each with a unique url_small, while t_apply and t_fav hold only ids of t_downloads rows
 * and are joined back on read. addItem and changeItem leave the id of the inserted or existing row
 * in lastInsertId, which addApplyLast and addFavLast then link, so those calls must follow one of
 * them. Database calls hold the shared lock object, and failures are logged and swallowed, so
 * reads may return empty lists and writes may do nothing. t_file_cache separately maps file names
 * to sizes.
 */
package com.braneno.goodfonandroid.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DataBaseSqlite {
  /**
   * Volatile so a thread calling getInstance sees the fully built instance assigned inside the
   * synchronized init.
   */
  private static volatile DataBaseSqlite instance;
  /**
   * Static, so it serializes database work across all callers; as a Java monitor it is reentrant,
   * which lets putToFavs hold it while addItem takes it again.
   */
  private static final Object lock = new Object();
  private final DBManager sdb;
  /**
   * Row id left by the last addItem or changeItem call; it is 0 until one of them has run and
   * changes only when an insert succeeds or the conflicting row is found.
   */
  private long lastInsertId;

  private DataBaseSqlite(Context context) {
    sdb = new DBManager(new SqlDb(context));
  }
  
  /**
   * Throws instead of creating the instance lazily because building the helper needs a Context,
   * which only init receives.
   */
  public static DataBaseSqlite getInstance() {
    if (instance == null) throw new RuntimeException("init(Context) must be called first");
    return instance;
  }

  public static synchronized void init(Context context) {
    if (instance == null) {
      // Using the application context means the singleton keeps no reference to the caller's
      // Activity or other short-lived context.
      instance = new DataBaseSqlite(context.getApplicationContext());
    }
  }

  /**
   * Column 1 is filename and column 2 is filesize in t_file_cache's declared order; the size is
   * the key, so two files of equal size leave only the one read last.
   */
  private static void readFileCacheRow(Map<Integer, String> result, Cursor c) {
    String filename = c.getString(1);
    Integer size = c.getInt(2);
    result.put(size, filename);
  }

  /**
   * A file name already present is ignored by the unique constraint, so the earlier size is kept.
   */
  public final void addFileCacheRecord(String filename, int filesize) {
    ContentValues cv = new ContentValues();
    cv.put("filename", filename);
    cv.put("filesize", filesize);
    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        db.insertWithOnConflict("t_file_cache", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
      }
      catch (Exception e) {
        Utils.logEx("ex in addFileCacheRecord", e);
      }
    }
  }
  
  public final void clearAutoItems() {
    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        db.delete("t_auto", null, null);
      }
      catch (Exception e) {
        Utils.logEx("ex in clear auto ", e);
      }
    }
  }
  
  public final void clearFileCacheRecords() {
    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        db.delete("t_file_cache", null, null);
      }
      catch (Exception e) {
        Utils.logEx("ex in clearFileCacheRecords", e);
      }
    }
  }
  
  /**
   * Returns sizes mapped to file names, sorted ascending by size since it is a TreeMap; the map is
   * empty when the table is empty or the query fails.
   */
  public final TreeMap<Integer, String> getFileCacheRecords() {
    TreeMap<Integer, String> result = new TreeMap<Integer, String>();
    synchronized (lock) {
      SQLiteDatabase db = sdb.getReadableDatabase();
      Cursor c;
      try {
        c = db.rawQuery("select * from t_file_cache", null);
        if (c.moveToFirst()) {
          readFileCacheRow(result, c);
          while (c.moveToNext()) {
            readFileCacheRow(result, c);
          }
        }
        c.close();
      }
      catch (Exception e) {
        Utils.logEx("ex in getFileCacheRecords", e);
      }
    }
    return result;
  }
  
  /**
   * Links the row from the last addItem or changeItem to t_apply; a row that is already linked is
   * ignored because table_id is unique.
   */
  public final void addApplyLast() {
    ContentValues cv = new ContentValues();
    cv.put("table_id", lastInsertId);
    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        db.insertWithOnConflict("t_apply", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
      }
      catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
  }
  
  public final void addFavLast() {
    // A negative lastInsertId is treated as a failed insert, and nothing is linked.
    if (lastInsertId < 0) {
      Utils.log("could not add fav last, last id was " + lastInsertId);
      return;
    }
    ContentValues cv = new ContentValues();
    cv.put("table_id", lastInsertId);
    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        db.insertWithOnConflict("t_fav", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
      }
      catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
  }

  /**
   * Maps every stored column except id; the given index goes into the catalog column, which
   * getFromIndex and getFromAutoItems filter on.
   */
  private static ContentValues getCvFromItemInfo(ItemInfo ii, int index) {
    ContentValues cv = new ContentValues();
    cv.put("sid", ii.sid);
    cv.put("sizes", ii.sizes);
    cv.put("url_small", ii.url_small);
    cv.put("tags", ii.getTags());
    cv.put("url_big", ii.url_big);
    cv.put("url_site", ii.url_site);
    cv.put("catalog_name", ii.catalog_name);
    cv.put("url_original", ii.url_original);
    cv.put("url_thumb_big", ii.url_thumb_big);
    cv.put("filename_wall", ii.filename_wall);
    cv.put("filename_original", ii.filename_original);
    cv.put("catalog", index);
    cv.put("site_id", ii.site_id);
    return cv;
  }
  
  /**
   * Needs a non-null item with url_small, because that column's uniqueness is how an existing row
   * is found.
   */
  public final void addItem(ItemInfo ii, int index) {
    if (ii == null || ii.url_small == null) {
      Utils.log("database sqlite error : addItem wrong argument");
      return;
    }
    synchronized (lock) {

      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        // insertOrThrow, unlike insert, raises SQLException on the url_small conflict, which sends
        // control to the lookup below.
        lastInsertId = db.insertOrThrow("t_downloads", null, getCvFromItemInfo(ii, index));
        if (-1 == lastInsertId) { // failed
          Utils.log("error inserting ignore");
        }

      } catch (SQLException e) { // url_small is unique, take the id of the existing row
        Cursor c;
        c = db.rawQuery("select * from t_downloads where url_small = ?",
            new String[] {ii.url_small});
        int id = c.getColumnIndex("id");
        if (c.moveToFirst()) {
          // Example: saving an item whose url_small is already in row 12 sets lastInsertId to 12,
          // so a following addFavLast links row 12.
          lastInsertId = c.getInt(id);
        }

        c.close();
        
      } catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
  }

  /**
   * Inserts the item or, when its url_small already exists, overwrites that row's columns with the
   * new values; either way lastInsertId ends on the row's id.
   */
  public final void changeItem(ItemInfo ii, int index) {

    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      ContentValues cv_info = getCvFromItemInfo(ii, index);

      try {
        lastInsertId = db.insertOrThrow("t_downloads", null, cv_info);
        if (-1 == lastInsertId) { // failed
          Utils.log("error inserting ignore");
        }
      } catch (SQLException e) { // url_small is unique, row already exists

        // try to find existing item
        Cursor c;
        c = db.rawQuery("select * from t_downloads where url_small = ?",
            new String[] {ii.url_small});
        int id = c.getColumnIndex("id");
        if (c.moveToFirst()) {
          lastInsertId = c.getInt(id);
        }
        c.close();

        // row exists, try to update data
        try {
          // Updates the row by the id the lookup just stored.
          db.update("t_downloads", cv_info, "id=?",
              new String[] {Long.toString(lastInsertId)});
        } catch (Exception e1) {
          Utils.log("error update db");
        }

        if (-1 == lastInsertId) { // failed
          Utils.log("error update row");
        }

      } catch (Exception e) {
        Utils.log("ex in db insertion " + e.getMessage());
      }
    }
  }

  public final void deleteFromApply(List<ItemInfo> selectedItems) {
    deleteItems("t_apply", selectedItems);
  }

  public final void deleteFromFav(List<ItemInfo> selectedItems) {
    deleteItems("t_fav", selectedItems);
  }

  /**
   * Removes link rows from t_apply or t_fav whose t_downloads row has one of the selected
   * filename_original values; the t_downloads rows themselves stay. A null or empty list returns
   * before the database is touched.
   */
  private void deleteItems(String table, List<ItemInfo> selectedItems) {
    if (selectedItems == null || selectedItems.isEmpty()) {
      return;
    }

    synchronized (lock) {
      StringBuilder sb = new StringBuilder();
      sb.append('\'');
      Iterator<ItemInfo> iter = selectedItems.iterator();
      while (iter.hasNext()) {
        // quotes are doubled so the file name stays inside the SQL string literal
        sb.append(String.valueOf(iter.next().filename_original).replace("'", "''"));
        sb.append("','");
      }
      // Example: names a and b'c give 'a','b''c','' because the trailing separator plus this
      // closing quote add one extra empty literal at the end. A null filename_original becomes the
      // text null through String.valueOf.
      sb.append('\'');

      String fItems = sb.toString();

      String query =
          "table_id in (select id from t_downloads  where filename_original in (" + fItems + "))";

      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        db.delete(table, query, null);

      } catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
  }

  /**
   * Deletes the selected items' rows from t_downloads by filename_original, using the same quoted
   * list as deleteItems; link rows in t_apply and t_fav that point at them are not touched here.
   */
  public final void deleteFromSaved(List<ItemInfo> selectedItems) {
    if (selectedItems == null || selectedItems.isEmpty()) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append('\'');
    Iterator<ItemInfo> iter = selectedItems.iterator();
    while (iter.hasNext()) {
      // quotes are doubled so the file name stays inside the SQL string literal
      sb.append(String.valueOf(iter.next().filename_original).replace("'", "''"));
      sb.append("','");
    }
    sb.append('\'');

    String fItems = sb.toString();

    String query = "filename_original in (" + fItems + ")";
    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        db.delete("t_downloads", query, null);

      } catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }

  }

  /**
   * Closes the shared handle; a later call reopens it through DBManager.
   */
  public final void close() {
    sdb.closeFinally();
  }

  /**
   * Column lookups go by name, so the joined queries in getFromApply and getFromFav still read the
   * t_downloads values; the index field is set from the catalog column.
   */
  private static ItemInfo getItemInfoFromDbCursor(Cursor t) {
    ItemInfo ii = new ItemInfo(-1, -1);
    ii.sid = t.getString(t.getColumnIndex("sid"));
    ii.sizes = t.getString(t.getColumnIndex("sizes"));
    ii.url_small = t.getString(t.getColumnIndex("url_small"));
    ii.url_big = t.getString(t.getColumnIndex("url_big"));
    ii.readTags(t.getString(t.getColumnIndex("tags")));
    ii.url_site = t.getString(t.getColumnIndex("url_site"));
    ii.catalog_name = t.getString(t.getColumnIndex("catalog_name"));
    ii.url_original = t.getString(t.getColumnIndex("url_original"));
    ii.url_thumb_big = t.getString(t.getColumnIndex("url_thumb_big"));
    ii.filename_wall = t.getString(t.getColumnIndex("filename_wall"));
    ii.filename_original = t.getString(t.getColumnIndex("filename_original"));
    ii.site_id = t.getInt(t.getColumnIndex("site_id"));
    ii.index = t.getInt(t.getColumnIndex("catalog"));

    return ii;
  }

  /**
   * Returns applied items newest first by t_downloads id; the list is empty when there are no rows
   * or on error.
   */
  public final List<ItemInfo> getFromApply() {
    List<ItemInfo> list = new ArrayList<ItemInfo>();
    String[] selection = {};
    synchronized (lock) {
      SQLiteDatabase db = sdb.getReadableDatabase();
      try {
        Cursor t = db.rawQuery(
            "select * from t_downloads a inner join t_apply b on a.id = b.table_id order by a.id desc;",
            selection);
        if (t.moveToFirst()) {
          list.add(getItemInfoFromDbCursor(t));
          while (t.moveToNext()) {
            list.add(getItemInfoFromDbCursor(t));
          }
        }
        t.close();
      } catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
    return list;
  }

  /**
   * Adds items that are not already favourites to t_downloads and t_fav. Membership relies on
   * ItemInfo's equals and hashCode, and each new item is stored with catalog 668.
   */
  public final void putToFavs(List<ItemInfo> downloadedItems) {
    if ((downloadedItems == null) || downloadedItems.isEmpty())
      return;

    HashSet<ItemInfo> set = new HashSet<ItemInfo>();
    set.addAll(getFromFav());
    for (ItemInfo i : downloadedItems) {
      if (!set.contains(i)) {
        // the lock is held across both, so no other insert changes lastInsertId in between
        synchronized (lock) {
          addItem(i, 668);
          addFavLast();
        }
      }
    }
  }

  /**
   * Same join as getFromApply, against t_fav, newest first.
   */
  public final List<ItemInfo> getFromFav() {
    List<ItemInfo> list = new ArrayList<ItemInfo>();
    String[] selection = {};

    synchronized (lock) {
      SQLiteDatabase db = sdb.getReadableDatabase();
      try {
        Cursor t = db.rawQuery(
            "select * from t_downloads a inner join t_fav b on a.id = b.table_id order by a.id desc;",
            selection);
        if (t.moveToFirst()) {
          list.add(getItemInfoFromDbCursor(t));
          while (t.moveToNext()) {
            list.add(getItemInfoFromDbCursor(t));
          }
        }
        t.close();
      } catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
    return list;
  }

  /**
   * Writes the list into t_auto tagged with catalog 777; items whose url_small already exists
   * there are skipped by CONFLICT_IGNORE.
   */
  public final void addAutoItems(List<ItemInfo> list) {
    if (list == null || list.isEmpty()) return;
    ContentValues[] cvList = new ContentValues[list.size()];
    for (int i = 0; i < cvList.length; i++) {
      cvList[i] = getCvFromItemInfo(list.get(i), 777);
    }
    synchronized (lock) {
      SQLiteDatabase db = sdb.getWritableDatabase();
      try {
        // One transaction so all rows commit together; an exception before
        // setTransactionSuccessful makes endTransaction roll back every insert of this call.
        db.beginTransaction();
        try {
          for (ContentValues cv : cvList) {
            db.insertWithOnConflict("t_auto", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
      }
      catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      } finally {
        // Logged whether or not the inserts succeeded.
        Utils.log("added and closed");
      }
    }
  }

  /**
   * Reads t_auto rows with catalog 777, the value addAutoItems writes, as distinct rows, newest
   * first.
   */
  public final List<ItemInfo> getFromAutoItems() {
    List<ItemInfo> list = new ArrayList<ItemInfo>();
    String[] selection = {String.valueOf(777)};

    synchronized (lock) {

      SQLiteDatabase db = sdb.getReadableDatabase();
      try {
        Cursor t = db.query(true, "t_auto", null, "catalog = ? ", selection, null, null,
            "id desc ", null);
        if (t.moveToFirst()) {
          list.add(getItemInfoFromDbCursor(t));
          while (t.moveToNext()) {
            list.add(getItemInfoFromDbCursor(t));
          }
        }
        t.close();
      } catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
    return list;
  }

  /**
   * Returns t_downloads rows whose catalog equals index, newest first; because putToFavs stores
   * with 668, that index returns them.
   */
  public final List<ItemInfo> getFromIndex(int index) {
    List<ItemInfo> list = new ArrayList<ItemInfo>();
    String[] selection = {Integer.toString(index)};

    synchronized (lock) {

      SQLiteDatabase db = sdb.getReadableDatabase();
      try {
        Cursor t = db.query(true, "t_downloads", null, "catalog = ? ", selection, null, null,
            "id desc ", null);
        if (t.moveToFirst()) {
          list.add(getItemInfoFromDbCursor(t));
          while (t.moveToNext()) {
            list.add(getItemInfoFromDbCursor(t));
          }
        }
        t.close();
      } catch (Exception e) {
        Utils.logEx("ex in db insertion ", e);
      }
    }
    return list;
  }

  private static final class SqlDb extends SQLiteOpenHelper {

    public SqlDb(Context context) {
      // Database file db_goodfon at schema version 8; raising the version runs onUpgrade on
      // devices that hold an older file.
      super(context, "db_goodfon", null, 8);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
      // url_small is unique in t_downloads and t_auto, which drives the conflict handling in
      // addItem, changeItem and addAutoItems.
      db.execSQL("create table t_downloads ( id integer primary key autoincrement, sid text, sizes text, url_small text unique, url_big text, tags text, url_site text, catalog_name text, url_original text, url_thumb_big text, filename_wall text, filename_original text, catalog integer, site_id integer  );");
      // table_id is unique, so an item can be linked to t_apply or t_fav only once.
      db.execSQL("create table t_apply ( id integer primary key autoincrement, table_id integer unique);");
      db.execSQL("create table t_fav ( id integer primary key autoincrement, table_id integer unique);");
      db.execSQL("create table t_file_cache (id integer primary key autoincrement, filename text unique, filesize integer );");
      db.execSQL("create table t_auto ( id integer primary key autoincrement, sid text, sizes text, url_small text unique, url_big text, tags text, url_site text, catalog_name text, url_original text, url_thumb_big text, filename_wall text, filename_original text, catalog integer, site_id integer  );");
      
      Utils.log("db created");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any upgrade drops all five tables and recreates them, so every stored item, link and
      // file-cache record is lost.
      if (newVersion > oldVersion) {
        db.execSQL("DROP TABLE IF EXISTS t_downloads;");
        db.execSQL("DROP TABLE IF EXISTS t_apply;");
        db.execSQL("DROP TABLE IF EXISTS t_fav;");
        db.execSQL("DROP TABLE IF EXISTS t_file_cache;");
        db.execSQL("DROP TABLE IF EXISTS t_auto;");
        onCreate(db);
        Utils.log("db updated.");
      }
    }
    
  }
  
  /**
   * Holds one open database for the helper's lifetime instead of reopening it on each call.
   */
  private static final class DBManager {
    private final SqlDb sdb;
    private SQLiteDatabase db;
    
    public DBManager(SqlDb sdb) {
      this.sdb = sdb;
      // Opens eagerly, so construction runs onCreate or onUpgrade when needed.
      db = sdb.getWritableDatabase();
    }
    
    public final SQLiteDatabase getReadableDatabase() {
      // Returns the same writable handle, so reads and writes share one connection.
      return getWritableDatabase();
    }
    
    public final SQLiteDatabase getWritableDatabase() {
      if (db == null) {
        db = sdb.getWritableDatabase();
      }
      return db;
    }
    
    public final void closeFinally() {
      if (db != null) {
        db.close();
        // Cleared so the next get call reopens the database through the helper.
        db = null;
      }
    }
  }
}
