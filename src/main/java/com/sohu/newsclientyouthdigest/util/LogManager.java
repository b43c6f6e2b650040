/*
 * Buffers statistics entries in four per-category in-memory caches, spills them to app-private
 * files and uploads them from a background thread. writeLogInfo formats an entry, and
 * writeLogCache writes a full cache of ten to its file through writeLogFile. writeLogFile discards
 * batches once the shared total passes 1000 and trims old lines when the four files together reach
 * 20K. sendLogInfo flushes every cache, posts the files plus an installed-package list, and on
 * success deletes the files and resets all counters. postType 1 switches the upload to a stored
 * acknowledgment only. upVisit* and upDownloadInfo send standalone HEAD requests whose data sits
 * in the query string.
 */
package com.sohu.newsclientyouthdigest.util;

import android.content.Context;
import android.util.Log;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.NewsApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;

public class LogManager{
    public static final String TAG = "LogManager";
    public static final long POST_INTERVAL = 60 * 60 * 1000L;
    /**
     * Each category name is also the form key under which readLogFromFile uploads that category's
     * file.
     */
    public static final String TYPE_RECEIVE = "receive";
    public static final String LOG_NAME_RECEIVE = "log_receive.log";
    public static final String TYPE_PAGE_CLICK = "clicks";
    public static final String LOG_NAME_CLICK = "log_click.log";
    public static final String TYPE_OPTIONS = "options";
    public static final String LOG_NAME_OPTIONS = "log_options.log";
    public static final String TYPE_ERROR = "error";
    public static final String LOG_NAME_ERROR = "log_error.log";
    public static final String TYPE_INSTAPP = "soft";
    public static final String LOG_NAME_INSTAPP = "log_soft.log";
    /**
     * Preference key for the persisted total count in PersonalPreference, not a cache category.
     */
    public static final String TYPE_ALL = "all";

    /**
     * Codes for the a parameter (TYPE_OPEN_CLIENT, TYPE_OPEN_NEWS) and for the b parameter telling
     * where the opening came from. Values repeat between the groups, so a value only has meaning
     * together with its parameter position.
     */
    public static final String TYPE_OPEN_CLIENT = "1";
    public static final String TYPE_OPEN_CLIENT_FROM_ICON = "1";
    public static final String TYPE_OPEN_CLIENT_FROM_NOTIFY = "2";
    public static final String TYPE_OPEN_NEWS = "2";
    public static final String TYPE_OPEN_NEWS_FROM_NOTIFY = "1";
    public static final String TYPE_OPEN_NEWS_FROM_HOME = "2";
    public static final String TYPE_OPEN_NEWS_FROM_ALLSUB = "3";
    public static final String TYPE_OPEN_NEWS_FROM_HISTORY = "4";
    public static final String TYPE_OPEN_NEWS_FROM_UNREAD = "6";
    
    private Context context;
    private static LogManager logManager = null;
    /**
     * 0 means a normal upload of the log files, 1 means an upload of only the stored
     * acknowledgment. It also picks the 3-minute or 1-hour retry wait and makes clearLogInfo keep
     * everything. It is static and is reset to 0 by the constructor and after each successful
     * post.
     */
    public static int postType;
    /**
     * The count includes the first try; only the tries after it wait for connectivity.
     */
    private static final int POST_RETRY_TIMES = 5;  //maximum number of post attempts

    /**
     * Compared against logCount with >, so once 1001 entries have been counted writeLogFile
     * discards every further batch until clearLogInfo resets the count.
     */
    public static final int MAX_LOG_COUNT = 1000;     //the max num of the logfile cache,log over this num will drop,this applied to all the logfiles, not each
    /**
     * Compared with the summed byte length of the four category files in isLogSizeNormal; reaching
     * it makes writeLogFile trim the target file before appending.
     */
    public static final int MAX_LOG_SIZE = 1024*20;  //the max size of the logfile cache(20K),this applied to all logfiles, not each
    /**
     * A cache is written out when a new entry arrives while it already holds this many, so
     * writeLogCache leaves each cache with 1 to 10 entries.
     */
    private static final int CACHE_SIZE = 10;       //this applied to each log, not all

