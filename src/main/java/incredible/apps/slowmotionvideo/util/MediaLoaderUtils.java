/*
 * Reads the MediaStore video table to list albums (buckets) and the videos inside a bucket,
 * turning each row into a MediaItem or AlbumItem. Every item goes through the same conversion: the
 * duration is parsed into milliseconds plus display text, the size becomes display text, and rows
 * whose file is gone are dropped. getPath turns content, document or file URIs into filesystem
 * paths. If that lookup throws, the URI's stream is copied to the external storage root instead.
 * getMediaItem(Context, Uri) chains getPath into the path-based lookup. Deleting a file sends a
 * media-scan broadcast so the MediaStore drops the stale row.
 */
package incredible.apps.slowmotionvideo.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import incredible.inclib.processvideo.Incredibletool;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaLoaderUtils 
{
	/**
	 * The instance holds no state; it only gives access to the album and bucket queries.
	 */
	private static MediaLoaderUtils _instance = new MediaLoaderUtils();
	public static String _SORT_VIDEO_BY_NAME_ASC = MediaStore.Video.VideoColumns.DISPLAY_NAME;
	
	/**
	 * Any Throwable from close() is swallowed, including Errors, and null is ignored, so it can be
	 * used in finally blocks on resources that may never have been opened.
	 */
	public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable t) {
            // Do nothing
        }
    }
	
	/**
	 * Only an existing regular file is deleted, and only then is the scan broadcast sent.
	 * Directories and missing paths return false with no broadcast. The scan runs after the delete
	 * so the scanner sees the file gone.
	 */
	public static boolean deleteFile(Context context,String path)
	{
		File tempFile = new File(path);
		boolean succ = false;
        if(tempFile.isFile() && tempFile.exists()) 
        {
        	succ = tempFile.delete();
        	scanMedia(context, path);
        }
        return succ;
	}
	
	public static final Uri scanMedia(Context context, String path) 
	{
        try 
        {
        	File file = new File(path);
        	Uri contentUri = Uri.fromFile(file);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            context.sendBroadcast(scanFileIntent);
            return contentUri;
        } 
        catch (Exception e) 
        {
            return null;
        }
    }
	
	public static MediaLoaderUtils getInstance()
	{
		return _instance;
	}
	
	/**
	 * aid is a bucket id such as AlbumItem.id. Rows are ordered by date_added, with no direction
	 * given, so ascending.
	 */
	public List<MediaItem> getMedias(Context ctx, long aid)
	{
		return getVideos(ctx, aid, "date_added");
	}
	
	/**
	 * Returns an empty list when the query fails or matches nothing. Errors are printed, not
	 * thrown.
	 */
	private List<MediaItem> getVideos(Context ctx, long albId, String sort) 
	{
        int dataIdx = 0, idIdx = 0, nameIdx = 0, durIdx = 0, 
        		sizeIdx = 0;
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor cur = null;
        try
        {
        	String[] proj = { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.MIME_TYPE, 
                    MediaStore.Video.VideoColumns.SIZE
            };
            // The bucket id is a long, so the concatenated clause holds only a number, e.g.
            // "bucket_id = 12345".
            final String whereClause = "bucket_id = " + albId;
            cur = ctx.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    proj, whereClause, null, sort);
            // A null cursor makes moveToFirst throw; the catch below then returns the empty list.
            if(cur.moveToFirst()) 
            {
            	dataIdx = cur.getColumnIndex(MediaStore.Video.Media.DATA);
            	nameIdx = cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            	idIdx = cur.getColumnIndex(MediaStore.Video.Media._ID);
            	sizeIdx = cur.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
            	durIdx = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
                
                do 
                {
                	MediaItem vItem = new MediaItem();
                    vItem.path = cur.getString(dataIdx);
                    vItem.id = cur.getLong(idIdx);
                    vItem.name = cur.getString(nameIdx);
                    try
                    {
                    	// The DURATION text is read as milliseconds. A null or non-numeric value
                    	// leaves duration "" and dur 0.
                    	vItem.dur = Integer.parseInt(cur.getString(durIdx));
                    	vItem.duration = Utils.stringForTime(Integer.parseInt(cur.getString(durIdx)));
                    }
                    catch(Exception e)
                    {
                    	vItem.duration = "";
                    	vItem.dur = 0;
                    }
                    try 
                    {
                        vItem.size = Utils.humanReadableByteCount(Long.parseLong(cur.getString(sizeIdx)), false);
                    }
                    catch(Exception e)
                    {
                    	vItem.size = "";
                    }
                    //check exist
                    if(vItem.path != null)
                    {
                    	// Rows whose file no longer exists on disk are skipped, so the list can be
                    	// shorter than the cursor.
                    	if(new File(vItem.path).exists())
                    		items.add(vItem);
                    }
                }while(cur.moveToNext());
            }
            cur.close();
        }
        catch(Exception e) 
        {
        	e.printStackTrace();
        }
        return items;
    }

	/**
	 * Each row of the grouped result becomes one album, keyed by bucket id, named by bucket
	 * display name and sorted by that name. The items and count fields are not filled here.
	 */
	public List<AlbumItem> getAlbumVideo(Context ctx) 
	{
        int nameIdx, albIdx, dataIdx;
        AlbumItem ai  = null;
        
        List<AlbumItem> albums = new ArrayList<AlbumItem>();
        String[] proj = new String[] {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATA
        };
        // groups the rows by bucket through the selection clause
        String selection = "1) GROUP BY 1,(2";
        String sort = MediaStore.Video.Media.BUCKET_DISPLAY_NAME+" ";
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor curs = ctx.getContentResolver().query(videoUri, proj, selection, null, sort);
        
        if(curs.moveToFirst()) 
        {
            String name, path;
            nameIdx = curs.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            dataIdx = curs.getColumnIndex(MediaStore.Video.Media.DATA);
            albIdx = curs.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);

            do 
            {
                long bucketId;
                name = curs.getString(nameIdx);
                path = curs.getString(dataIdx);
                bucketId = curs.getLong(albIdx);
                // Buckets with a null or empty display name are left out. path is the DATA value
                // of whichever row the group yields.
                if(name != null && name.length() > 0)
                {
	                ai = new AlbumItem();
	                ai.id = bucketId;
	                ai.path = path;
	                ai.name = name;
	                albums.add(ai);
                }
            }while(curs.moveToNext());
        }
        curs.close();
        return albums;
    }
	
	public static class MediaItem
	{
		public long id;
		public String path;
		public String name;
		public String size = "";
        public String duration = "";
        public long dur;
        public boolean isSelected;
        
	}
	
	public static class AlbumItem
	{
		public long id;
		public String name;
		public String path;
		public List<MediaItem> items = new ArrayList<MediaItem>();
		public int count;
	}

	/**
	 * On KitKat and later, document URIs are resolved by their provider; older versions query the
	 * URI directly. Any exception falls back to copying the content into a file and returning that
	 * file's path.
	 */
	public static String getPath(Context ctx, Uri uri) 
	{
		String res = null;
		try
		{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
				res = getUriRealPathAboveKitkat(ctx, uri);
			else
				res = getRealPath(ctx.getContentResolver(), uri, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d("DREG", "FilePath Catch: "+e);
			res = getFromMediaUriPfd(ctx, ctx.getContentResolver(), uri);
		}
    	return res;
    }
	
	/**
	 * Writes the stream to <external storage root>/<last URI path segment>, replacing any file of
	 * that name. Returns the new absolute path, or null when the URI or file name is empty or an
	 * IOException occurs.
	 */
	private static String getFromMediaUriPfd(Context context,ContentResolver resolver, Uri uri) 
	{
        if (uri == null) 
        {
            return null;
        }
        FileInputStream inPutStream = null;
        FileOutputStream outPutStream = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = resolver.openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            inPutStream = new FileInputStream(fd);
            String fileName = getFileName(uri);
            if (TextUtils.isEmpty(fileName)) {
                return null;
            }
            String root = Environment.getExternalStorageDirectory().getPath();
            File file = new File(root + File.separator + fileName);
            outPutStream = new FileOutputStream(file);
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[4096];
            int len;
            while ((len = inPutStream.read(buf)) != -1) {
                outPutStream.write(buf, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException ignored) {
        } finally {
        	closeQuietly(inPutStream);
            closeQuietly(outPutStream);
            closeQuietly(pfd);
        }
        return null;
    }
	
	/**
	 * Takes the text after the last '/' of the URI path, e.g. "/external/video/media/42" gives
	 * "42". A path with no '/' gives null.
	 */
	public static String getFileName(Uri uri) 
	{
        if (uri == null) return null;
        String fileName = null;
        String path = uri.getPath();
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            fileName = path.substring(cut + 1);
        }
        return fileName;
    }

	/**
	 * The branch order matters: plain content URIs are handled first, then file URIs, then
	 * document URIs. If no branch matches, the result is "" rather than null, and getPath passes
	 * that on.
	 */
	@SuppressLint("NewApi")
    private static String getUriRealPathAboveKitkat(Context ctx, Uri uri) 
    {
        String ret = "";
        if (ctx != null && uri != null) 
        {
            if (isContentUri(uri) && !isDocumentUri(ctx, uri)) 
            {
                // For this provider the last path segment is returned as the path itself, with no
                // query.
                if (isGooglePhotoDoc(uri.getAuthority()))
                {
                    ret = uri.getLastPathSegment();
                } 
                else 
                {
                    ret = getRealPath(ctx.getContentResolver(), uri, null);
                }
            } 
            else if (isFileUri(uri)) 
            {
                ret = uri.getPath();
            } 
            else if (isDocumentUri(ctx, uri)) 
            {
                String docId = DocumentsContract.getDocumentId(uri);
                String uriAuth = uri.getAuthority();
                if (isMediaDoc(uriAuth)) 
                {
                    // A media document id has the form "<type>:<row id>", e.g. "video:1234" gives
                    // the video table and the selection "_id = 1234". An unknown type keeps the
                    // images table.
                    String idArr[] = docId.split(":");
                    if (idArr.length == 2) 
                    {
                        String mediaType = idArr[0];
                        String rowId = idArr[1];
                        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        if ("image".equals(mediaType)) 
                        {
                            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } 
                        else if ("video".equals(mediaType)) 
                        {
                            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } 
                        else if ("audio".equals(mediaType)) 
                        {
                            baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        String selection = MediaStore.Images.Media._ID + " = " + rowId;
                        ret = getRealPath(ctx.getContentResolver(), baseUri, selection);
                    }
                } 
                else if (isDownloadDoc(uriAuth)) 
                {
                    // The document id is parsed as a long. A non-numeric id throws
                    // NumberFormatException, which sends getPath to its copy fallback.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(docId));
                    ret = getRealPath(ctx.getContentResolver(), contentUri, null);
                } 
                else if (isExternalStoreDoc(uriAuth)) 
                {
                    String idArr[] = docId.split(":");
                    if (idArr.length == 2) 
                    {
                        String type = idArr[0];
                        String realName = idArr[1];
                        // Only the primary volume is resolved; other volumes leave "". For
                        // example, "primary:DCIM/a.mp4" gives <external storage root>/DCIM/a.mp4.
                        if ("primary".equalsIgnoreCase(type)) 
                        {
                            ret = Environment.getExternalStorageDirectory() + "/" + realName;
                        }
                    }
                }
            }
        }
        return ret;
    }
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isDocumentUri(Context ctx, Uri uri) {
        boolean ret = false;
        if (ctx != null && uri != null) {
            ret = DocumentsContract.isDocumentUri(ctx, uri);
        }
        return ret;
    }

    private static boolean isContentUri(Uri uri) {
        boolean ret = false;
        if (uri != null) {
            String uriSchema = uri.getScheme();
            if ("content".equalsIgnoreCase(uriSchema))
                ret = true;
        }
        return ret;
    }

    private static boolean isFileUri(Uri uri) {
        boolean ret = false;
        if (uri != null) {
            String uriSchema = uri.getScheme();
            if ("file".equalsIgnoreCase(uriSchema)) {
                ret = true;
            }
        }
        return ret;
    }

    private static boolean isExternalStoreDoc(String uriAuthority)
    {
        boolean ret = false;
        if ("com.android.externalstorage.documents".equals(uriAuthority))
        {
            ret = true;
        }
        return ret;
    }

    private static boolean isDownloadDoc(String uriAuthority)
    {
        boolean ret = false;
        if ("com.android.providers.downloads.documents".equals(uriAuthority)) 
        {
            ret = true;
        }
        return ret;
    }

    private static boolean isMediaDoc(String uriAuthority) {
        boolean ret = false;
        if ("com.android.providers.media.documents".equals(uriAuthority)) 
        {
            ret = true;
        }
        return ret;
    }

    private static boolean isGooglePhotoDoc(String uriAuthority) 
    {
        boolean ret = false;
        if ("com.google.android.apps.photos.content".equals(uriAuthority))
        {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Queries with every column and an optional selection, then reads the DATA column of the first
     * row. Returns "" when the cursor is null or empty, and returns whatever getString gives,
     * possibly null, otherwise.
     */
    private static String getRealPath(ContentResolver cr, Uri uri, String wh) 
    {
        String ret = "";
        Cursor cursor = cr.query(uri, null, wh, null, null);
        if (null != cursor) 
        {
            try
            {
                int columnIndex;
                if (cursor.moveToFirst())
                {
                    // The == test compares object references. It is true for the table constants
                    // passed in by the media-document branch.
                    if(uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    || uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    || uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    else
                        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    ret = cursor.getString(columnIndex);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Returns null only when getPath does. An empty path still goes to the lookup, which then
     * finds no row.
     */
    public static MediaItem getMediaItem(Context ctx, Uri uri)
    {
    	MediaItem vi = null;
    	String path = getPath(ctx, uri);
    	if(path!=null)
    	{
    		vi = getMediaItem(ctx,path);
    	}
    	return vi;
    }
    
    /**
     * Matches the _data column exactly through a bound argument. Returns null when there is no
     * row, when the file no longer exists, or when any exception is raised. The cursor is closed
     * in finally on every path.
     */
    public static MediaItem getMediaItem(Context ctx, String path)
    {
    	int dataIdx = 0, idIdx = 0, nameIdx = 0, durIdx = 0, 
        		sizeIdx = 0;
        Cursor cur = null;
        try
        {
        	String[] proj = { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.MIME_TYPE, 
                    MediaStore.Video.VideoColumns.SIZE
            };
            final String whereClause = "_data = ?";
            cur = ctx.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    proj, whereClause, new String[] { path }, null);
            // Reads only the first matching row; any further rows with the same path are ignored.
            if(cur.getColumnCount()>0) 
            {
            	if(!cur.moveToFirst())
            	{
            		cur.close();
            		return null;
            	}
            	dataIdx = cur.getColumnIndex(MediaStore.Video.Media.DATA);
            	nameIdx = cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            	idIdx = cur.getColumnIndex(MediaStore.Video.Media._ID);
            	sizeIdx = cur.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
            	durIdx = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
            	MediaItem vItem = new MediaItem();
                vItem.path = cur.getString(dataIdx);
                vItem.id = cur.getLong(idIdx);
                vItem.name = cur.getString(nameIdx);
                try
                {
                	vItem.dur = Integer.parseInt(cur.getString(durIdx));
                	vItem.duration = Utils.stringForTime(Integer.parseInt(cur.getString(durIdx)));
                }
                catch(Exception e)
                {
                	vItem.duration = "";
                	vItem.dur = 0;
                }
                try 
                {
                    vItem.size = Utils.humanReadableByteCount(Long.parseLong(cur.getString(sizeIdx)), false);
                }
                catch(Exception e)
                {
                	vItem.size = "";
                }
                //check exist
                if(vItem.path != null)
                {
                	if(new File(vItem.path).exists())
                		return vItem;
                }
            }
        }
        catch(Exception e) 
        {
        	e.printStackTrace();
        }
        finally 
        {
        	closeQuietly(cur);
        }
        return null;
    }

	/**
	 * Builds the item from the file itself rather than from MediaStore, so id stays 0. Returns
	 * null if the file does not exist.
	 */
	public static MediaItem getMediaItemNoDb(Context context, File outFile) 
	{
		if(outFile.exists())
		{
			MediaItem item = new MediaItem();
			item.name = Utils.getBaseName(outFile.getName());
			item.path = outFile.getAbsolutePath();
			try 
            {
                // A failure while reading the size or the duration sets the duration text to
                // "Unknown". The size stays as set if it was read first.
                item.size = Utils.humanReadableByteCount(outFile.length(), false);
                item.dur = Incredibletool.getVideoDuration(item.path);
                item.duration = Utils.stringForTime((int)item.dur);
            }
            catch(Exception e) {e.printStackTrace();
            item.duration = "Unknown";}
			return item;
		}
		return null;
	}
}
