package com.selvavia.apps.boardbus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// class handles database manipulation for the app
public class DbHelper {
    // database name
    public final String dbName = "BoardBus";

    // user account info: table and its columns
    public final int dbVersion = 1;
    public final String tableUserAccountInfo = "userAccountInfo";
    public final String userAccountInfoCol0 = "id";
    public final String userAccountInfoCol1 = "email";
    public final String userAccountInfoCol2 = "password";
    public final String createTableUserAccountInfo = "create table userAccountInfo(id integer primary key autoincrement, email text, password text);";

    // last query result
    private Cursor cursor;

    public Context context;
    public SQLiteDatabase db;
    private BoardBusDbHelper boardBusDbHelper;

    public DbHelper(Context context) {
        this.context = context;
        boardBusDbHelper = new BoardBusDbHelper(context);
    }

    /*
     * user account info methods
     */

    // inserts user login credentials to the database
    public long insertUserAccountDetails(String email, String password) {
        ContentValues cv = new ContentValues();
        cv.put(userAccountInfoCol1, email);
        cv.put(userAccountInfoCol2, password);
        return db.insert(tableUserAccountInfo, null, cv);
    }

    // updates the user account info
    public long updateUserAccountDetails(String email, String password) {
        ContentValues cv = new ContentValues();
        cv.put(userAccountInfoCol1, email);
        cv.put(userAccountInfoCol2, password);
        return db.update(tableUserAccountInfo, cv, "id = 1", null);
    }

    // updates only password on the user account info table
    public long updatePassword(String password) {
        ContentValues cv = new ContentValues();
        cv.put(userAccountInfoCol2, password);
        return db.update(tableUserAccountInfo, cv, "id = 1", null);
    }

    // returns email
    public Cursor selectEmail() {
        cursor = db.rawQuery("SELECT " + userAccountInfoCol1 + " FROM " + tableUserAccountInfo + " LIMIT 1 OFFSET 0", null);
        return cursor;
    }

    // returns password
    public Cursor selectPassword() {
        cursor = db.rawQuery("SELECT " + userAccountInfoCol2 + " FROM " + tableUserAccountInfo + " LIMIT 1 OFFSET 0", null);
        return cursor;
    }

    // allows to write and read the database
    public void open() throws SQLException {
        // read and write permission will be granted
        db = boardBusDbHelper.getWritableDatabase();
    }

    // closes the connection
    public void close() {
        boardBusDbHelper.close();
    }

    public class BoardBusDbHelper extends SQLiteOpenHelper {

        public BoardBusDbHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableUserAccountInfo);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
