/*
 * The app's SQLite database, BaseRepository.DATABASE_NAME at BaseRepository.DATABASE_VERSION. Each
 * repository keeps one table here, all in the same plain form: the object as JSON (the web
 * services' Gson, dates as epoch milliseconds), keyed by its id, with its parent's id, an archived
 * flag and a sort key as columns for the queries. A parent's JSON holds its children, so what is
 * saved reads back whole. The repositories share one instance, and its methods are synchronized,
 * so the download service's worker thread and the screens can read and write at the same time.
 */
package com.talsadex.patient.Repository.Common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.patient.WebService.Common.WebService;

import java.util.ArrayList;
import java.util.List;

public class SQLiteImplementation extends SQLiteOpenHelper {

    public static final String TABLE_CLINIC = "Clinic";
    public static final String TABLE_CUSTOM_ATTRIBUTE = "CustomAttribute";
    public static final String TABLE_EPISODE_OF_CARE_TYPE = "EpisodeOfCareType";
    public static final String TABLE_EPISODE = "Episode";
    public static final String TABLE_EPISODE_WORKFLOW = "EpisodeWorkflow";
    public static final String TABLE_EXERCISE = "Exercise";
    public static final String TABLE_EXERCISE_SET = "ExerciseSet";
    public static final String TABLE_MEASURE = "Measure";
    public static final String TABLE_MESSAGE = "Message";
    public static final String TABLE_MESSAGE_SENDER = "MessageSender";
    public static final String TABLE_PATIENT = "Patient";
    public static final String TABLE_PERSON_PATIENTS = "PersonPatients";
    public static final String TABLE_PERSON_THERAPIST = "PersonTherapist";
    public static final String TABLE_PRESET = "Preset";
    public static final String TABLE_RESOURCE = "Resource";
    public static final String TABLE_RESOURCE_MATERIAL = "ResourceMaterial";
    public static final String TABLE_WORKOUT_MEASURE = "WorkoutMeasure";
    public static final String TABLE_WORKOUT = "Workout";

    private static final String[] TABLES = {
            TABLE_CLINIC, TABLE_CUSTOM_ATTRIBUTE, TABLE_EPISODE_OF_CARE_TYPE, TABLE_EPISODE,
            TABLE_EPISODE_WORKFLOW, TABLE_EXERCISE, TABLE_EXERCISE_SET, TABLE_MEASURE, TABLE_MESSAGE,
            TABLE_MESSAGE_SENDER, TABLE_PATIENT, TABLE_PERSON_PATIENTS, TABLE_PERSON_THERAPIST,
            TABLE_PRESET, TABLE_RESOURCE, TABLE_RESOURCE_MATERIAL, TABLE_WORKOUT_MEASURE, TABLE_WORKOUT
    };

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PARENT_ID = "parentId";
    private static final String COLUMN_ARCHIVED = "archived";
    private static final String COLUMN_SORT_KEY = "sortKey";
    private static final String COLUMN_JSON = "json";

    private static SQLiteImplementation sharedInstance;

    private final Context context;

    public SQLiteImplementation(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
        this.context = context;
    }

    /**
     * The instance the repositories share. A new one is made when the application context changes
     * (each Robolectric test has its own).
     */
    public static synchronized SQLiteImplementation getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sharedInstance == null || sharedInstance.context != appContext) {
            sharedInstance = new SQLiteImplementation(appContext, BaseRepository.DATABASE_NAME, BaseRepository.DATABASE_VERSION);
        }
        return sharedInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + COLUMN_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_PARENT_ID + " TEXT, " + COLUMN_ARCHIVED + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_SORT_KEY + " INTEGER, " + COLUMN_JSON + " TEXT NOT NULL)");
        }
    }

    /**
     * The stored data is a copy of the server's, so an older schema is dropped and made anew; the
     * next refresh fills it again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Removes the database file of the app's earlier versions (BaseRepository.DATABASE_NAME_OLD).
     */
    public void deleteOldDatabase() {
        context.deleteDatabase(BaseRepository.DATABASE_NAME_OLD);
    }

    public synchronized void closeDatabase() {
        close();
    }

    /**
     * Inserts or replaces the row of the given id. The keys named in localKeys are fields the app
     * sets on its stored copy (download state, local paths, read flags): where the new object has
     * no value for one of them (missing, null or false), the stored value is kept, and so is the
     * stored parent id when none is given. Returns false
     * when there is no object or id, or the write fails.
     */
    public synchronized boolean save(String table, String id, String parentId, boolean archived, Long sortKey,
                                     Object model, String... localKeys) {
        if (model == null || id == null) {
            return false;
        }
        JsonObject json = WebService.GSON.toJsonTree(model).getAsJsonObject();
        Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_PARENT_ID, COLUMN_JSON}, COLUMN_ID + " = ?",
                new String[]{id}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                if (parentId == null) {
                    parentId = cursor.getString(0);
                }
                JsonObject stored = JsonParser.parseString(cursor.getString(1)).getAsJsonObject();
                for (String key : localKeys) {
                    JsonElement value = json.get(key);
                    boolean unset = value == null || value.isJsonNull()
                            || (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && !value.getAsBoolean());
                    if (unset && stored.has(key)) {
                        json.add(key, stored.get(key));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_PARENT_ID, parentId);
        values.put(COLUMN_ARCHIVED, archived ? 1 : 0);
        values.put(COLUMN_SORT_KEY, sortKey);
        values.put(COLUMN_JSON, json.toString());
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * The object of the given id, or null.
     */
    public synchronized <T> T get(String table, String id, Class<T> type) {
        if (id == null) {
            return null;
        }
        JsonObject json = getJson(table, id);
        return json == null ? null : WebService.GSON.fromJson(json, type);
    }

    /**
     * The objects of the rows that match the selection (a WHERE clause with ? for each of args, or
     * null for all), in the given order (null: in the order they were saved). Never null.
     */
    public synchronized <T> List<T> getAll(String table, String selection, String[] args, String orderBy, Class<T> type) {
        List<T> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_JSON}, selection, args, null, null,
                orderBy != null ? orderBy : "rowid");
        try {
            while (cursor.moveToNext()) {
                result.add(WebService.GSON.fromJson(cursor.getString(0), type));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public synchronized int count(String table, String selection, String[] args) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"COUNT(*)"}, selection, args, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets a boolean field on every row that matches the selection; the field "archived" also sets
     * the archived column.
     */
    public synchronized void setFlag(String table, String selection, String[] args, String key, boolean value) {
        SQLiteDatabase db = getWritableDatabase();
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{COLUMN_ID, COLUMN_JSON}, selection, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        } finally {
            cursor.close();
        }
        for (String[] row : rows) {
            JsonObject json = JsonParser.parseString(row[1]).getAsJsonObject();
            json.addProperty(key, value);
            ContentValues values = new ContentValues();
            values.put(COLUMN_JSON, json.toString());
            if (COLUMN_ARCHIVED.equals(key)) {
                values.put(COLUMN_ARCHIVED, value ? 1 : 0);
            }
            db.update(table, values, COLUMN_ID + " = ?", new String[]{row[0]});
        }
    }

    public synchronized void clearTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    private JsonObject getJson(String table, String id) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_JSON}, COLUMN_ID + " = ?",
                new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst() ? JsonParser.parseString(cursor.getString(0)).getAsJsonObject() : null;
        } finally {
            cursor.close();
        }
    }
}
