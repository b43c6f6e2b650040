/*
 * Caches downloaded bytes, streams and XML as files, either under a cache folder on external
 * storage or, where the caller allows it, in the app's private files directory, and records each
 * cached file as a CacheEntity row through NewsDbAdapter. Every save that records history calls
 * delCache before writing. delCache uses hasFreeSpace, which compares free storage with fixed
 * thresholds and the cache total from PersonalPreference with a limit. When that check fails, it
 * deletes database history and then the oldest paper. Only when that pass reports enough room is
 * the file written and its entity saved. getRootPath, combFileDir and getFileDir build the shared
 * path layout, and saveImagetoMediaStore also exports a bitmap into the system image gallery.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

/**
 *
 * 缓存管理者
 */
public class CacheManager {
    public final static String TAG = "CacheManager";
    
    /**
     * 剩余空间阀值
     */
    public static long MEMORY_FREE = (long)3*1024*1024;
    /**
     * The thresholds are in bytes and are not final, so any assignment changes every later check.
     * hasFreeSpace uses MEMORY_FREE (3 MiB = 3,145,728) as the minimum free internal space and
     * MEMORY_LIMIT (2 MiB = 2,097,152) as the maximum total cache size when the external-storage
     * check fails.
     */
    public static long MEMORY_LIMIT = (long)2*1024*1024;
    /**
     * Minimum free external space (3 MiB) for hasFreeSpace, also reused by delCache and delCache2
     * as the value passed to Utility2_1.isSdcardExist after eviction.
     */
    public static long SDCARD_FREE = (long)3*1024*1024;
    /**
     * Maximum total cache size on external storage, 200 MiB = 209,715,200 bytes, compared with the
     * size stored in PersonalPreference.
     */
    public static long SDCARD_LIMIT = (long)200*1024*1024;
    
    public static final String homeXmlName = "mySubscribe.xml";
    
    /**
     * Type codes are stored in CacheEntity as decimal strings through type + "", so TYPE_NEWS_PIC
     * is recorded as "3".
     */
    public static final int TYPE_XML = 0;
    public static final int TYPE_XML_PIC = 1;
    public static final int TYPE_NEWS = 2;
    public static final int TYPE_NEWS_PIC = 3;
    public static final int TYPE_NEWS_BIG_PIC = 4;
    public static final int TYPE_RSS_THUMBNAIL = 5;
    public static final int TYPE_GROUP_PIC = 6;
    
    /**
     * 一次清理缓存条数
     */
    public static final int DEL_CACHE_COUNT = 8;
    
    /**
     * Relative cache sub-folders. combFileDir appends them directly after the CachePath resource
     * string with no separator, so the leading "/" supplies it: root + "/" + CachePath +
     * "/image_path".
     */
    public static final class PATH_TYPE{
        /**
         * 新闻缓存路径
         */
    	public final static String NEWS_PATH = "/news_path";
    	
    	/**
         * 图片缓存路径
         */
    	public final static String IMAGE_PATH = "/image_path";
    	
    	/**
         * 冲浪路径
         */
    	public final static String SURFING_PATH = "/surfing_path";
    }
    
    public static final SimpleDateFormat filenameSdf = new SimpleDateFormat("yyyyMM");
    /**
     * True only for the exact MEDIA_MOUNTED state, so a card mounted read-only counts as absent.
     */
    public static boolean isExistsSdcard(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }
    public static String getSavePath(String preSavePath, String categoryId){
        StringBuffer saveFileAndPath = new StringBuffer();
        return saveFileAndPath.toString();
    }
    
    public static boolean checkXmlVersion(int newSetVersion, String sourceXmlPath){
        return false;
    }
    
