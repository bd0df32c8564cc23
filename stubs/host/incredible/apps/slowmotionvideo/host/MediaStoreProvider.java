// Stand-in for the device's media store (Android's MediaProvider, authority "media"), which
// Robolectric lacks: one SQLite table for the audio, video and file URIs of the external and
// internal volumes, each row in the collection that it was inserted into, and, like the media
// scanner, an index of the videos on external storage, also of a path on request ("scan_file").
package incredible.apps.slowmotionvideo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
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
    /** The collections by the URI's second segment, and their media_type as on a device. */
    private static final List<String> COLLECTIONS = Arrays.asList("file", "images", "audio", "video");
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, duration INTEGER,"
                + " date_added INTEGER, bucket_id INTEGER, bucket_display_name TEXT, album TEXT,"
                + " year INTEGER, is_music INTEGER, media_type INTEGER)");
        return true;
    }

    /** The media_type of the collection that the URI names; 0 for the files of every collection. */
    private static int type(Uri uri) {
        return Math.max(0, COLLECTIONS.indexOf(uri.getPathSegments().get(1)));
    }

    /** A URI of one collection selects its rows only, and an id at its end that row. */
    private static String own(Uri uri) {
        List<String> clauses = new ArrayList<String>();
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment()))
            clauses.add("_id = ?");
        if (type(uri) != 0)
            clauses.add("media_type = ?");
        return TextUtils.join(" AND ", clauses);
    }

    /** The URI's own selection, on top of the caller's. */
    private static String where(Uri uri, String selection) {
        String own = own(uri);
        if (TextUtils.isEmpty(selection))
            return own;
        return own.isEmpty() ? selection : own + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> all = new ArrayList<String>();
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment()))
            all.add(uri.getLastPathSegment());
        if (type(uri) != 0)
            all.add(String.valueOf(type(uri)));
        if (selectionArgs != null)
            all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The builder wraps the selection as WHERE (...) after the URI's own, as MediaProvider does,
        // so a selection such as "1) GROUP BY 1,(2" groups the rows.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        qb.appendWhere(own(uri));
        return qb.query(db, projection, selection, args(uri, selectionArgs), null, null, sortOrder);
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
        row.put("media_type", type(uri));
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

    /** MediaStore.scanFile's call, as MediaScannerConnection.scanFile makes it: scans the path in arg. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method))
            out.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
        return out;
    }

    /**
     * Indexes one path as the media scanner does: a video file as a video row with its real size
     * and duration, in the row already indexed for the path where there is one (its _id and
     * date_added stay); a path whose file is gone loses its row. Gives the video's URI, or null.
     */
    public Uri scanFile(File file) {
        String path = file.getAbsolutePath();
        String[] args = {path};
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!file.isFile() || !VIDEO_TYPES.contains(ext)) {
            if (!file.exists())
                db.delete("files", "_data = ?", args);
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("mime_type", "video/" + ext);
        values.put("_size", file.length());
        values.put("duration", Host.durationMs(path));
        values.put("media_type", type(VIDEO));
        if (db.update("files", values, "_data = ?", args) == 0)
            return insert(VIDEO, values);
        try (Cursor c = db.query("files", new String[]{"_id"}, "_data = ?", args, null, null, null)) {
            c.moveToFirst();
            return Uri.withAppendedPath(VIDEO, c.getString(0));
        }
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
            if (file.isDirectory())
                scan(file);
            else
                scanFile(file);
        }
    }
}