    /**
     * Total entries counted across all categories since the last clearLogInfo. It is loaded from
     * and saved to PersonalPreference under TYPE_ALL so the cap carries across restarts, and
     * unlike the per-type counters flushCacheLog does not reset it.
     */
    private int logCount;
    /**
     * Per-category counters, pre-incremented by writeLogCache and passed to writeLogFile as the
     * line count replaceLog measures against. resetLogCount zeroes them, so after a flush they
     * restart from 0 while the file keeps its lines.
     */
    private int logRecCount;
    private int logClickCount;
    private int logOptCount;
    private int logErrCount;
    /**
     * Vector synchronizes single calls only; the check-size-then-write sequence in writeLogCache
     * is serialized by writeLogInfo's lock.
     */
    private static Vector<String> receiveCache = new Vector<String>();
    private static Vector<String> clickCache = new Vector<String>();
    private static Vector<String> optionsCache = new Vector<String>();
    private static Vector<String> errorCache = new Vector<String>();
    /**
     * Event codes logged as the first field of an entry. Values repeat (ID_LOCAL and ID_NO_MEMORY
     * are both "1"), so a code alone does not identify an event.
     */
    public static final String ID_LOCAL = "1";
    public static final String ID_NETWORK = "2";
    public static final String ID_NETWORK_ERR = "3";
    public static final String ID_PROCESS_ERR = "2";
    public static final String ID_NO_MEMORY = "1";
    public static final String ID_NO_SPACE = "4";
    public static final String ID_UPDATE_ERR = "5";
    public static final String ID_CLEAR_CACHE ="01";
    public static final String ID_MY_SUBSCRIBE = "02";
    public static final String ID_SHARE_CLIENT = "03";
    public static final String ID_USER_SETTING = "04";
    public static final String ID_STOP = "05";
    public static final String ID_FORWORD = "06";
    public static final String ID_BACKWORD = "07";
    public static final String ID_RETURN_HOME = "08";
    public static final String ID_NOTIFY = "09";
    public static final String ID_OPEN_CLIENT = "10";
    public static final String ID_ENTER_POINT = "11";
    public static final String ID_WIFI = "12";
    public static final String ID_BOOT = "13";
    public static final String ID_REFRESH = "14";
    public static final String ID_QUIT = "15";
    public static final String ID_SHARE_NEWS = "16";
    public static final String ID_SHARE_HOME = "17";
    public static final String ID_OTHER_ERR = "100";
    public static final String ID_REC_MODLE = "18";
    public static final String ID_PAUSE_REC = "19";
    public static final String ID_USER_MSG = "20";
    public static final String ID_MANUL_UPDATE = "21";
    public static final String BASE_PATH = "/data/data/com.sohu.newsclientyouthdigest/files";
    
    /**
     * Restores the persisted total so the MAX_LOG_COUNT cap spans restarts; per-type counters
     * start at 0.
     */
    private LogManager(Context context){
        this.context = context;
        logCount = PersonalPreference.getCountByType(context,TYPE_ALL);
        postType = 0;
        Log.i(TAG,"LogManager_logCount == "+ logCount);
    }
    
