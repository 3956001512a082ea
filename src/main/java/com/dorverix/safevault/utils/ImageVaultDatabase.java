/*
 * Keeps two SQLite tables in "ImageVault.db". Image_Vault has one row per hidden image, holding
 * its old and new paths, login PIN, key string, original tree URI and orientation.
 * Alerts_Failed_Login has one row per failed login, holding time, image and PIN. Each method opens
 * its own readable or writable handle, and the caller owns and must close any returned cursor.
 * Each insert and update returns true whatever the row count, while the deletes return the number
 * of rows removed.
 */
package com.dorverix.safevault.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageVaultDatabase extends SQLiteOpenHelper {

    public ImageVaultDatabase(Context context) {
		// This is schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which
		// discards all stored rows.
		super(context, "ImageVault.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS Alerts_Failed_Login(Alerts_ID INTEGER PRIMARY KEY AUTOINCREMENT, Alerts_Time VARCHAR, Alerts_Image VARCHAR2, Alerts_PIN VARCHAR)");
		// Vault_ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
		// deleted last row, unlike Alerts_ID.
		db.execSQL("CREATE TABLE IF NOT EXISTS Image_Vault(Vault_ID INTEGER PRIMARY KEY, Vault_Old_Path VARCHAR, Vault_New_Path VARCHAR, Vault_Login_PIN VARCHAR, Vault_EncryptionKey VARCHAR, Vault_Old_UriTree VARCHAR, Vault_Image_Orientation VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS Alerts_Failed_Login");
		// Both tables are dropped, so an upgrade loses every vault and alert row before onCreate
		// rebuilds them empty.
		db.execSQL("DROP TABLE IF EXISTS Image_Vault");

		// Create tables again
		onCreate(db);
	}

	public Cursor getAllVaults(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res =  db.rawQuery( "select * from Image_Vault", null );
		return res;
	}
	
	/**
	 * Returns 0 when no row has that new path.
	 */
	public Integer deleteVaultByNewPath(String newVaultPath){
		return this.getWritableDatabase().delete("Image_Vault", "Vault_New_Path = ? ", new String[] {newVaultPath});
	}
	
	public boolean updateLoginPin(String oldLoginPin, String newLoginPin){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("Vault_Login_PIN", newLoginPin);
		// Rewrites the PIN on every row that carried the old one; for example, three images stored
		// under "1234" all move to the new PIN at once.
		db.update("Image_Vault", contentValues,"Vault_Login_PIN = ? ", new String[]{oldLoginPin});
		return true;
	}

	public boolean updateVaultPaths(String vaultOldPath, String vaultNewPath, String currentNewPath){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("Vault_Old_Path", vaultOldPath);
		contentValues.put("Vault_New_Path", vaultNewPath);
		// The row is found by its current new path, and then both of its paths are replaced.
		db.update("Image_Vault", contentValues,"Vault_New_Path = ? ", new String[]{currentNewPath});
		return true;
	}
	public boolean insertVault  (String vaultOldPath, String vaultNewPath, String vaultLoginPin, String vaultEncryptionKey, String vaultOldUriTree, String vaultImageOrientation)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
        contentValues.put("Vault_Old_Path", vaultOldPath);
		contentValues.put("Vault_New_Path", vaultNewPath);
		contentValues.put("Vault_Login_PIN", vaultLoginPin);
		contentValues.put("Vault_EncryptionKey", vaultEncryptionKey);
		contentValues.put("Vault_Old_UriTree", vaultOldUriTree);
		contentValues.put("Vault_Image_Orientation", vaultImageOrientation);
		// The row id returned by insert is not passed on; the method reports true either way.
		db.insert("Image_Vault", null, contentValues);
		return true;
	}

	public Cursor getFailedLogins(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res =  db.rawQuery( "select * from Alerts_Failed_Login", null );
		return res;
	}
	
	public Cursor getVaultByPin(String vaultPin){
		SQLiteDatabase db = this.getReadableDatabase();
		if (vaultPin == null) {
			// Comparing with NULL matches no rows
			return db.rawQuery( "select Vault_Login_PIN from Image_Vault where Vault_Login_PIN=NULL", null );
		}
		// Selects only the PIN column, so the cursor's row count tells how many vault rows use
		// this PIN.
		Cursor res =  db.rawQuery( "select Vault_Login_PIN from Image_Vault where Vault_Login_PIN=?", new String[]{vaultPin} );
		return res;
	}
	
	public boolean insertFailedLogin (String time, String fail_image, String loginPin)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
        contentValues.put("Alerts_Time", time);
		contentValues.put("Alerts_Image", fail_image);
		contentValues.put("Alerts_PIN", loginPin);
		db.insert("Alerts_Failed_Login", null, contentValues);
		return true;
	}
	
	public Integer clearFailedLogins(){
		// A null where clause deletes every row, and the count removed is returned.
		return this.getWritableDatabase().delete("Alerts_Failed_Login", null, null);
	}
	
	public Integer deleteFailedLogin(String failedLoginId){
		// The id arrives as a string and is bound as a parameter against the integer key column.
		return this.getWritableDatabase().delete("Alerts_Failed_Login", "Alerts_ID = ? ", new String[] {failedLoginId});
	}
 }
