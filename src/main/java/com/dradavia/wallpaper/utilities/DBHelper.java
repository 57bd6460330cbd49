/*
 * Stores favourite wallpapers as rows of one SQLite table keyed by image_id, copying each
 * Wallpaper field into its own column. Callers check with isFavoritesExist, add with
 * addOneFavorite and remove with deleteFavorites. Each call opens the database through
 * SQLiteOpenHelper, which runs onCreate to build the table the first time.
 */
package com.dradavia.wallpaper.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradavia.wallpaper.models.Wallpaper;

/** The favourite wallpapers, kept in SQLite. */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wallpaper.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVORITES = "favorites";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // image_id is the primary key, so inserting a wallpaper whose id is already stored makes
        // insert return -1 and leaves the old row as it was.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (image_id TEXT PRIMARY KEY, image_upload TEXT, tags TEXT,"
                + " size TEXT, views INTEGER, category_name TEXT, mime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when at least one row has this id; the try closes the cursor on every path.
     */
    public boolean isFavoritesExist(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT image_id FROM " + TABLE_FAVORITES + " WHERE image_id = ?", new String[]{id})) {
            return cursor.moveToFirst();
        }
    }

    public void addOneFavorite(Wallpaper wallpaper) {
        ContentValues values = new ContentValues();
        values.put("image_id", wallpaper.image_id);
        values.put("image_upload", wallpaper.image_upload);
        values.put("tags", wallpaper.tags);
        values.put("size", wallpaper.size);
        values.put("views", wallpaper.views);
        values.put("category_name", wallpaper.category_name);
        values.put("mime", wallpaper.mime);
        getWritableDatabase().insert(TABLE_FAVORITES, null, values);
    }

    public void deleteFavorites(Wallpaper wallpaper) {
        // Matches on image_id alone; deleting an id that isn't stored changes nothing.
        getWritableDatabase().delete(TABLE_FAVORITES, "image_id = ?", new String[]{wallpaper.image_id});
    }
}
