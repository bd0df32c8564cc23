// Stand-in for the device's media store (Android's MediaProvider, authority "media"), which
// Robolectric lacks: one SQLite table for the audio, video and file URIs of the external and
// internal volumes, and, like the media scanner, an index of the videos on external storage.
package incredible.apps.slowmotionvideo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_data", "_display_name", "title", "_size", "mime_type",
            "duration", "date_added", "bucket_id", "bucket_display_name", "album", "year", "is_music"};
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, duration INTEGER,"
                + " date_added INTEGER, bucket_id INTEGER, bucket_display_name TEXT, album TEXT,"
                + " year INTEGER, is_music INTEGER)");
        return true;
    }

    /** An id at the end of the URI selects that row, on top of the caller's selection. */
    private static String where(Uri uri, String selection) {
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment()))
            return selection;
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment()))
            return selectionArgs;
        List<String> all = new ArrayList<String>();
        all.add(uri.getLastPathSegment());
        if (selectionArgs != null)
            all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The builder wraps the selection as WHERE (...), as MediaProvider does, so a selection
        // such as "1) GROUP BY 1,(2" groups the rows.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        return qb.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    /**
     * Fills what MediaProvider derives from the path where missing: the folder's bucket, the
     * display name, size and time added. A path already indexed gets its row replaced.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        for (String key : new ArrayList<String>(row.keySet()))
            if (!Arrays.asList(COLUMNS).contains(key))
                row.remove(key);
        File file = new File(values.getAsString("_data"));
        File folder = file.getParentFile();
        row.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", folder.getName());
        if (!row.containsKey("_display_name"))
            row.put("_display_name", file.getName());
        if (!row.containsKey("_size"))
            row.put("_size", file.length());
        if (!row.containsKey("date_added"))
            row.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Like the media scanner: indexes every video file under external storage, with its real duration. */
    public void scan() {
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                scan(file);
            } else if (VIDEO_TYPES.contains(ext)) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("title", name.substring(0, name.lastIndexOf('.')));
                values.put("mime_type", "video/" + ext);
                values.put("duration", Host.durationMs(file.getAbsolutePath()));
                insert(Uri.parse("content://media/external/video/media"), values);
            }
        }
    }
}