    /**
     * Lazily creates one shared instance without locking and keeps the Context from the first
     * call; context arguments on later calls are ignored.
     */
    public static LogManager getInstance(Context context){
        if(logManager == null){
            logManager = new LogManager(context);
        }
        return logManager;
    }
    /**
     * True when the current time is later than 12:00:00.000 today in the default time zone; e.g.
     * 11:59 gives false and 12:00:00.001 gives true.
     */
    private boolean isTimeLine(){
        long cTime = System.currentTimeMillis();
        long noonTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cTime);
        calendar.set(Calendar.HOUR_OF_DAY, 12);// hour of day         
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        noonTime = calendar.getTimeInMillis();
        if(cTime > noonTime){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Trims fileName to the lines past index logCount - cacheCount, optionally deletes the file,
     * then appends the kept lines followed by log. Returns false only when the file cannot be
     * opened for writing; other IO errors still report true.
     */
    private boolean writeTrimmedLogFile(String fileName,String log,int logCount,int cacheCount,boolean overWriteFile){
        boolean isComplete = true;
        try{
            StringBuffer buffer = null;
            Log.i(TAG,"writeLogFile_log["+fileName+"]"+log);
            if(log!=null && !("".equals( log))){
                buffer = replaceLog(fileName,logCount,cacheCount);
                if(overWriteFile){
                    File logFile = context.getFileStreamPath(fileName);
                    if(logFile.exists()){
                        logFile.delete();
                    }
                }
                if(buffer == null){
                    buffer = new StringBuffer().append(log) ;
                }else{
                    buffer.append(log);
                }
                // MODE_APPEND adds to an existing file, and after the delete above it creates a
                // fresh one.
                FileOutputStream fileOut = context.openFileOutput(fileName,Context.MODE_APPEND);
                fileOut.write(buffer.toString().getBytes());
                fileOut.flush();
                fileOut.close();
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
            isComplete = false;
        }catch(IOException e){
            e.printStackTrace();
        }
        return isComplete;
    }
    
    /**
     * Appends log to fileName unless the total count cap is exceeded. When the four files together
     * reach MAX_LOG_SIZE, it first rebuilds the file from its newer lines, with logCount and
     * cacheCount used only by replaceLog to decide how many old lines to drop. It returns true
     * even when nothing is written (empty log or cap reached), so callers clear their cache either
     * way. It returns false only when openFileOutput throws FileNotFoundException.
     */
    private boolean writeLogFile(String fileName,String log,int logCount,int cacheCount){
        boolean isComplete = true;
        if(log == null || "".equals( log)){
            return isComplete;
        }
        try{
            StringBuffer buffer = null;
            // Uses the field, not the shadowing parameter, because the cap applies to the total
            // across all categories.
            if(this.logCount > MAX_LOG_COUNT){
                //now can't write any more data to logfile cache
                return isComplete;
            }
            // Over the size budget, keep only the newer lines, then delete the file so the append
            // below writes kept lines plus the new batch into a fresh file. If the file does not
            // exist yet, replaceLog returns null and only the batch is written.
            if(!isLogSizeNormal()){
                buffer = replaceLog(fileName,logCount,cacheCount);
                File logFile = context.getFileStreamPath(fileName);
                if(logFile.exists()){
                    logFile.delete();
                }
            }
            if(buffer == null){
                buffer = new StringBuffer().append(log);
            }else{
                buffer.append(log);
            }
            Log.i(TAG,"writeLogFile_buffer.toString() == [" + buffer.toString()+"]");
            FileOutputStream fileOut = context.openFileOutput(fileName,Context.MODE_APPEND);
            fileOut.write(buffer.toString().getBytes());
            fileOut.flush();
            fileOut.close();
        }catch(FileNotFoundException e){
            e.printStackTrace();
            isComplete = false;
        }catch(IOException e){
            e.printStackTrace();
        }
        return isComplete;
    }
    private StringBuffer replaceLog(String fileName,int logCount,int cacheCount){
        StringBuffer strBuf = null;
        try{
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(fileName)));
            String read = null;
            int index = 0;
            int newLogNum = logCount - cacheCount;
            strBuf = new StringBuffer();
            while((read = reader.readLine())!=null){
                if(newLogNum <= 0){
                    break;
                }
                if(index > newLogNum){
                    strBuf.append(read).append("\n");
                }
                index++;
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
        return strBuf;
    }
    /**
     * Zeroes one category's counter and empties its cache; any other value, null included, resets
     * all four. writeLogCache uses it after a failed write, discarding the pending entries, and
     * flushCacheLog uses it after writing everything.
     */
    private void resetLogCount(String type){
        if(TYPE_RECEIVE.equals(type)){
            logRecCount = 0;
            receiveCache.clear();
        }else if(TYPE_PAGE_CLICK.equals(type)){
            logClickCount = 0;
            clickCache.clear();
        }else if(TYPE_OPTIONS.equals(type)){
            logOptCount = 0;
            optionsCache.clear();
        }else if(TYPE_ERROR.equals(type)){
            logErrCount = 0;
            errorCache.clear();
        }else{
            logRecCount = 0;
            logClickCount = 0;
            logOptCount = 0;
            logErrCount = 0;
            receiveCache.clear();
            clickCache.clear();
            optionsCache.clear();
            errorCache.clear();
        }
    }    
    /**
     * Formats one entry with a Unix-seconds timestamp and hands it to writeLogCache. It is
     * synchronized so cache checks and writes from different threads do not interleave, and
     * nothing is recorded while CountManager reports no active network. type must be non-null, and
     * error and click entries need at least two strings in log, others at least one.
     */
    public synchronized void writeLogInfo(String type,String ... log){
    	/*logs are only recorded while the network is active*/
    	if(!CountManager.getInstance(context.getApplicationContext()).isNetworkActived()){
    		return;
    	}
        String info = null;
        // Error entries are seconds, code and message, e.g. (TYPE_ERROR, ID_OTHER_ERR, "boom")
        // gives "<seconds>\t100\tboom".
        if(type.equals(TYPE_ERROR)){
            info = System.currentTimeMillis()/1000+"\t" +log[0] +"\t"+ log[1];
            writeLogCache(type,info);
            Log.i(TAG,"writeLogInfo_type:"+type+"  log[1]:"+log[1]);
        }else if(type.equals(TYPE_PAGE_CLICK)){
            // Click entries put the timestamp last: "<log[0]>\t<log[1]>\t<seconds>".
            info = log[0]+"\t" + log[1] +"\t" + System.currentTimeMillis()/1000;
            writeLogCache(type,info);
            Log.i(TAG,"writeLogInfo_type:"+type+"  log[1]:"+log[1]);
        }else{
            // Receive, options and any other type give "<log[0]>\t<seconds>"; writeLogCache counts
            // an unknown type but stores nothing for it.
            info = log[0]+"\t" + System.currentTimeMillis()/1000;
            writeLogCache(type,info);
            Log.i(TAG,"writeLogInfo_type:"+type+"  log[0]:"+log[0]);
        }
    }
    /**
     * Debug dump of every cached entry to logcat; changes no state.
     */
    private void outputLogInfo(){
        for(int i = 0,size = receiveCache.size() ;i < size;i ++){
            Log.i(TAG,"outputLogInfo_receiveCache:"+receiveCache.get(i));
        }
        Log.i(TAG, "outputLogInfo_receiveCache.size():"+receiveCache.size()+" receiveCache="+receiveCache.toString());
        for(int i = 0,size = clickCache.size() ;i < size;i ++){
            Log.i(TAG,"outputLogInfo_clickCache:"+clickCache.get(i));
        }
        for(int i = 0,size = optionsCache.size() ;i < size;i ++){
            Log.i(TAG,"outputLogInfo_optionsCache:"+optionsCache.get(i));
        }
        for(int i = 0,size = errorCache.size() ;i < size;i ++){
            Log.i(TAG,"outputLogInfo_errorCache:"+errorCache.get(i));
        }
    }
    /**
     * Counts every non-empty entry in the total, unknown types included, then picks the category's
     * cache, file and pre-incremented counter. If the cache already holds CACHE_SIZE entries, they
     * are joined and written first. On success the cache is cleared; on failure resetLogCount
     * drops those entries and zeroes the counter. The new entry is added afterwards and waits for
     * the next write. E.g. for the eleventh click entry, logIndex is 11 and cacheSize is 10, so
     * trimming keeps click-file lines from index 2 on.
     */
    private void writeLogCache(String type,String log){
        int logIndex = 0;
        if(log!=null && !("".equals( log))){
            Vector<String> curCache = null;
            String fileName = null;
            logCount ++;
            if(TYPE_RECEIVE.equals(type)){
                curCache = receiveCache;
                fileName = LOG_NAME_RECEIVE;
                logIndex = ++logRecCount;
            }else if(TYPE_PAGE_CLICK.equals(type)){
                curCache = clickCache;
                fileName = LOG_NAME_CLICK;
                logIndex = ++logClickCount;
            }else if(TYPE_OPTIONS.equals(type)){
                curCache = optionsCache;
                fileName = LOG_NAME_OPTIONS;;
                logIndex = ++logOptCount;
            }else if(TYPE_ERROR.equals(type)){
                curCache = errorCache;
                fileName = LOG_NAME_ERROR;
                logIndex = ++logErrCount;
            }
            if(curCache!=null && fileName != null){
                StringBuffer strBuf = new StringBuffer();
                int cacheSize = curCache.size();
                if(cacheSize >= CACHE_SIZE){
                    getCacheLog(strBuf,curCache);
                    if (writeLogFile(fileName,strBuf.toString(),logIndex,cacheSize)){
                        curCache.clear();
                    }else{
                        resetLogCount(type);
                    }
                    // Empty the buffer so it holds only the new entry.
                    strBuf.delete(0, strBuf.length());
                }
                strBuf.append(log);
                curCache.add(strBuf.toString());
            }
        }
    }
    /**
     * Appends each cached entry followed by a newline; an empty cache appends nothing, which
     * writeLogFile then treats as nothing to write.
     */
    private void getCacheLog(StringBuffer strBuf,Vector<String> cache){
        for(int i= 0,size = cache.size() ;i< size;i++){
            strBuf.append(cache.get(i));
            strBuf.append("\n");
        }
    }
    /**
     * Appends the last limit entries newest first, each followed by a newline; e.g. size 10 and
     * limit 3 give indexes 9, 8, 7. limit must not exceed the cache size, because a negative index
     * makes Vector.get throw.
     */
    private void getLimitCacheLog(StringBuffer strBuf,Vector<String> cache,int limit){
        for(int i = cache.size() -1;i >= cache.size() -limit ;i--){
            strBuf.append(cache.get(i)).append("\n");
        }
    }
    /**
     * Adds a raw, unformatted entry to the receive cache, first writing the cache to its file when
     * it holds CACHE_SIZE entries. Unlike writeLogCache, it neither checks the network nor bumps
     * logRecCount, and it is not synchronized. After a failed write the old entries stay and are
     * tried again on the next call.
     */
    public void writeRecLogCache(String log){
        logCount ++;
        if(receiveCache.size() >= CACHE_SIZE){
            int size = receiveCache.size();
            StringBuffer strBuf = new StringBuffer();
            for(int i = 0;i< size;i++){
                strBuf.append(receiveCache.get(i)).append("\n");
            }
            if (writeLogFile(LOG_NAME_RECEIVE,strBuf.toString(),logRecCount,
                    receiveCache.size())){
                receiveCache.clear();
            }
        }
        receiveCache.add(log);
    }
    /**
     * Same as writeRecLogCache for the click cache and file.
     */
    public void writeClickLogCache(String log){
        logCount ++;
        if(clickCache.size() >= CACHE_SIZE){
            int size = clickCache.size();
            StringBuffer strBuf = new StringBuffer();
            for(int i = 0;i< size;i++){
                strBuf.append(clickCache.get(i)).append("\n");
            }
            if (writeLogFile(LOG_NAME_CLICK,strBuf.toString(),logClickCount,
                    clickCache.size())){
                clickCache.clear();
            }
        }
        clickCache.add(log);
    }
    /**
     * Same as writeRecLogCache for the options cache and file.
     */
    public void writeOptionsLogCache(String log){
        logCount ++;
        if(optionsCache.size() >= CACHE_SIZE){
            int size = optionsCache.size();
            StringBuffer strBuf = new StringBuffer();
            for(int i = 0;i< size;i++){
                strBuf.append(optionsCache.get(i)).append("\n");
            }
            if(writeLogFile(LOG_NAME_OPTIONS,strBuf.toString(),
                    logOptCount,optionsCache.size())){
                optionsCache.clear();
            }
        }
        optionsCache.add(log);
    }
    /**
     * Same as writeRecLogCache for the error cache and file.
     */
    public void writeErrorLogCache(String log){
        logCount ++;
        if(errorCache.size() >= CACHE_SIZE){
            int size = errorCache.size();
            StringBuffer strBuf = new StringBuffer();
            for(int i = 0;i< size;i++){
                strBuf.append(errorCache.get(i)).append("\n");
            }
            if (writeLogFile(LOG_NAME_ERROR,strBuf.toString(),
                    logErrCount,errorCache.size())){
                errorCache.clear();
            }
        }
        errorCache.add(log);
    }
    
    /**
     * Returns the whole file as a String read in 128-byte chunks, each decoded with the platform
     * default charset. It returns null when the file cannot be opened and an empty string for an
     * empty file.
     */
    private String readLogFile(String fileName){
        StringBuffer strBuf = null;
        try{
            byte[] bytes = new byte[128];
            BufferedInputStream bis = new BufferedInputStream(context.openFileInput(fileName));
            strBuf = new StringBuffer();
            
            int len;
            while((len = bis.read(bytes))!=-1){
                strBuf.append(new String(bytes, 0, len));
                bytes = new byte[128];
            }
            bis.close();        
            Log.i(TAG,"LogManager_readLogFile_"+fileName+":"+strBuf.toString());
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
        return strBuf == null? null:strBuf.toString();
    }
    /**
     * Sums the byte lengths of whichever of the four files exist and reports false once the total
     * reaches MAX_LOG_SIZE (20480 bytes); e.g. 8K + 8K + 4K + 1K = 21504 bytes gives false. The
     * budget is shared, so one large file makes every category trim on its next write.
     */
    private boolean isLogSizeNormal(){
        boolean isNormal = true;
        File receiveFile = context.getFileStreamPath(LOG_NAME_RECEIVE);
        File clickFile = context.getFileStreamPath(LOG_NAME_CLICK);
        File optionsFile = context.getFileStreamPath(LOG_NAME_OPTIONS);
        File errorFile = context.getFileStreamPath(LOG_NAME_ERROR);
        long filesSize = 0L;
        if(receiveFile.exists()){
            filesSize += receiveFile.length();
        }
        if(clickFile.exists()){
            filesSize += clickFile.length();
        }
        if(optionsFile.exists()){
            filesSize += optionsFile.length();
        }
        if(errorFile.exists()){
            filesSize += errorFile.length();
        }
        Log.i(TAG,"size:"+(filesSize/1024) +"K size >= MAX_LOG_SIZE:"+(filesSize>=MAX_LOG_SIZE));
        if(filesSize >= MAX_LOG_SIZE){
            isNormal = false;
        }
        return isNormal;
    }
    public int getLogCount(){
        return logCount;
    }
    /**
     * create a thread to send the log, return immediately.
     */
    public synchronized void sendLogInfo(){
        // The method's lock covers only starting this thread, not the upload. The thread flushes
        // all caches to files, then makes up to POST_RETRY_TIMES attempts. An attempt succeeds
        // when postMethod returns without throwing, whatever it returns. An exception logs an
        // error entry, sleeps 5 s and moves to the next attempt.
        Runnable r = new Runnable() {
            public void run() {
                flushCacheLog();
                int i = 0;
                for (i = 0; i < POST_RETRY_TIMES; i++) {
                    // Before each retry, poll every 500 ms until ConnectionUtil reports a
                    // connection. The wait lasts at most 3 minutes for an acknowledgment (postType
                    // 1) or 1 hour otherwise, and on timeout the attempt goes ahead anyway.
                    if (i > 0) {
                        try {
                            long endTime = 0;
                            if (postType == 1) {
                                endTime = 3 * 60 * 1000 + System.currentTimeMillis(); // retry 3 min later
                            } else {
                                endTime = 60 * 60 * 1000
                                        + System.currentTimeMillis(); // wait for next 1 hour to
                                                                      // retry
                            }
                            while (System.currentTimeMillis() < endTime) {
                                if (ConnectionUtil.isConnected(context)) {
                                    break;
                                }
                                Thread.sleep(500); // check the network status every
                                                   // 500ms
                            }
                        } catch (Exception e) {
                            // An exception here, such as an interrupted sleep, ends the wait early
                            // and the attempt still proceeds.
                            LogManager.getInstance(context.getApplicationContext()).writeLogInfo(
                                    LogManager.TYPE_ERROR, LogManager.ID_OTHER_ERR,
                                    "Wait for next 1 hour to post log exception:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    try {
                        ArrayList<BasicNameValuePair> logData = readLogFromFile();
                        String res = null;
                        // With no data nothing is posted, yet the steps below still clear files
                        // and counters and reset postType.
                        if (logData != null) {
                            res = ConnectionUtil.postMethod(context.getString(R.string.statistics),
                                    PersonalPreference.getInstance(context).getSCookieVal(),
                                    logData, context);
                        }
                        Log.i(TAG, "Network is ok,finish post!" + res);
                        // Reached only when the post did not throw: delete the files, reset
                        // counters, drop the stored acknowledgment and return to normal posting.
                        clearLogInfo();
                        PersonalPreference.getInstance(context).setRcvResponse("");
                        postType = 0;
                    } catch (Exception e) {
                        // The entry lands in the error cache, which clearLogInfo empties if a
                        // later attempt in this run succeeds; writeLogInfo also drops it while the
                        // network is inactive.
                        writeLogInfo(
                                LogManager.TYPE_ERROR, LogManager.ID_NETWORK_ERR,
                                "Post log exception:" + e.getMessage() + " And try time:" + i);
                        e.printStackTrace();
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    }
                    break;
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * In acknowledgment mode, returns a single "ack" pair with the stored response. Otherwise it
     * adds each readable log file under its type name and an installed-package list under "soft",
     * one "appname\tversionName" line per package. An existing empty file still adds an empty
     * value, and null is returned only when nothing was added.
     */
    private ArrayList<BasicNameValuePair> readLogFromFile(){
        ArrayList<BasicNameValuePair> logData = new ArrayList<BasicNameValuePair>(4);
        String logInfo;
        if (postType == 1) {
            String rcvRes = PersonalPreference.getInstance(context).getRcvResponse();
            logData.add(new BasicNameValuePair("ack", rcvRes));
        } else {// normal send
            logInfo = readLogFile(LOG_NAME_RECEIVE);
            if(logInfo != null){
                logData.add(new BasicNameValuePair(TYPE_RECEIVE,logInfo));
            }
            logInfo = readLogFile(LOG_NAME_CLICK);
            if(logInfo != null){
                logData.add(new BasicNameValuePair(TYPE_PAGE_CLICK,logInfo));
            }
            logInfo = readLogFile(LOG_NAME_OPTIONS);
            if(logInfo != null){
                logData.add(new BasicNameValuePair(TYPE_OPTIONS,logInfo));
            }
            logInfo = readLogFile(LOG_NAME_ERROR);
            if(logInfo != null){
                logData.add(new BasicNameValuePair(TYPE_ERROR,logInfo));
            }
            List<Utility.PkgInfo> list = Utility.listPackages(context);
            Utility.PkgInfo pkgInfo;
            StringBuffer strBuf = new StringBuffer();
            for(int i= 0; i< list.size();i++){
                pkgInfo = list.get(i);
                strBuf.append(pkgInfo.appname + "\t"+
                    pkgInfo.versionName + "\n");
            }
            if(strBuf.length() >0){
                logData.add(new BasicNameValuePair(TYPE_INSTAPP,strBuf.toString()));
            }
            if(logData.size() == 0){
                logData = null;
            }
        }
        return logData;
    }

    /**
     * In acknowledgment mode, returns at once, leaving files, caches and counters untouched.
     * Otherwise it deletes the four files, then empties the caches, zeroes all counters and
     * persists the zero total. A delete failure is only logged and the resets still happen, so a
     * surviving file is uploaded again next time.
     */
    private void clearLogInfo(){
        
        try{
            if (postType == 1) {
                return;
            }
            File receiveFile = context.getFileStreamPath(LOG_NAME_RECEIVE);
            if(receiveFile.exists()){
                FileUtil.forceDelete(receiveFile);
            }
            File clickFile = context.getFileStreamPath(LOG_NAME_CLICK);
            if(clickFile.exists()){
                FileUtil.forceDelete(clickFile);
            }
            File optionsFile = context.getFileStreamPath(LOG_NAME_OPTIONS);
            if(optionsFile.exists()){
                FileUtil.forceDelete(optionsFile);
            }
            File errorFile = context.getFileStreamPath(LOG_NAME_ERROR);
            if(errorFile.exists()){
                FileUtil.forceDelete(errorFile);
            }
        }catch(IOException e){
            Log.i(TAG, "LogManager_clearLogInfo exception ==== " + e.getMessage());
            e.printStackTrace();
        }
        receiveCache.clear();
        clickCache.clear();
        optionsCache.clear();
        errorCache.clear();
        logCount = 0;
        logRecCount = 0;
        logClickCount = 0;
        logOptCount = 0;
        logErrCount = 0;
        PersonalPreference.setCountByType(context,TYPE_ALL,logCount);
    }
    
    /**
     * Writes every cache to its file, with empty caches skipped by writeLogFile, then clears all
     * caches and per-type counters whatever the write results. It persists the unchanged total.
     * sendLogInfo calls it before reading the files so pending entries are included in the upload.
     */
    public void flushCacheLog(){
        try{
            StringBuffer strBuf = new StringBuffer();
            getCacheLog(strBuf,receiveCache);
            writeLogFile(LOG_NAME_RECEIVE,strBuf.toString(),logRecCount,receiveCache.size());
            strBuf.delete(0, strBuf.length());
            getCacheLog(strBuf,clickCache);
            writeLogFile(LOG_NAME_CLICK,strBuf.toString(),logClickCount,clickCache.size());
            strBuf.delete(0, strBuf.length());
            getCacheLog(strBuf,optionsCache);
            writeLogFile(LOG_NAME_OPTIONS,strBuf.toString(),logOptCount,optionsCache.size());
            strBuf.delete(0, strBuf.length());
            getCacheLog(strBuf,errorCache);
            writeLogFile(LOG_NAME_ERROR,strBuf.toString(),logErrCount,errorCache.size());
            resetLogCount(null);
            PersonalPreference.setCountByType(context,TYPE_ALL,logCount);
            Log.i(TAG, "LogManager_flushCacheLog write log ==== " + logCount);
        }catch(Exception e){
            Log.i(TAG, "LogManager_flushCacheLog exception ==== " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Reports a visit to the news home page.
     * @param termId
     * @param actType
     */
    public void upVisitNewsHomeInfo(String termId,String actType){
        // Builds "termId=<termId>&a=2&b=<actType>" with both values appended as given and sends it
        // through upClientInfo.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("termId=").append(termId);
        strBuf.append("&a=").append(TYPE_OPEN_NEWS);
        strBuf.append("&b=").append(actType);
        upClientInfo(strBuf.toString());
    }
    
    /**
     * Reports an opening of the client.
     * @param actType
     */
    public void upVisitClientInfo(String actType){
        // Sends "a=1&b=<actType>" through upClientInfo, with actType appended as given.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("a=").append(TYPE_OPEN_CLIENT);
        strBuf.append("&b=").append(actType);
        upClientInfo(strBuf.toString());
    }
    
    /**
     * Sends one HEAD request on a new thread and returns immediately. The query has p=a, p1 as the
     * URL-encoded Base64 of the UTF-8 client ID, u as the productID string resource, then
     * dynaParam after an &. Failures are only printed, and the only retry is the single repeat
     * below.
     */
    private void upClientInfo(final String dynaParam){
        Runnable r = new Runnable(){
            public void run(){
                StringBuffer buffer = new StringBuffer();
                HttpURLConnection conn = null;
                try{
                    buffer.append("http://pic.newsstats.example/img8/wb/tj/a.gif");
                    buffer.append("?p=").append("a");
                    // A null client ID makes getBytes throw; the catch swallows it and nothing is
                    // sent.
                    String userId = PersonalPreference.getInstance(NewsApp.getInstance())
                        .getClientID();
                    buffer.append("&p1=")
                        .append( URLEncoder.encode(
                                new String(Base64.encode(userId.getBytes("utf-8"))),"utf-8"));
                    buffer.append("&u=").append(NewsApp.getInstance().getString(R.string.productID));
                    buffer.append("&").append(dynaParam);
                    conn = connectToSend(buffer.toString());
                    conn.connect();
                    // getResponseCode returns -1 when the reply is not valid HTTP. The first
                    // connection is closed before a fresh one is opened, and the second result is
                    // only logged.
                    if(conn.getResponseCode() == -1){//invalid response, retry once
                    	destroyConn(conn);
                    	conn = connectToSend(buffer.toString());
                    	conn.connect();
                    }
                    ExpressLog.out(TAG, "getResponseCode:" + conn.getResponseCode());
                    ExpressLog.out(TAG, "finish buffer:"+buffer.toString());
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                	 // Runs on every path, including when connectToSend threw and conn is still
                	 // null, which destroyConn accepts.
                	 destroyConn(conn);
                }
            }
        };
        new Thread(r).start();
    }
    
    /**
     * Sends a picture name to serverHost's download.go path with a HEAD request on a new thread.
     * imgName is appended without URL encoding, and the single retry and cleanup work as in
     * upClientInfo.
     */
    public void upDownloadInfo(final String imgName){
        Runnable r = new Runnable(){
            public void run(){
                StringBuffer buffer = new StringBuffer();
                HttpURLConnection conn = null;
                try{
                    buffer.append(NewsApp.getInstance().getString(R.string.serverHost) + "/api/download.go?picName=");
                    buffer.append(imgName);
                    conn = connectToSend(buffer.toString());
                    conn.connect();
                    if(conn.getResponseCode() == -1){//invalid response, retry once
                    	destroyConn(conn);
                    	conn = connectToSend(buffer.toString());
                    	conn.connect();
                    }
                    ExpressLog.out(TAG, "getResponseCode:" + conn.getResponseCode());
                    ExpressLog.out(TAG, "finish buffer:"+buffer.toString());
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                   destroyConn(conn);
                }
            }
        };
        new Thread(r).start();
    }
    
    
    /**
     * Null-safe disconnect that swallows any exception, so finally blocks can call it
     * unconditionally.
     */
    private void destroyConn(HttpURLConnection conn) {
    	if(conn != null){
            try {
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
	}

    /**
     * Creates but does not open a HEAD connection with 8-second connect and read timeouts and no
     * request body. On a CMWAP network, ConnectionUtil rewrites the URL and sets the host header
     * after the other request properties. Otherwise the URL is used directly, through the proxy
     * ConnectionUtil returns if there is one. Callers must call connect() and later destroyConn.
     */
    private HttpURLConnection connectToSend(String path) throws Exception{
    	boolean isCmwap = Utility.isCmwapNet(context);
    	URL logUrl = null;
    	HttpURLConnection conn = null;
    	if(isCmwap){
    		logUrl = new URL(ConnectionUtil.getCmwapConnUrl2(path,NewsApp.getInstance()));
    		conn = (HttpURLConnection) logUrl.openConnection();
    	}else{
    		logUrl = new URL(path);
    		Proxy proxy = ConnectionUtil.getUrlProxy(NewsApp.getInstance());
    		if(proxy == null){
    			conn = (HttpURLConnection) logUrl.openConnection();
    		}else{
        		conn = (HttpURLConnection) logUrl.openConnection(proxy);
    		}
    	}
    	conn.setConnectTimeout(8000);
		conn.setReadTimeout(8000);
		conn.setRequestMethod("HEAD");
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.addRequestProperty("Content-type", "text/plain");
		conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
    	if(isCmwap){
    		ConnectionUtil.setCmwapRequestHost2(path,conn,NewsApp.getInstance());
    	}
    	return conn;
    }
}
