/*
 * Stores lock handles, the user keys issued for each handle and an access history in a private
 * SQLite database, keyed throughout by the handle's MAC string. The constructor creates any
 * missing tables and then runs a one-time column migration. After that, each public method opens
 * the shared connection if needed, runs its statements and returns plain objects built by reading
 * cursor columns by position. Keys are matched by MAC plus passcode, and history rows copy the
 * user name and type from the key table when they are inserted. Reads return empty lists, 0 or an
 * empty string when nothing matches.
 */
package com.rendatia.smartlock;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KeyDB {
  private Context mContext;
  private SQLiteDatabase db;
  private static String UserTable = "UserTable";
  /**
   * The field name differs from the stored table name, which is KeyTable.
   */
  private static String HandleTable = "KeyTable";
  private static String KeyUserTable = "KeyUserTable";
  private static String HistoryTable = "HistoryTable";
  private static String UserListTable = "UserListTable";
  private static final String TAG = "KeyDB";
  private static final String DATABASE_NAME = "smartlock.db";

  /**
   * One row of the handle table, filled column by column in getHandleArray; normal and
   * extraSecurity hold 0 or 1.
   */
  public static class KeyDevice implements Serializable {
	  String name;
	  String mac;
	  int type;
	  String passcode;
	  int normal;
	  int major;
	  int minor;
	  int revision;
	  int isRequestingUnlock;
	  int extraSecurity;
  }

  /**
   * One row of the key-user table; the three from and to values map to columns from1..from3 and
   * to1..to3 and stay -1 unless the caller or a read sets them.
   */
  public static class UserKey implements Serializable {
	  String name;
	  String mac;
	  int type;
	  String passcode;
	  //start date
	  int from[] = {-1, -1, -1};
	  //end date
	  int to[] = {-1, -1, -1};
	  int show_in_keys; //1 show 0 hide
	  int activated; //1 activated 0 deactivated
	  
	  int processingIndex;
	  int timingCount;//timing counter
  }
  
  /**
   * One row as returned by getHistoryArray; type holds the key_type column, which addHistory
   * copies from the matching key's user_type.
   */
  public static class History implements Serializable {
	  String name;
	  int type;
	  String passcode;
	  String time;
	  String date;
  }

  /**
   * Table creation runs before the migration so that the alter statement always finds the handle
   * table.
   */
  public KeyDB(Context context) {
	  mContext = context;
	  initDatabase();
	  updateDatabase();
  }
  
  private void openDb(){
	  // Reopens only when there is no handle yet or it was closed.
	  if (db == null || !db.isOpen())
		  db = mContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
  }
  
  private void closeDb(){
  }
  
  /**
   * Each statement uses "if not exists", so this step is repeated harmlessly on every
   * construction. The column order here fixes the positions used by the inserts that list bare
   * values and by every getX(index) read below.
   */
  private void initDatabase() {
	  openDb();
	  db.execSQL("create table if not exists " + UserTable + " (name text, password text)");
	  db.execSQL("create table if not exists " + HandleTable + " (key_name text, key_mac text, key_type int, passcode text, normal int, major int, minor int, revision int, extra_security int)");
      db.execSQL("create table if not exists " + KeyUserTable + " (key_mac text, user_name text, user_type int, passcode text, from1 int, from2 int, from3 int, to1 int, to2 int, to3 int, show_in_keys int, activated int)");
      db.execSQL("create table if not exists " + HistoryTable + " (key_mac text, user_name text, key_type int, passcode text, time text, date text)");
      db.execSQL("create table if not exists " + UserListTable + " (key_mac text, passcode text)");
      closeDb();
  }
  
  /**
   * Adds extra_security to handle tables created without it and sets existing rows to 0. When the
   * column is already present, the alter throws, the catch swallows the exception and the update
   * is skipped, so stored values are kept.
   */
  private void updateDatabase() {
	  openDb();
		try {
			db.execSQL("alter table " + HandleTable + " add column extra_security int");
			db.execSQL("update " + HandleTable + " set extra_security = '0'");
		} catch(SQLException e) {
		}
	  closeDb();
  }

  /**
   * The user table is treated as one row. The first call inserts a row holding only the name,
   * which leaves password null. Later calls update the name on every row, since the update has no
   * condition.
   */
  private void updateUserWithName(String name) {
	  Log.d(TAG, "updateUserWithName: " + name);
	  openDb();
	  if (checkUserTableExistUser() == false) {
		  db.execSQL("insert into " + UserTable + " (name) values (?)",
	                new String[] { name });
	  } else {
		  db.execSQL("update " + UserTable + " set name = ?", new String[] { name });
	  }
	  closeDb();
  }
  
  /**
   * Works like updateUserWithName but for the password column; an insert here leaves name null.
   */
  private void updateUserWithPassword(String password) {
	  Log.d(TAG, "updateUserWithPassword");
	  openDb();
	  if (checkUserTableExistUser() == false) {
		  db.execSQL("insert into " + UserTable + " (password) values (?)",
	                new String[] { password });
	  } else {
		  db.execSQL("update " + UserTable + " set password = ?", new String[] { password });
	  }
	  closeDb();
  }
  
  /**
   * Counts rows regardless of content, so a row holding only a password still counts as an
   * existing user.
   */
  private  boolean checkUserTableExistUser() {
	  Log.d(TAG, "checkUserTableExistUser");
	  openDb();
	  Cursor c;
	  boolean isExist = false;
	  c = db.rawQuery("select * from " + UserTable, new String[] {});
	  if (c.getCount() > 0) {
	      isExist = true;
	      Log.d(TAG, "isExist");
	  }
	  c.close();
	  closeDb();
	  return isExist;
  }
  
  /**
   * Returns the first row's name, or an empty string when the table is empty. If that row was
   * inserted by updateUserWithPassword, its name column is null and null is returned.
   */
  private String getUserName() {
	  Log.d(TAG, "getUserName");
	  openDb();
	  String strResult = "";
	  Cursor c;
	  c = db.rawQuery("select name from " + UserTable, new String[] {});
	  if (c.moveToFirst()) {
		  strResult = c.getString(0);
	  }
	  c.close();
	  closeDb();
	  return strResult;
  }
  
  private String getUserPassword() {
	  Log.d(TAG, "getUserPassword");
	  openDb();
	  String strResult = "";
	  Cursor c;
	  c = db.rawQuery("select password from " + UserTable, new String[] {});
	  if (c.moveToFirst()) {
		  strResult = c.getString(0);
	  }
	  c.close();
	  closeDb();
	  return strResult;
  }
  
  /**
   * Returns the stored key_type of the first handle with this MAC, or 0 when there is none, so a
   * handle stored with type 0 looks the same as a missing one.
   */
  public int checkHandleAlreadyExist(String mac) {
	  Log.d(TAG, "checkHandleAlreadyExist: " + mac);
	  openDb();
	  Cursor c;
	  int type = 0;
	  c = db.rawQuery("select key_type from " + HandleTable + " where key_mac = ?", new String[] { mac });
	  if (c.moveToFirst()) {
		  type = c.getInt(0);
	  }
	  c.close();
	  closeDb();
	  return type;
  }
  
  public boolean checkHandleNameAlreadyExist(String name) {
	  Log.d(TAG, "checkHandleNameAlreadyExist: " + name);
	  openDb();
	  Cursor c;
	  boolean isExist = false;
	  c = db.rawQuery("select * from " + HandleTable + " where key_name = ?", new String[] { name });
	  if (c.getCount() > 0) {
	      isExist = true;
	      Log.d(TAG, "isExist");
	  }
	  c.close();
	  closeDb();
	  return isExist;
  }
  
  public boolean checkUserExist(String name, String mac) {
	  Log.d(TAG, "checkUserExist: " + name + ", mac:" + mac);
	  openDb();
	  Cursor c;
	  boolean isExist = false;
	  c = db.rawQuery("select * from " + KeyUserTable + " where user_name = ? and key_mac = ?", new String[] { name, mac });
	  if (c.getCount() > 0) {
	      isExist = true;
	      Log.d(TAG, "isExist");
	  }
	  c.close();
	  closeDb();
	  return isExist;
  }
  
  //check whether the passcode already exists for this key
  public boolean checkPasscodeExist(String passcode, String mac) {
	  Log.d(TAG, "checkPasscodeExist: " + mac);
	  openDb();
	  Cursor c;
	  boolean isExist = false;
	  c = db.rawQuery("select * from " + KeyUserTable + " where key_mac = ? and passcode = ?", new String[] { mac, passcode });
	  if (c.getCount() > 0) {
	      isExist = true;
	      Log.d(TAG, "isExist");
	  }
	  c.close();
	  closeDb();
	  return isExist;
  }
  
  /**
   * Inserts only when checkHandleAlreadyExist reports no positive type, so a repeated MAC is
   * ignored without error. The values follow the table's column order, and normal is always stored
   * as false, which the platform binds as 0.
   */
  public void addHandleWithName(String name, String mac, int type, String passcode, int major, int minor, int revision) {
	  Log.d(TAG, "addHandleWithName");
	  if (checkHandleAlreadyExist(mac) <= 0) {
		  openDb();
		  int extraSecurity = 0;
		  // Manager and user handles start with extra security on and all others with it off.
		  if (type == BleService.Manager || type == BleService.SecUser)
			  extraSecurity = 1;
		  db.execSQL("insert into " + HandleTable + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { name, mac, type, passcode, false, major, minor, revision, extraSecurity});
		  closeDb();
	  }
  }
  
  private String getNameWithMac(String mac) {
	  Log.d(TAG, "getNameWithMac: " + mac);
	  openDb();
	  String strResult = "";
	  Cursor c;
	  c = db.rawQuery("select key_name from " + HandleTable + " where key_mac = ?", new String[] { mac });
	  if (c.moveToFirst()) {
		  strResult = c.getString(0);
	  }
	  c.close();
	  closeDb();
	  return strResult;
  }
  
  /**
   * Returns an empty string when no handle has this MAC.
   */
  public String getHandleNameWithMac(String mac) {
	  Log.d(TAG, "getHandleNameWithMac: " + mac);
	  openDb();
	  String name = "";
	  Cursor c;
	  c = db.rawQuery("select key_name from " + HandleTable + " where key_mac = ?", new String[] { mac });
	  if (c.moveToFirst()) {
		  name = c.getString(0);
	  }
	  c.close();
	  closeDb();
	  return name;
  }
  
  public String getHandlePasscodeWithMac(String mac) {
	  Log.d(TAG, "getHandlePasscodeWithMac: " + mac);
	  openDb();
	  String passcode = "";
	  Cursor c;
	  c = db.rawQuery("select passcode from " + HandleTable + " where key_mac = ?", new String[] { mac });
	  if (c.moveToFirst()) {
		  passcode = c.getString(0);
	  }
	  c.close();
	  closeDb();
	  return passcode;
  }
  
  /**
   * Returns 0 both for a missing handle and for one with extra security off.
   */
  public int getHandleExtraSecurityWithMac(String mac) {
	  Log.d(TAG, "getHandleExtraSecurityWithMac: " + mac);
	  openDb();
	  int extraSecurity = 0;
	  Cursor c;
	  c = db.rawQuery("select extra_security from " + HandleTable + " where key_mac = ?", new String[] { mac });
	  if (c.moveToFirst()) {
		  extraSecurity = c.getInt(0);
	  }
	  c.close();
	  closeDb();
	  return extraSecurity;
  }
  
  /**
   * New keys are stored visible (show_in_keys 1) and not activated (0). They therefore appear in
   * getKeysArray but not in getUserArray until activateKey runs for the same MAC and passcode.
   */
  public void addUserKeyWithMac(UserKey key) {
	  Log.d(TAG, "addUserKeyWithMac: " + key);
	  openDb();
	  db.execSQL("insert into " + KeyUserTable + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { key.mac, key.name, key.type, key.passcode, key.from[0], key.from[1], key.from[2], key.to[0], key.to[1], key.to[2], 1, 0});
	  closeDb();
  }
  
  /**
   * Only the six date columns change. Rows are found by MAC and passcode, so every key sharing
   * that pair is updated, and name and type stay as stored.
   */
  public void modifyKeyWithMac(UserKey key) {
	  Log.d(TAG, "modifyKeyWithMac: " + key);
	  openDb();
	  db.execSQL("update " + KeyUserTable + " set from1 = ?, from2 = ?, from3 = ?, to1 = ?, to2 = ?, to3 = ? where key_mac = ? and passcode = ?", new Object[] { key.from[0], key.from[1], key.from[2], key.to[0], key.to[1], key.to[2], key.mac, key.passcode});
	  closeDb();
  }
  
  //add a history entry unless one with the same time is already stored
  public void addHistory(String mac, String passcode, String time, String date) {
      Log.d(TAG, "addHistory: " + mac + "," + time + "," + date);
	  openDb();
	  Cursor c;
	  boolean isExist = false;
	  c = db.rawQuery("select * from " + HistoryTable + " where key_mac = ? and time = ? and date = ?", new String[] { mac, time, date });
	  if (c.getCount() > 0) {
	      isExist = true;
	      Log.d(TAG, "isExist");
	  }
	  c.close();
	  if (isExist == false) {
		  int type = 0;
		  String name = "";
		  // One fixed passcode is recorded as Admin with type 1, without a key lookup.
		  if (passcode.equalsIgnoreCase("0000000000000000")) {
			  name = "Admin";
			  type = 1;
		  } else {
			  c = db.rawQuery("select user_name, user_type from " + KeyUserTable + " where key_mac = ? and passcode = ?", new String[] { mac, passcode });
			  if (c.moveToNext()) {
				  name = c.getString(0);
				  type = c.getInt(1);
			  }
			  c.close();
		  }
	      db.execSQL("insert into " + HistoryTable + " values (?, ?, ?, ?, ?, ?)", new Object[] { mac, name, type, passcode, time, date });
	  }
	  closeDb();
  }
  
  //remove key
  public void deleteHandleWithMac(String mac) {
	  Log.d(TAG, "deleteHandleWithMac: " + mac);
	  openDb();
	  db.execSQL("delete from " + HandleTable + " where key_mac = ?", new String[] { mac });
	  closeDb();
  }
  
  /**
   * History rows are left in place and keep the name copied when they were added.
   */
  public void deleteKey(String mac, String passcode) {
	  Log.d(TAG, "deleteKey, mac: " + mac);
	  openDb();
	  db.execSQL("delete from " + KeyUserTable + " where key_mac = ? and passcode = ?", new String[] { mac, passcode });
	  closeDb();
  }
  
  public void activateKey(String mac, String passcode) {
      Log.d(TAG, "activateKey: " + mac);
	  openDb();
	  db.execSQL("update " + KeyUserTable + " set activated = '1' where key_mac = ? and passcode = ?", new Object[] { mac, passcode });
	  closeDb();
  }
  
  public void hideKey(String mac, String passcode) {
      Log.d(TAG, "hideKey: " + mac);
	  openDb();
	  //if hide deactivated key, delete
	  db.execSQL("delete from " + KeyUserTable + " where key_mac = ? and passcode = ? and activated = '0'", new String[] { mac, passcode });
	  // Activated rows survive the delete and are only hidden here. They drop out of getKeysArray
	  // but are still returned by getUserArray, which does not filter on show_in_keys.
	  db.execSQL("update " + KeyUserTable + " set show_in_keys = '0' where key_mac = ? and passcode = ?", new Object[] { mac, passcode });
	  closeDb();
  }
  
  /**
   * Only the handle's keys are removed; the handle row and its history need deleteHandleWithMac
   * and clearHistoryWithMac.
   */
  public void deleteAllKeysWithMac(String mac) {
	  Log.d(TAG, "deleteAllKeysWithMac: " + mac);
	  openDb();
	  //from Keys
	  db.execSQL("delete from " + KeyUserTable + " where key_mac = ?", new String[] { mac });
	  closeDb();
  }
  
  public void clearHistoryWithMac(String mac) {
	  Log.d(TAG, "clearHistoryWithMac: " + mac);
	  openDb();
	  db.execSQL("delete from " + HistoryTable + " where key_mac = ?", new String[] { mac });
	  closeDb();
  }
  
  public void updateHandleName(String name, String mac) {
	  Log.d(TAG, "updateHandleName: " + name + ", " + mac);
	  openDb();
	  db.execSQL("update " + HandleTable + " set key_name = ? where key_mac = ?", new String[] { name, mac });
	  closeDb();
  }
  
  /**
   * The boolean is bound as 0 or 1, matching the int that getHandleArray reads back.
   */
  public void updateNormalHandle(boolean isNormal, String mac) {
	  Log.d(TAG, "updateNormalHandle: " + isNormal);
	  openDb();
	  db.execSQL("update " + HandleTable + " set normal = ? where key_mac = ?", new Object[] { isNormal, mac });
	  closeDb();
  }
  
  public void updateHandleExtraSecurity(boolean enable, String mac) {
	  Log.d(TAG, "updateHandleExtraSecurity: " + enable);
	  openDb();
	  db.execSQL("update " + HandleTable + " set extra_security = ? where key_mac = ?", new Object[] { enable, mac });
	  closeDb();
  }
  
  public void updateHandleVersion(int major, int minor, int revision, String mac) {
	  Log.d(TAG, "updateHandleVersion");
	  openDb();
	  db.execSQL("update " + HandleTable + " set major = ?, minor = ?, revision = ? where key_mac = ?", new Object[] { major, minor, revision, mac });
	  closeDb();
  }
  
  /**
   * Handles come ordered by key_type ascending, and the nine columns are read by position. This
   * holds after the migration because an added column goes at the end, which leaves extra_security
   * at index 8.
   */
  public List<KeyDevice> getHandleArray() {
	  Log.d(TAG, "getHandleArray");
	  KeyDevice device = null;
	  List<KeyDevice> keysArray = new ArrayList<KeyDevice>();
	  openDb();
	  Cursor c;
	  c = db.rawQuery("select * from " + HandleTable + " order by key_type asc", new String[] {});
	  int num = 0;
	  while (c.moveToNext()) {
		  device = new KeyDevice();
		  device.name = c.getString(0);
    	  device.mac = c.getString(1);
    	  device.type = c.getInt(2);
    	  device.passcode = c.getString(3);
    	  device.normal = c.getInt(4);
    	  device.major = c.getInt(5);
    	  device.minor = c.getInt(6);
    	  device.revision = c.getInt(7);
    	  device.extraSecurity = c.getInt(8);
    	  Log.d(TAG, num++ + ":name=" + device.name + ", mac=" + device.mac + ", type=" + device.type + ", normal=" + device.normal);
    	  keysArray.add(device);
	  }
	  c.close();
	  closeDb();
	  return keysArray;
  }
  
  /**
   * Returns only activated keys for the MAC, hidden ones included, ordered by user_type. The
   * string "1" matches the stored integer because the column's int affinity converts the bound
   * text before comparing.
   */
  public List<UserKey> getUserArray(String mac) {
	  Log.d(TAG, "getUserArray");
	  List<UserKey> userArray = new ArrayList<UserKey>();
	  openDb();
	  UserKey key = null;
	  Cursor c;
	  c = db.rawQuery("select * from " + KeyUserTable + " where key_mac = ? and activated = ? order by user_type", new String[] {mac, "1"});
	  while (c.moveToNext()) {
		  key = new UserKey();
    	  key.mac = c.getString(0);
    	  key.name = c.getString(1);
    	  key.type = c.getInt(2);
		  key.passcode = c.getString(3);
    	  key.from[0] = c.getInt(4);
		  key.from[1] = c.getInt(5);
		  key.from[2] = c.getInt(6);
    	  key.to[0] = c.getInt(7);
		  key.to[1] = c.getInt(8);
		  key.to[2] = c.getInt(9);
    	  key.show_in_keys = c.getInt(10);
		  key.activated = c.getInt(11);
    	  userArray.add(key);
	  }
	  c.close();
	  closeDb();
	  return userArray;
  }
  
  /**
   * The first argument is matched against key_mac. Returns visible keys of one user_type, whether
   * activated or not.
   */
  public List<UserKey> getKeysArray(String name, int type) {
	  Log.d(TAG, "getKeysArray");
	  List<UserKey> keysArray = new ArrayList<UserKey>();
	  openDb();
	  UserKey key = null;
	  Cursor c;
	  //not activated still displayed
	  //from keys
	  c = db.rawQuery("select * from " + KeyUserTable + " where key_mac = ? and user_type = ? and show_in_keys = ?", new String[] { name, String.valueOf(type), String.valueOf(1) });
	  while (c.moveToNext()) {
		  key = new UserKey();
    	  key.mac = c.getString(0);
    	  key.name = c.getString(1);
    	  key.type = c.getInt(2);
		  key.passcode = c.getString(3);
    	  key.from[0] = c.getInt(4);
		  key.from[1] = c.getInt(5);
		  key.from[2] = c.getInt(6);
    	  key.to[0] = c.getInt(7);
		  key.to[1] = c.getInt(8);
		  key.to[2] = c.getInt(9);
    	  key.show_in_keys = c.getInt(10);
		  key.activated = c.getInt(11);
    	  keysArray.add(key);
	  }

	  c.close();
	  closeDb();
	  return keysArray;
  }
  
  /**
   * Uses the same filter without the type. show_in_keys and activated are not read here, so they
   * keep 0 in the returned objects.
   */
  public List<UserKey> getKeysArray(String name) {
	  Log.d(TAG, "getKeysArray");
	  List<UserKey> keysArray = new ArrayList<UserKey>();
	  openDb();
	  UserKey key = null;
	  Cursor c;
	  //not activated still displayed
	  c = db.rawQuery("select * from " + KeyUserTable + " where key_mac = ? and show_in_keys = ?", new String[] { name, String.valueOf(1) });
	  while (c.moveToNext()) {
		  key = new UserKey();
    	  key.mac = c.getString(0);
    	  key.name = c.getString(1);
    	  key.type = c.getInt(2);
		  key.passcode = c.getString(3);
    	  key.from[0] = c.getInt(4);
		  key.from[1] = c.getInt(5);
		  key.from[2] = c.getInt(6);
    	  key.to[0] = c.getInt(7);
		  key.to[1] = c.getInt(8);
		  key.to[2] = c.getInt(9);
    	  keysArray.add(key);
	  }
	  c.close();
	  closeDb();
	  return keysArray;
  }
  
  /**
   * Sorts by date and then time as text, so the order is newest first only when both strings have
   * a fixed width and put the most significant part first.
   */
  public List<History> getHistoryArray(String mac) {
	  Log.d(TAG, "getHistoryArray");
	  List<History> historyArray = new ArrayList<History>();
	  openDb();
	  History history = null;
	  Cursor c;
	  
	  c = db.rawQuery("select user_name, key_type, passcode, time, date from " + HistoryTable + " where key_mac = ? order by date desc, time desc", new String[] { mac });
	  while (c.moveToNext()) {
		  history = new History();
		  history.name = c.getString(0);
		  history.type = c.getInt(1);
		  history.passcode = c.getString(2);
		  history.time = c.getString(3); 
		  history.date = c.getString(4);
		  historyArray.add(history);
	  }
	  c.close();
	  closeDb();
	  return historyArray;
  }
  
  /**
   * The bounds are inclusive and compared as text; for example "9" sorts after "10". So from and
   * to must use the same fixed-width form as the stored dates.
   */
  public List<History> getHistoryArray(String mac, String from, String to) {
	  Log.d(TAG, "getHistoryArray");
	  List<History> historyArray = new ArrayList<History>();
	  openDb();
	  History history = null;
	  Cursor c;
	  
	  c = db.rawQuery("select user_name, key_type, passcode, time, date from " + HistoryTable + " where key_mac = ? and date >= ? and date <= ? order by date desc, time desc", new String[] { mac, from, to });
	  while (c.moveToNext()) {
		  history = new History();
		  history.name = c.getString(0);
		  history.type = c.getInt(1);
		  history.passcode = c.getString(2);
		  history.time = c.getString(3); 
		  history.date = c.getString(4);
		  historyArray.add(history);
	  }
	  c.close();
	  closeDb();
	  return historyArray;
  }
}
