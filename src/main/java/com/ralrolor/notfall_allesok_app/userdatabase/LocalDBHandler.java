/*
 * Keeps the app's users in a local SQLite database with two tables. The users table has one row
 * per user with every User field, and the three helpers are flattened into numbered columns. The
 * lastuser table is kept at a single row. The private methods values and readUsers are the only
 * mapping between User and columns, so a new User field must be added to both of them and to the
 * CREATE statement. Each call opens the database through getWritableDatabase or
 * getReadableDatabase, and users are read back ordered by id.
 */
package com.ralrolor.notfall_allesok_app.userdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The users stored on the phone, and one "last user" row with the name and the state of the
 * check cycle (-1 idle, 0 start, 1 to 4 waiting), which ConfirmActivity reads when the alarm
 * starts it again.
 */
public class LocalDBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notfallusers.db";
    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which drops all stored
     * users.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USERS = "users";
    private static final String TABLE_LASTUSER = "lastuser";

    public LocalDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, saved INTEGER,"
                + " name TEXT, idcode TEXT, email TEXT, numbercontacts INTEGER,"
                + " nickname1 TEXT, nickname2 TEXT, nickname3 TEXT, checked1 INTEGER, checked2 INTEGER, checked3 INTEGER,"
                + " position1 INTEGER, position2 INTEGER, position3 INTEGER,"
                + " fromtime INTEGER, totime INTEGER, numbercalls INTEGER, random INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LASTUSER + " (name TEXT, type INTEGER)");
        // The lastuser row must exist from the start, because updateLastUser only updates and
        // never inserts.
        writeLastUserPattern(db);
    }

    // drops and recreates every table, which is also how LoginActivity resets the database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped before onCreate so that its CREATE TABLE statements do not fail
        // on tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LASTUSER);
        onCreate(db);
    }

    public void addUser(User user) {
        // insert returns the new row id, or -1 on failure, and that value is stored as the user's
        // id. updateUser and deleteUser(User) rely on this id.
        user.id = (int) getWritableDatabase().insert(TABLE_USERS, null, values(user));
    }

    public void updateUser(User user) {
        // Matches on id, so a User that was never added still has id 0, which AUTOINCREMENT never
        // assigns, and no row is updated.
        getWritableDatabase().update(TABLE_USERS, values(user), "id = ?",
                new String[] { String.valueOf(user.id) });
    }

    public User getUser(String name) {
        // Names are not unique in the table. With duplicates, the row with the lowest id is
        // returned, because readUsers sorts by id.
        List<User> users = readUsers("name = ?", new String[] { name });
        return users.isEmpty() ? null : users.get(0);
    }

    // the name of the user holding this ID code, or null
    public String getUserWithID(String idCode) {
        List<User> users = readUsers("idcode = ?", new String[] { idCode });
        return users.isEmpty() ? null : users.get(0).name;
    }

    public List<User> getAllUsers() {
        return readUsers(null, null);
    }

    /**
     * Deletes every row with this name, unlike deleteUser(User), which removes one row by its id.
     */
    public void deleteUser(String name) {
        getWritableDatabase().delete(TABLE_USERS, "name = ?", new String[] { name });
    }

    public void deleteUser(User user) {
        getWritableDatabase().delete(TABLE_USERS, "id = ?", new String[] { String.valueOf(user.id) });
    }

    // the empty start of the last-user row, written again after all users are deleted
    public void addLastUserPattern() {
        writeLastUserPattern(getWritableDatabase());
    }

    public void updateLastUser(String name, int type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        // There is no where clause, so every lastuser row gets this name and state. If the table
        // has no row, nothing is stored.
        getWritableDatabase().update(TABLE_LASTUSER, values, null, null);
    }

    // puts the last user's name into name[0] and returns its state
    public int getTypeLastUser(String[] name) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_LASTUSER, new String[] { "name", "type" },
                null, null, null, null, null)) {
            // An empty table reads as the idle state -1 and leaves name[0] unchanged. Otherwise
            // only the first row is read, and name must have at least one element.
            if (!cursor.moveToFirst()) {
                return -1;
            }
            name[0] = cursor.getString(0);
            return cursor.getInt(1);
        }
    }

    private void writeLastUserPattern(SQLiteDatabase db) {
        // Deleting first keeps the table at a single row however often this method runs.
        db.delete(TABLE_LASTUSER, null, null);
        ContentValues values = new ContentValues();
        values.put("name", "");
        values.put("type", -1);
        db.insert(TABLE_LASTUSER, null, values);
    }

    private ContentValues values(User user) {
        ContentValues values = new ContentValues();
        values.put("saved", user.saved);
        values.put("name", user.name);
        values.put("idcode", user.idCode);
        values.put("email", user.email);
        values.put("numbercontacts", user.numberContacts);
        // Helper i goes to the columns nickname, checked and position numbered i+1, so each of the
        // three arrays must have at least three elements.
        for (int i = 0; i < 3; i++) {
            values.put("nickname" + (i + 1), user.nicknames[i]);
            values.put("checked" + (i + 1), user.checkedNicknames[i]);
            values.put("position" + (i + 1), user.positionsInDb[i]);
        }
        values.put("fromtime", user.fromTime);
        values.put("totime", user.toTime);
        values.put("numbercalls", user.numberCalls);
        values.put("random", user.random);
        return values;
    }

    private List<User> readUsers(String selection, String[] selectionArgs) {
        List<User> users = new ArrayList<User>();
        try (Cursor c = getReadableDatabase().query(TABLE_USERS, null, selection, selectionArgs,
                null, null, "id")) {
            while (c.moveToNext()) {
                // Columns are looked up by name, so their order in the CREATE statement does not
                // matter here.
                User user = new User(c.getString(c.getColumnIndexOrThrow("name")),
                        c.getString(c.getColumnIndexOrThrow("idcode")));
                user.id = c.getInt(c.getColumnIndexOrThrow("id"));
                user.saved = c.getInt(c.getColumnIndexOrThrow("saved"));
                user.email = c.getString(c.getColumnIndexOrThrow("email"));
                user.numberContacts = c.getInt(c.getColumnIndexOrThrow("numbercontacts"));
                for (int i = 0; i < 3; i++) {
                    user.nicknames[i] = c.getString(c.getColumnIndexOrThrow("nickname" + (i + 1)));
                    user.checkedNicknames[i] = c.getInt(c.getColumnIndexOrThrow("checked" + (i + 1)));
                    user.positionsInDb[i] = c.getInt(c.getColumnIndexOrThrow("position" + (i + 1)));
                }
                user.fromTime = c.getInt(c.getColumnIndexOrThrow("fromtime"));
                user.toTime = c.getInt(c.getColumnIndexOrThrow("totime"));
                user.numberCalls = c.getInt(c.getColumnIndexOrThrow("numbercalls"));
                user.random = c.getInt(c.getColumnIndexOrThrow("random"));
                users.add(user);
            }
        }
        return users;
    }
}
