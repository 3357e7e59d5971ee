/*
 * Stores receiver addresses and key–value preferences in a local SQLite database through Android's
 * SQLiteOpenHelper. onCreate builds both tables on first open, and onUpgrade adds columns when an
 * older schema is opened. Most public methods open the database, run one query or write, and close
 * it again. getAddress and getAllAddresses rebuild Address objects by column position, and
 * getDefaultAddress combines the preferences table with the address table to pick an entry.
 */
package com.obrovio.e2player.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on existing installs;
     * onCreate only runs when no database exists yet.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "e2playerdb";
    private static final String ADDRESS_TABLE_NAME = "address_book";
    private static final String PREFERENCES_TABLE_NAME = "preferences";
    private static final String KEY_ID = "id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_HOST = "host";
    private static final String KEY_DYNDNS = "dyndns";
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_HTTP_PORT = "http_port";
    private static final String KEY_STREAMING_PORT = "streaming_port";
    private static final String KEY_TRANSCODER_ENABLED = "transcoder_enabled";
    private static final String KEY_TRANSCODER_PORT = "transcoder_port";
    private static final String KEY_TRANSCODER_TYPE = "transcoder_type";
    private static final String KEY_ZAP_BEFORE_STREAMING = "zap_before_streaming";
    private static final String KEY_AUTHENTICATION_ENABLED = "authentication_enabled";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PICON_PATH = "picon_path";
    private static final String KEY_WIFI_SSID = "wifi_ssid";
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Runs only for a new database, which gets both tables in their current full form, so
     * onUpgrade is not called for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAddressTable(db);
        createPreferencesTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break, so each step runs in order: from version 1 both columns are
        // added, from version 2 only picon_path.
        switch (oldVersion) {
            case 1:
                String ALTER_TABLE_1 = "ALTER TABLE " + ADDRESS_TABLE_NAME + " ADD " + KEY_TRANSCODER_TYPE + " INTEGER;";
                db.execSQL(ALTER_TABLE_1);
            case 2:
                String ALTER_TABLE_2 = "ALTER TABLE " + ADDRESS_TABLE_NAME + " ADD " + KEY_PICON_PATH + " TEXT;";
                db.execSQL(ALTER_TABLE_2);
        }
    }

    private void createAddressTable(SQLiteDatabase db) {
        // The readers name their columns explicitly, so column order here does not affect them; an
        // INTEGER PRIMARY KEY id is filled in by SQLite when an insert gives none.
        String CREATE_ADDRESSES_TABLE = "CREATE TABLE " + ADDRESS_TABLE_NAME + "(" +
            KEY_ID + " INTEGER PRIMARY KEY," +
            KEY_DESCRIPTION + " TEXT," +
            KEY_HOST + " TEXT," +
            KEY_DYNDNS + " TEXT," +
            KEY_PROTOCOL + " TEXT," +
            KEY_HTTP_PORT + " INTEGER," +
            KEY_STREAMING_PORT + " INTEGER," +
            KEY_TRANSCODER_ENABLED + " INTEGER," +
            KEY_TRANSCODER_PORT + " INTEGER," +
            KEY_TRANSCODER_TYPE + " INTEGER," +
            KEY_ZAP_BEFORE_STREAMING + " INTEGER," +
            KEY_AUTHENTICATION_ENABLED + " INTEGER," +
            KEY_USERNAME + " TEXT," +
            KEY_PASSWORD + " TEXT," +
            KEY_PICON_PATH + " TEXT," +
            KEY_WIFI_SSID + " TEXT)";

        db.execSQL(CREATE_ADDRESSES_TABLE);
    }

    private void createPreferencesTable(SQLiteDatabase db) {
        // The key is the primary key, so each preference name holds at most one row.
        String CREATE_PREFERENCES_TABLE = "CREATE TABLE " + PREFERENCES_TABLE_NAME + "(" +
                KEY_KEY + " TEXT PRIMARY KEY," +
                KEY_VALUE + " TEXT)";

        db.execSQL(CREATE_PREFERENCES_TABLE);
    }

    public void setPreference(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_KEY, key);
        values.put(KEY_VALUE, value);

        // Insert a new row; if the key already exists, update it instead
        int status = (int) db.insertWithOnConflict(PREFERENCES_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // With CONFLICT_IGNORE a clash on the key is not an error; insertWithOnConflict returns -1
        // instead, which sends the write to the update below.
        if(status == -1) {
            db.update(PREFERENCES_TABLE_NAME, values, KEY_KEY + "=?", new String[] { key });
        }

        db.close();
    }

    /**
     * Returns defaultValue when no row matches the key; a row stored with a null value returns
     * null, not the default.
     */
    public String getPreference(String key, String defaultValue) {
        String value = defaultValue;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(PREFERENCES_TABLE_NAME, new String[] {
                KEY_VALUE }, KEY_KEY + "=?",
                new String[] { key }, null, null, null, null);
        if (c.moveToFirst()) {
            value = c.getString(0);
            c.close();
        }
        else {
            c.close();
            db.close();
        }

        return value;
    }

    public Address getDefaultAddress() {
        Address address = null;
        // The id is stored as text; -1 marks no saved default and is also the fallback when the
        // preference is missing. A non-numeric stored value throws NumberFormatException here.
        int addressId = Integer.parseInt(getPreference("default_address", "-1"));
        if(addressId != -1) {
            address = getAddress(addressId);
            // A saved id whose row has since been deleted falls through to the first address.
            if(address != null) {
                return address;
            }
        }

        List<Address> addresses = getAllAddresses();
        // getAllAddresses has no ORDER BY, so the first entry is whichever row SQLite returns
        // first; with an empty table the result is null.
        if(addresses.size() > 0) {
            address = addresses.get(0);
        }

        return address;
    }

    /**
     * Writes every field except the id and returns the new row id from SQLiteDatabase.insert, or
     * -1 if the insert failed. The booleans go in as true or false, which SQLite stores as 1 or 0,
     * matching the == 1 tests in the readers.
     */
    public long addAddress(Address address) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DESCRIPTION, address.getDescription());
        values.put(KEY_HOST, address.getHost());
        values.put(KEY_DYNDNS, address.getDynDNS());
        values.put(KEY_PROTOCOL, address.getProtocol());
        values.put(KEY_HTTP_PORT, address.getHttpPort());
        values.put(KEY_STREAMING_PORT, address.getStreamingPort());
        values.put(KEY_TRANSCODER_ENABLED, address.getTranscoderEnabled());
        values.put(KEY_TRANSCODER_PORT, address.getTranscoderPort());
        values.put(KEY_TRANSCODER_TYPE, address.getTranscoderType());
        values.put(KEY_ZAP_BEFORE_STREAMING, address.getZapBeforeStream());
        values.put(KEY_AUTHENTICATION_ENABLED, address.getAuthenticationEnabled());
        values.put(KEY_USERNAME, address.getUsername());
        values.put(KEY_PASSWORD, address.getPassword());
        values.put(KEY_PICON_PATH, address.getPiconPath());
        values.put(KEY_WIFI_SSID, address.getWifiSSID());

        long ret = db.insert(ADDRESS_TABLE_NAME, null, values);
        db.close();
        return ret;
    }

    public Address getAddress(int addressId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The projection order fixes the indexes read below: 0 is the id, 7, 10 and 11 are the
        // flags, and 9 goes through setTranscoderType's clamp. getAllAddresses repeats the same
        // list, so the two must change together.
        Cursor c = db.query(ADDRESS_TABLE_NAME, new String[] { KEY_ID,
            KEY_DESCRIPTION, KEY_HOST, KEY_DYNDNS, KEY_PROTOCOL,
            KEY_HTTP_PORT, KEY_STREAMING_PORT, KEY_TRANSCODER_ENABLED,
            KEY_TRANSCODER_PORT, KEY_TRANSCODER_TYPE, KEY_ZAP_BEFORE_STREAMING,
            KEY_AUTHENTICATION_ENABLED, KEY_USERNAME, KEY_PASSWORD,
            KEY_PICON_PATH, KEY_WIFI_SSID }, KEY_ID + "=?",
            new String[] { String.valueOf(addressId) }, null, null, null, null);
        if (c.moveToFirst()) {
            Address address = new Address();
            address.setId(c.getInt(0));
            address.setDescription(c.getString(1));
            address.setHost(c.getString(2));
            address.setDynDNS(c.getString(3));
            address.setProtocol(c.getString(4));
            address.setHttpPort(c.getInt(5));
            address.setStreamingPort(c.getInt(6));
            address.setTranscoderEnabled(c.getInt(7) == 1);
            address.setTranscoderPort(c.getInt(8));
            address.setTranscoderType(c.getInt(9));
            address.setZapBeforeStream(c.getInt(10) == 1);
            address.setAuthenticationEnabled(c.getInt(11) == 1);
            address.setUsername(c.getString(12));
            address.setPassword(c.getString(13));
            address.setPiconPath(c.getString(14));
            address.setWifiSSID(c.getString(15));
            c.close();
            db.close();
            return address;
        }
        else {
            c.close();
            db.close();
        }
        // Null when no row has this id.
        return null;
    }
    
    public List<Address> getAllAddresses() {
        List<Address> addressList = new ArrayList<Address>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(ADDRESS_TABLE_NAME, new String[] { KEY_ID,
                KEY_DESCRIPTION, KEY_HOST, KEY_DYNDNS, KEY_PROTOCOL,
                KEY_HTTP_PORT, KEY_STREAMING_PORT, KEY_TRANSCODER_ENABLED,
                KEY_TRANSCODER_PORT, KEY_TRANSCODER_TYPE, KEY_ZAP_BEFORE_STREAMING,
                KEY_AUTHENTICATION_ENABLED, KEY_USERNAME, KEY_PASSWORD,
                KEY_PICON_PATH, KEY_WIFI_SSID }, null, null, null, null,
                null, null);
        // moveToFirst is false on an empty table, which leaves the list empty rather than null.
        if (c.moveToFirst()) {
            do {
                Address address = new Address();
                address.setId(c.getInt(0));
                address.setDescription(c.getString(1));
                address.setHost(c.getString(2));
                address.setDynDNS(c.getString(3));
                address.setProtocol(c.getString(4));
                address.setHttpPort(c.getInt(5));
                address.setStreamingPort(c.getInt(6));
                address.setTranscoderEnabled(c.getInt(7) == 1);
                address.setTranscoderPort(c.getInt(8));
                address.setTranscoderType(c.getInt(9));
                address.setZapBeforeStream(c.getInt(10) == 1);
                address.setAuthenticationEnabled(c.getInt(11) == 1);
                address.setUsername(c.getString(12));
                address.setPassword(c.getString(13));
                address.setPiconPath(c.getString(14));
                address.setWifiSSID(c.getString(15));
                addressList.add(address);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return addressList;
    }
    
    public int getAddressesCount() {
        // Fetches every row and counts the cursor's rows rather than using COUNT(*).
        String countQuery = "SELECT  * FROM " + ADDRESS_TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(countQuery, null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }
    
    /**
     * Overwrites every column of the row whose id equals address.getId() and returns the number of
     * rows changed, 0 when no row has that id.
     */
    public int updateAddress(Address address) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DESCRIPTION, address.getDescription());
        values.put(KEY_HOST, address.getHost());
        values.put(KEY_DYNDNS, address.getDynDNS());
        values.put(KEY_PROTOCOL, address.getProtocol());
        values.put(KEY_HTTP_PORT, address.getHttpPort());
        values.put(KEY_STREAMING_PORT, address.getStreamingPort());
        values.put(KEY_TRANSCODER_ENABLED, address.getTranscoderEnabled());
        values.put(KEY_TRANSCODER_PORT, address.getTranscoderPort());
        values.put(KEY_TRANSCODER_TYPE, address.getTranscoderType());
        values.put(KEY_ZAP_BEFORE_STREAMING, address.getZapBeforeStream());
        values.put(KEY_AUTHENTICATION_ENABLED, address.getAuthenticationEnabled());
        values.put(KEY_USERNAME, address.getUsername());
        values.put(KEY_PASSWORD, address.getPassword());
        values.put(KEY_PICON_PATH, address.getPiconPath());
        values.put(KEY_WIFI_SSID, address.getWifiSSID());

        int ret = db.update(ADDRESS_TABLE_NAME, values, KEY_ID + " = ?", new String[] {String.valueOf(address.getId())});
        db.close();
        return ret;
    }
    
    /**
     * Removes the row matching address.getId(); the other fields of the Address are not used.
     */
    public void deleteAddress(Address address) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ADDRESS_TABLE_NAME, KEY_ID + " = ?",
                new String[] { String.valueOf(address.getId()) });
    }
}