    /**
     * Writes the string as UTF-8, replacing any existing file. Passing true to getFileDir lets it
     * fall back to internal storage when external storage is not mounted. IO errors are printed
     * and swallowed, so the caller gets no sign of failure.
     */
    @Deprecated
    public static void saveXmlAsFile(Context ctx, String xmlStr, String path, String name){
        try {
            String req = getFileDir(ctx, path, true);
            if(req != null){
                File file = new File(req + File.separator + name);
                // The old file is deleted and recreated so the new content fully replaces it.
                if(file.exists())
                    file.delete();
                file.createNewFile();
                
                FileOutputStream oStream = new FileOutputStream(file);
                oStream.write(xmlStr.getBytes("UTF-8"));
                oStream.flush();
                oStream.close();
                ExpressLog.out(TAG, "saveXmlAsFile finished:" + file.getAbsolutePath());
            }
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns an open FileInputStream that the caller must close, or null when no root directory
     * is available, the file does not exist or an exception occurs. The lookup may fall back to
     * internal storage like saveXmlAsFile.
     */
    public static InputStream getXmlFromFile(Context ctx, String path, String name){
        InputStream stream;
        try {
            String req = getFileDir(ctx, path, true);
            ExpressLog.out(TAG, "getXmlFromFile_dir:" + req);
            if(req != null){
                File file = new File(req + File.separator + name);
                ExpressLog.out(TAG, "getXmlFromFile_file.exists():" + file.exists() + "  path:" + file.getAbsolutePath());
                if(file.exists()){
                    ExpressLog.out(TAG, "getXmlFromFile:" + file.getAbsolutePath());
                    stream = new FileInputStream(file);
                }
                else
                    return null;
            }
            else
                return null;
            return stream;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Uses the two-argument getFileDir, which resolves only external storage, so it returns null
     * when the card is not mounted. Otherwise it returns the absolute path of the rewritten file,
     * or null on IO failure.
     */
    @Deprecated
    public static String saveBytesToFile(Context ctx, String path, String name, byte[] bytes){
        String cachePath = null;
        try {
            String req = getFileDir(ctx, path);
            if(req != null){
                File file = new File(new StringBuilder(req).append(File.separator).append(name).toString());
                if(file.exists())
                    file.delete();
                file.createNewFile();
                
                FileOutputStream oStream = new FileOutputStream(file);
                oStream.write(bytes);
                oStream.close(); 
                ExpressLog.out(TAG, "saveBytesToFile_OK:" + file.getAbsolutePath());
                cachePath = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cachePath;
    }
    
    /**
     * The include flag is passed through as isCacheMemory, so true allows the internal files
     * directory when external storage is not mounted. It returns the written file's absolute path,
     * or null.
     */
    private static String saveBytesToFile(Context ctx, String path, String name, byte[] bytes, boolean include){
        String cachePath = null;
        try {
            String req = getFileDir(ctx, path, include);
            if(req != null){
                File file = new File(new StringBuilder(req).append(File.separator).append(name).toString());
                ExpressLog.out(TAG, "saveBytesToFile_old file exist:" + file.exists());
                if(file.exists())
                    file.delete();
                file.createNewFile();
                
                FileOutputStream oStream = new FileOutputStream(file);
                oStream.write(bytes);
                oStream.close(); 
                cachePath = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ExpressLog.out(TAG, "saveBytesToFile_OK:" + cachePath);
        return cachePath;
    }
    
    /**
     * delCache runs first so eviction happens before the write. When it reports false nothing is
     * written and false is returned. After a successful write, a CacheEntity with relatedId, the
     * file path, the current time and the type string is recorded. The result is true even if
     * recording fails, because saveCache swallows its errors.
     */
    public static boolean saveBytesToCache(Context ctx, String relatedId, String path, String name, byte[] bytes, int type, boolean isCacheMemory){
    	boolean success = false;
    	boolean isEnough = delCache(ctx);
		if( isEnough ){
			String cachePath = saveBytesToFile(ctx, path, name, bytes, isCacheMemory);
	        if(cachePath != null){
	        	// Example: a type of TYPE_XML_PIC is stored as "1" together with the path returned
	        	// by saveBytesToFile.
	        	saveCache(new CacheEntity(relatedId, cachePath, System.currentTimeMillis(), type + ""), ctx);
	        	success = true;
	        }
		}
		return success;
    }
    
    /**
     * Same eviction-then-write order as the other saveBytesToCache overload, but it sets the cache
     * path on the caller's own entity before saving it.
     */
    @Deprecated
    public static boolean saveBytesToCache(Context ctx, CacheEntity cEntity, String path, String name, byte[] bytes, boolean isCacheMemory){
        boolean success = false;
        boolean isEnough = delCache(ctx);
        if( isEnough ){
            String cachePath = saveBytesToFile(ctx, path, name, bytes, isCacheMemory);
            if(cachePath != null){
                cEntity.setCachePath(cachePath);
                saveCache(cEntity, ctx);
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Looks up the stored image file name for relatedId and imgUrl in the database. It resolves
     * the directory (CachePathXml when pathXmlName is null, external storage only) and decodes the
     * file. It returns null when there is no database entry, no file or any exception.
     */
    @Deprecated
    public static Bitmap getCacheImg(Context ctx, String relatedId, String imgUrl, String pathXmlName){
        Bitmap bitmap = null;
        NewsDbAdapter ndb = new NewsDbAdapter(ctx);
        try {
            ndb.open();
            String imgName = ndb.getCacheImgName(relatedId, imgUrl);
            // Returning from inside try still runs the finally block, so the adapter is closed on
            // every path.
            if(imgName == null)
                return null;
            
            String req = null;
            if(pathXmlName == null){
                req = getFileDir(ctx, ctx.getString(R.string.CachePathXml));
            }
            else
                req = getFileDir(ctx, pathXmlName);
            if(req != null){
                File file = new File(new StringBuilder(req).append(File.separator).append(imgName).toString());
                if(!file.exists())
                	return null;
                FileInputStream stream = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExpressLog.error(TAG, "getXmlCacheImg_Exception:" + e.getMessage() + "  imgUrl:" + imgUrl);
        }finally{
            ndb.close();
        }
        return bitmap;
    }
    
    /**
     * relatedId is used directly as the file name inside the resolved directory. A null path means
     * the CachePathXml folder. Only external storage is searched, and the whole file is read into
     * memory in 256-byte chunks. The result is null when the file is missing or reading fails.
     */
    public static byte[] getCacheFile(Context ctx, String relatedId, String path) {
    	byte[] imgBuf = null;
		try {
			String req = null;
			if (path == null) {
				req = getFileDir(ctx, ctx.getString(R.string.CachePathXml));
			} else {
				req = getFileDir(ctx, path);
			}
			if (req != null) {
				File file = new File(new StringBuilder(req).append(File.separator)
						.append(relatedId).toString());
				ExpressLog.out(TAG, "getCacheFile:"+file.getAbsolutePath()+"  file.exists():"+file.exists());
				if (file.exists()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(file));
					byte[] buf = new byte[256];
					int len = 0;
					while ((len = bufIn.read(buf)) != -1) {
						baos.write(buf, 0, len);
						buf = new byte[256];
					}
					bufIn.close();
					ExpressLog.out(TAG, "getCacheImg_local file exist:"+file.getAbsolutePath() );
					if( baos != null )
						imgBuf = baos.toByteArray();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExpressLog.error(TAG, "getCacheImg_Exception:" + e.getMessage() + "  imgUrl:" + relatedId);
		} 
		return imgBuf;
	}

    /**
     * Builds root + "/" + CachePath + path through combFileDir and calls mkdirs, which does
     * nothing when the directory already exists. The absolute path is returned whether or not
     * mkdirs created anything. Null comes back only when no root is available, path is null or an
     * exception is thrown.
     */
    public static String getFileDir(Context ctx, String path, boolean isCacheMemory){
        String dirPath = null;
        String req = getRootPath(ctx, isCacheMemory);
        if(req != null && path != null){
            File newFile = null;
            try {
                newFile = new File(combFileDir(ctx, req, path, null));
                ExpressLog.out(TAG, "getFileDir_newFile.isDirectory():" + newFile.isDirectory());
                ExpressLog.out(TAG, "getFileDir_newFile.isHidden():" + newFile.isHidden());
                newFile.mkdirs();
                ExpressLog.out(TAG, "getFileDir_newFile:" + newFile.exists());
                dirPath = (newFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dirPath;
    }
    
    /**
     * Defaults to external storage only, so the result is null whenever the card is not mounted.
     */
    public static String getFileDir(Context ctx, String path){
        return getFileDir(ctx, path, false);
    }
    
    /**
     * Returns the file's absolute path when it exists and null otherwise. Resolving the directory
     * through getFileDir creates it as a side effect.
     */
    public static String isFileExist(Context ctx, String path, String imgName){
        String cPath = getFileDir(ctx, path);
        String imgFullPath = null;
        if(cPath != null){
            imgFullPath = new StringBuilder(cPath).append(File.separator).append(imgName).toString();
            File file = new File(imgFullPath);
            if(file.exists()){
                imgFullPath = file.getAbsolutePath();
            }
            else{
                imgFullPath = null;
            }
        }
        return imgFullPath;
    }
    
    /**
     * First checks the external cache folder. When that gives null and isCacheMemory is set, it
     * checks the same relative location under ctx.getFilesDir(). Example: with no card mounted,
     * the first lookup is null, so files/<CachePath>/image_path/a.jpg is tried.
     */
    public static String isFileExist(Context ctx, String path, String imgName, boolean isCacheMemory){
        String cPath = isFileExist(ctx, path, imgName);
        String imgFullPath = null;
        if(cPath == null && isCacheMemory){
            String memoryPath = ctx.getFilesDir().getAbsolutePath();
            imgFullPath = combFileDir(ctx, memoryPath, path, imgName);
            File file = new File(imgFullPath);
            if(file.exists()){
                imgFullPath = file.getAbsolutePath();
            }
            else
                imgFullPath = null;
        }
        else
            imgFullPath = cPath;
        return imgFullPath;
    }
    
    /**
     * The picSaveAs string is appended directly to the root with no separator, then "/" and
     * fileName. This folder is outside the CachePath tree.
     */
    public static boolean isDownExist(Context ctx, String fileName, boolean isCacheMemory){
        String basePath = getRootPath(ctx, isCacheMemory);
        boolean isExist = false;
        if(basePath != null){
            try {
                ExpressLog.out(TAG, "isDownExist_basePath0:" + basePath);
                basePath = new StringBuilder(basePath).append(ctx.getString(R.string.picSaveAs))
                .append(File.separator).append(fileName).toString();
                ExpressLog.out(TAG, "isDownExist_basePath1:" + basePath);
                File file = new File(basePath);
                if(file.exists())
                    isExist = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ExpressLog.out(TAG, "isDownExist:" + isExist);
        return isExist;
    }
    
    /**
     * String.valueOf turns a null absolutePath into the text "null", so the lookup then uses the
     * relative path "null/<fileName>". The result is the absolute path, or null when the file does
     * not exist.
     */
    public static String isAbsFileExist(Context ctx, String absolutePath, String fileName){
        String filePathName = null;
        File file = new File(new StringBuilder(String.valueOf(absolutePath)).append(File.separator).append(fileName).toString());
        if(file.exists())
            filePathName = file.getAbsolutePath();
        return filePathName;
    }
    
    /**
     * External storage wins whenever it is mounted, regardless of the flag. The private files
     * directory is used only when it is not mounted and isCacheMemory is true, otherwise null.
     */
    public static String getRootPath(Context ctx, boolean isCacheMemory){
        String basePath = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else if(isCacheMemory) {
            basePath = ctx.getFilesDir().getAbsolutePath();
        }
        return basePath;
    }
    
    /**
     * downPath is appended to the root with no separator, so it needs its own leading "/". The
     * file bypasses CachePath, triggers no eviction and is not recorded in the database.
     */
    public static String saveDownToFile(Context ctx, String downPath, String name, byte[] bytes, boolean isCacheMemory){
        String cachePath = null;
        String basePath = getRootPath(ctx, isCacheMemory);
        if(basePath != null && downPath != null){
            try {
                File dir = new File(new StringBuilder(basePath).append(downPath).toString());
                if(!dir.exists())
                    dir.mkdirs();
                File file = new File(new StringBuilder(basePath).append(downPath).append(File.separator).append(name).toString());
                if(file.exists())
                    file.delete();
                file.createNewFile();
                
                FileOutputStream oStream = new FileOutputStream(file);
                oStream.write(bytes);
                oStream.close(); 
                ExpressLog.out(TAG, "saveDownToFile_OK:" + file.getAbsolutePath());
                cachePath = file.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cachePath;
    }
    
    /**
     * Same flow as saveBytesToCache, but the file goes to the caller's absolute directory instead
     * of the CachePath tree.
     */
    @Deprecated
    public static boolean saveByAbsPathToCache(Context ctx, String relatedId, String absolutePath, String name, byte[] bytes, int type){
        boolean success = false;
        boolean isEnough = delCache(ctx);
        if( isEnough ){
            String cachePath = saveByAbsolutePath(ctx, absolutePath, name, bytes);
            if(cachePath != null){
                saveCache(new CacheEntity(relatedId, cachePath, System.currentTimeMillis(), type + ""), ctx);
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Like the deprecated overload, but groupId is also stored in the recorded CacheEntity.
     */
    public static boolean saveByAbsPathToCache(Context ctx, String relatedId, String absolutePath, String name, byte[] bytes, String groupId, int type){
        boolean success = false;
        boolean isEnough = delCache(ctx);
        if( isEnough ){
            String cachePath = saveByAbsolutePath(ctx, absolutePath, name, bytes);
            if(cachePath != null){
                saveCache(new CacheEntity(relatedId, cachePath, System.currentTimeMillis(), groupId, type + ""), ctx);
                success = true;
            }
        }
        return success;
    }
    
    /**
     * A null absolutePath returns null without touching disk. Otherwise missing directories are
     * created, any existing file is replaced, and its absolute path is returned, or null on IO
     * failure.
     */
    public static String saveByAbsolutePath(Context ctx, String absolutePath, String name, byte[] bytes){
        String cachePath = null;
        try {
            if(absolutePath != null){
                File dir = new File(absolutePath);
                if(!dir.exists())
                    dir.mkdirs();
                File file = new File(new StringBuilder(absolutePath).append(File.separator).append(name).toString());
                if(file.exists())
                    file.delete();
                file.createNewFile();
                
                FileOutputStream oStream = new FileOutputStream(file);
                oStream.write(bytes);
                oStream.close(); 
                ExpressLog.out(TAG, "saveByAbsolutePath_OK:" + file.getAbsolutePath());
                cachePath = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cachePath;
    }
    
    /**
     * Reads absolute directory path + "/" + relatedId fully into memory. The result is null when
     * path is null, the file is missing or reading throws.
     */
    public static byte[] getByAbsolutePath(Context ctx, String relatedId, String path) {
        byte[] imgBuf = null;
        try {
            if (path != null) {
                File file = new File(new StringBuilder(path).append(File.separator)
                        .append(relatedId).toString());
                ExpressLog.out(TAG, "getByAbsolutePath_path:"+path+"  cacheUrl:"+relatedId );
                if (file.exists()) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(file));
                    byte[] buf = new byte[256];
                    int len = 0;
                    while ((len = bufIn.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                        buf = new byte[256];
                    }
                    bufIn.close();
                    ExpressLog.out(TAG, "getByAbsolutePath_local file exist:"+file.getAbsolutePath() );
                    if( baos != null )
                        imgBuf = baos.toByteArray();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExpressLog.error(TAG, "getByAbsolutePath_Exception:" + e.getMessage() + "  imgUrl:" + relatedId);
        } 
        return imgBuf;
    }
    
    /**
     * Example: base "/data/data/app/files", path "/image_path" and name "a.jpg" give base + "/" +
     * CachePath + "/image_path/a.jpg". A null name stops at the directory.
     */
    private static String combFileDir(Context ctx, String basePath, String path, String name){
        StringBuffer buffer = new StringBuffer().append(basePath).append(File.separator)
        .append(ctx.getString(R.string.CachePath)).append(path);
        if(name != null)
            buffer.append(File.separator).append(name);
        ExpressLog.out(TAG, "combFileDir:" + buffer.toString());
        return buffer.toString();
    }
    
    /**
     * Copies the stream into the external-only cache directory and closes both streams on success.
     * There is no eviction and no database record, and errors are printed and swallowed.
     */
    @Deprecated
    public static void saveStreamToCache(Context ctx, InputStream inStream, String dirName, String fileName){
        try{
            FileOutputStream oStream = new FileOutputStream(new File(new StringBuilder(String.valueOf(getFileDir(ctx, dirName))).append(File.separator).append(fileName).toString()));
            byte[] buf = new byte[256];
            int len = 0;
            while ((len = inStream.read(buf)) != -1) {
                // write to cache output stream
                oStream.write(buf, 0, len);
                buf = new byte[256];
            }
            oStream.flush();
            oStream.close();
            
            buf = null;
            inStream.close();
            ExpressLog.out(TAG, "saveStreamToCache_OK:" + getFileDir(ctx, dirName) + File.separator + fileName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Deprecated
    public static boolean saveStreamByAbsPathToCache(Context ctx, String relatedId, String absolutePath, String name, InputStream inStream, int type){
        boolean success = false;
        boolean isEnough = delCache(ctx);
        if( isEnough ){
            String cachePath = saveStreamByAbsPath(ctx, inStream, absolutePath, name);
            if(cachePath != null){
                saveCache(new CacheEntity(relatedId, cachePath, System.currentTimeMillis(), type + ""), ctx);
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Evicts through delCache, then copies the stream. Only when the copy returns a path is a
     * CacheEntity with groupId and the type string recorded.
     */
    public static boolean saveStreamByAbsPathToCache(Context ctx, String relatedId, String absolutePath, String name, InputStream inStream, String groupId, int type){
        boolean success = false;
        boolean isEnough = delCache(ctx);
        if( isEnough ){
            String cachePath = saveStreamByAbsPath(ctx, inStream, absolutePath, name);
            if(cachePath != null){
                saveCache(new CacheEntity(relatedId, cachePath, System.currentTimeMillis(), groupId, type + ""), ctx);
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Unlike saveByAbsolutePath, an existing file is not deleted. FileOutputStream opens it
     * without append, so its old content is still truncated. A null absolutePath makes new File
     * throw NullPointerException, which the catch turns into a null result. inStream is closed
     * only after a successful copy.
     */
    public static String saveStreamByAbsPath(Context ctx, InputStream inStream, String absolutePath, String name){
        String cachePath = null;
        try{
            File dir = new File(absolutePath);
            if(!dir.exists())
                dir.mkdirs();
            File file = new File(new StringBuilder(absolutePath).append(File.separator).append(name).toString());
            if(!file.exists())
                file.createNewFile();
            FileOutputStream oStream = new FileOutputStream(file);
            byte[] buf = new byte[256];
            int len = 0;
            while ((len = inStream.read(buf)) != -1) {
                // write to cache output stream
                oStream.write(buf, 0, len);
                buf = new byte[256];
            }
            oStream.flush();
            oStream.close();
            
            buf = null;
            inStream.close();
            ExpressLog.out(TAG, "saveStreamByAbsPath_OK:" + file.getAbsolutePath());
            cachePath = file.getAbsolutePath();
        }catch(Exception e){
            e.printStackTrace();
        }
        return cachePath;
    }
    
    /**
     * Returns {file path, content URI string}, or null for an empty name, a null bitmap, unmounted
     * external storage or any exception. If path names a media-store row that exists, nothing is
     * written and that URI is reused. Otherwise the bitmap is written as JPEG into picSaveAs,
     * inserted into the media store and a rescan is broadcast.
     */
    public static String[] saveImagetoMediaStore(Context ctx, String path, String fileName, Bitmap bitMap){
        if(fileName == null || "".equals(fileName) || bitMap == null)
            return null;
        
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        
        String[] paths = new String[2];
        String contentUriString = null;
        
        // true when the image is not yet known to the media store
        boolean isImgExist = false;
        Cursor imgCursor = null;
        OutputStream out = null;
        String picSaveAs = Environment.getExternalStorageDirectory().toString() + ctx.getString(R.string.picSaveAs);
        try {
            ContentResolver resolver = ctx.getContentResolver();
            if(path != null){
                Uri uri = Uri.parse(path);
                imgCursor = MediaStore.Images.Media.query(resolver, uri, new String[] {Images.Media.DISPLAY_NAME});
                // A null or empty query result means the URI is not known to the media store, so
                // the image must be written and inserted.
                if(imgCursor == null || imgCursor.getCount() == 0){
                    if(imgCursor != null)
                        imgCursor.close();
                    isImgExist = true;
                }
            }else{
                isImgExist = true;
            }
            
            if(!isImgExist){
                // Reuse case: the file path is only computed from picSaveAs and fileName and is
                // not checked on disk.
                paths[0] = new StringBuilder(picSaveAs).append(File.separator).append(fileName).toString();
                contentUriString = path;
            }else{
                File dir = new File(picSaveAs);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(picSaveAs, fileName);
                // createNewFile returns false when the file already exists, so an existing file is
                // kept as is, but a media-store row is still inserted for it.
                if(file.createNewFile()){
                    out = new FileOutputStream(file);
                    bitMap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                }
                
                paths[0] = file.getAbsolutePath();
                ContentValues values = new ContentValues(7);
                values.put(Images.Media.TITLE, fileName);
                values.put(Images.Media.DISPLAY_NAME, fileName);
                values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
                // The MIME type comes from the text after the last dot. "photo.png" gives
                // "image/png". With no dot, lastIndexOf gives -1 and the substring starts at 0, so
                // "photo" gives "image/photo".
                String types = fileName.substring(fileName.lastIndexOf('.')+1);
                values.put(Images.Media.MIME_TYPE, "image/"+types);
                values.put(Images.ImageColumns.DATA, picSaveAs + File.separator + fileName);

                // If insert returns null, the toString call throws and the catch sets the whole
                // result to null.
                Uri uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                contentUriString = uri.toString();
                // The MEDIA_MOUNTED broadcast on the external root prompts the media scanner to
                // pick up the new file.
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(
                        "file://" + Environment.getExternalStorageDirectory()));
                ctx.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            paths = null;
        } finally{
            if(imgCursor != null)
                imgCursor.close();
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // paths[1] is filled only after the try block, so it holds either the reused URI or the
        // newly inserted one.
        if(paths != null)
            paths[1] = contentUriString;
        return paths;
    }
    
    /**
     * Opens the adapter, saves one history row and closes it. Any exception is printed and
     * ignored, so the save methods still report success.
     */
    public static void saveCache(CacheEntity cEntity, Context ctx){
        try{
            NewsDbAdapter ndb = new NewsDbAdapter(ctx);
            ndb.open();
            ndb.saveCacheHistory(cEntity);
            ndb.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * 删除缓存历史
     * @param ctx
     */
    public static boolean delCache2(Context ctx){
        // Unlike delCache, hasFreeSpace is always consulted first. When space is short, the
        // database history deletion runs, and the oldest paper is removed only if that returns
        // false. After that, the result is forced to false when isSdcardExist(false, -1L) is true
        // but isSdcardExist(true, SDCARD_FREE) is false.
        boolean isEnough = true;
        boolean hasSpace = hasFreeSpace(ctx);
        if(!hasSpace){
            NewsDbAdapter ndb = new NewsDbAdapter(ctx);
            ndb.open();
            isEnough = ndb.delCacheHistory(DEL_CACHE_COUNT);
            ExpressLog.out(TAG, "!!!!!!!!!!CacheManager_delCache000000:" + isEnough);
            ndb.close();
            if(!isEnough){
                isEnough = rmLocalPaper(ctx);
                if(Utility2_1.isSdcardExist(false, -1L) && !Utility2_1.isSdcardExist(true, SDCARD_FREE)){
                    isEnough = false;
                }
                ExpressLog.out(TAG, "!!!!!!!!!!CacheManager_delCache111111:" + isEnough);
            }
        }
        ExpressLog.out(TAG, "!!!!!!!!!!CacheManager_delCache222222:" + isEnough);
        return isEnough;
    }
    
    /**
     * 删除缓存历史
     * @param ctx
     */
    public static boolean delCache(Context ctx){
        // A result of true means the caller may write. It starts as true, so no deletion happens
        // when hasFreeSpace already passes.
        boolean isEnough = true;
        // This branch uses the same isSdcardExist(false, -1L) call that hasFreeSpace uses to
        // choose the SD thresholds.
        if(Utility2_1.isSdcardExist(false, -1L)){
            if(!hasFreeSpace(ctx)){
                NewsDbAdapter ndb = new NewsDbAdapter(ctx);
                ndb.open();
                // DEL_CACHE_COUNT (8) is passed to the adapter, and its boolean answer becomes the
                // result.
                isEnough = ndb.delCacheHistory(DEL_CACHE_COUNT);
                ExpressLog.out(TAG, "!!!!!!!!!!CacheManager_delCache000000:" + isEnough);
                ndb.close();
                if(!isEnough){
                    // At most one oldest paper is removed per call. The later isSdcardExist(true,
                    // SDCARD_FREE) check can still override a true answer.
                    isEnough = rmLocalPaper(ctx);
                    if(!Utility2_1.isSdcardExist(true, SDCARD_FREE)){
                        isEnough = false;
                    }
                    ExpressLog.out(TAG, "!!!!!!!!!!CacheManager_delCache111111:" + isEnough);
                }
            }
        }else{
            // Without the SD branch nothing is deleted, and the answer is just the
            // internal-storage check.
            if(hasFreeSpace(ctx)){
                isEnough = true;
            }else{
                isEnough = false;
            }
        }
        ExpressLog.out(TAG, "!!!!!!!!!!CacheManager_delCache222222:" + isEnough);
        return isEnough;
    }
    
    /**
     * 是否有足够的存储空间
     */
    public static boolean hasFreeSpace(){
        return false;
    }
    
    /**
     * Picks SD thresholds (3 MiB free, 200 MiB total) or internal ones (3 MiB free, 2 MiB total)
     * and fails if either is crossed. Example: 2.5 MiB free on the card fails without reading
     * preferences. With 10 MiB free, a stored total of 250 MiB fails. On internal storage, 5 MiB
     * free and a 1.5 MiB total pass.
     */
    public static boolean hasFreeSpace(Context ctx){
        boolean hasFreeSpace = true;
        
        long freeSpace = 0;
        long totalSpace = 0;
        long freeSize = MEMORY_FREE;
        long totalSize = MEMORY_LIMIT;
        long time = System.currentTimeMillis();
        if(Utility2_1.isSdcardExist(false, -1L)){
            freeSpace = FileUtil.getFreeSD();
            freeSize = SDCARD_FREE;
            totalSize = SDCARD_LIMIT;
        }else{
            freeSpace = FileUtil.getFreeMemory();
        }
        
        ExpressLog.out(TAG, "hasFreeSpace_freeSpace:" + freeSpace + "  free:" + freeSize);
        // The preference total is read only when the free-space test passes, so the next log shows
        // a total of 0 whenever free space is short.
        if(freeSpace < freeSize){
            hasFreeSpace = false;
        }else{
            PersonalPreference mPre = PersonalPreference.getInstance(ctx);
            totalSpace = mPre.getTotalCacheSize();
            if (totalSpace > totalSize) {
                hasFreeSpace = false;
            }
        }
        ExpressLog.out(TAG, "hasFreeSpace_total:" + totalSpace + "  limit:" + totalSize);
        // Integer division by 1000 prints 0s for any check shorter than one second.
        ExpressLog.out(TAG, "hasFreeSpace_caculate time:" + (System.currentTimeMillis() - time) / 1000 + "s  isFree:" + hasFreeSpace);
        return hasFreeSpace;
    }

    /**
     * 移除最早下载杂志
     */
    private static boolean rmLocalPaper(Context ctx){
        // removeOldest supplies the path of the entry to drop, and a null path returns false, with
        // the adapter still closed by finally. True only means one entry was removed, not that
        // enough space is now free.
        boolean delStatus = true;
        NewsDbAdapter ndb = new NewsDbAdapter(ctx);
        try{
            ndb.open();
            String delOldestPath = ndb.removeOldest();
            if(delOldestPath == null)
                return false;
            FileUtil.removeCacheEntry(delOldestPath);
        }catch(Exception e){
            e.printStackTrace();
            delStatus = false;
        }finally{
            ndb.close();
        }
        return delStatus;
    }
    
    /**
     * Adds the size of the external CachePath folder (only when the isSdcardExist(false, -1L)
     * check passes) to that of the internal files/CachePath folder. The log divides by 1000, so
     * its "kb" means thousands of bytes.
     */
    public static long getTotalCacheSize(Context ctx) {
        long cSize = 0;
        if (Utility2_1.isSdcardExist(false, -1L)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + ctx.getString(R.string.CachePath);
            File dir = new File(path);
            if (dir.exists())
                cSize += FileUtil.getTotalSize(ctx, dir);
        }
        String dataPath = ctx.getFilesDir() + File.separator + ctx.getString(R.string.CachePath);
        File dir = new File(dataPath);
        if(dir.exists())
            cSize += FileUtil.getTotalSize(ctx, dir);
        ExpressLog.out(TAG, "CacheManager_getTotalCacheSize_total:" + cSize / 1000 + "kb");
        return cSize;
    }
    
    /**
     * Returns an open stream the caller must close, or null when the file is missing. A null
     * absolutePath makes new File throw NullPointerException, which is not caught here.
     */
    public static InputStream getInputStreamByAbsPath(String absolutePath){
        InputStream inStream = null;
        File file = new File(absolutePath);
        if(file.exists()){
            try {
                inStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return inStream;
    }
    
}
