/*
 * Creates the SQLite file that holds the cookies and device tables, each with an autoincrement id,
 * a text value and a create_at number. onUpgrade is empty, so raising DATABASE_VERSION alone
 * leaves existing tables as they are.
 */
package app.cookiesync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "cookie_sync.db";
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cookies (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, create_at INTEGER)");
        db.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, create_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
