/*
 * Keeps the app's settings and running state in Android SharedPreferences files. The instance
 * methods read and write a "META" file through metaPref. Static helpers reopen the file named by
 * TAG from whatever Context they are given, and it holds logging counters, the receive mode and
 * traffic totals. Shared account entries and auth token fields go into two more files. Almost
 * every setter writes one key and commits it synchronously, so each call is a blocking disk write.
 * getSCookieVal draws on all of these to build an encrypted cookie, and the traffic helpers reset
 * their daily and monthly totals against a stored timestamp before each read or write.
 */
package com.sohu.newsclientyouthdigest.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.SettingActivity;
import com.sohu.newsclientyouthdigest.bean.HandsetInfo;
import com.sohu.newsclientyouthdigest.bean.MsgSchedule;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PersonalPreference
{
    /**
     * Keys inside the SHAREPREFERENCE_NAME file, used only by the put/get pairs for token, expiry,
     * remind and uid at the end of the class.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES = "expires_in";
    private static final String KEY_REMIND = "remind_in";
    private static final String KEY_UID = "uid";
    private static final String SHAREPREFERENCE_NAME = "AuthoSharePreference";

    public static final boolean INTERNAL_CACHE = false;
    public static final boolean SD_CACHE = true;
    /**
     * Value getInterval returns when no "interval" has been stored yet, or when setInterval was
     * only given values of 1 or less.
     */
    public static final int DEF_INTERVAL = 30;
    public static final String META = "META";
    public final static String TAG = "SOHU_Info";
    public final static String SHAREACCOUNT = "SHAREACCOUNT";
    /**
     * Bound to the TAG file by the constructor. readLog and clearLog go through it, so getInstance
     * must have run with a non-null Context before either is called.
     */
    private static SharedPreferences log = null;

    private String imei;
    /**
     * Stays 0 until getVersion or setVersion fills it; getVersion re-reads the stored value only
     * while this is below 1.
     */
    private int version;

    private int maxsize;
    public boolean isSDCache;
    public Context context;
    private String upgradeInfo;

    /**
     * Lazily created singleton; once it exists, later getInstance calls ignore the Context they
     * pass.
     */
    private static PersonalPreference instance = null;
    private String clientID;
    private String sCookieVal;
    public SharedPreferences metaPref;

    /**
     * Both preference handles are opened once here with MODE_PRIVATE, and the Context is kept for
     * the life of the singleton.
     */
    private PersonalPreference(Context ctx)
    {
        context = ctx;
        metaPref = ctx.getSharedPreferences(META, Context.MODE_PRIVATE);
        log = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * The first call with a non-null Context builds the instance. If every call so far has passed
     * null, this returns null.
     */
    public static PersonalPreference getInstance(Context ctx)
    {
        if (instance == null && ctx !=null)
        {
            instance = new PersonalPreference(ctx);
        }
        return instance;
    }

    public void setSohuMBlogAccountInfo(String info){
    	metaPref.edit().putString("sohuMBlogAccountInfo", info).commit();
    }

    /**
     * Returns 0 when no start time has ever been recorded.
     */
    public long getLastStartServiceTime(){
       return metaPref.getLong("lastStartService", 0);
    }
    public void setLastStartServiceTime(long info){
       metaPref.edit().putLong("lastStartService", info).commit();
    }

    public String  getSohuMBlogAccountInfo(){
    	return metaPref.getString("sohuMBlogAccountInfo", "");
    }
    
    public void setSohuMBlogAccountName(String info){
    	metaPref.edit().putString("sohuMBlogAccountName", info).commit();
    }
    
    public boolean  getIsHasInitFlushAllSub(){
    	return metaPref.getBoolean("hasInitFlushAllSub", false);
    }
    /**
     * Can only set the flag to true; nothing in this class clears it again.
     */
    public void hasInitFlushAllSub(){
    	metaPref.edit().putBoolean("hasInitFlushAllSub", true).commit();
    }
    
    public String  getSohuMBlogAccountName(){
    	return metaPref.getString("sohuMBlogAccountName", "");
    }

    /**
     * Updates the client id on the HandsetInfo object from SystemInfoUtil as well as in the
     * preference file.
     */
    public void setClientID(String id)
    {
    	HandsetInfo handsetInfo = SystemInfoUtil.getInstance(context).getSystemInfo();
    	handsetInfo.setClientID(id);
        metaPref.edit().putString("clientID", id).commit();
    }

    public String getClientID()
    {
        // Defaults to "0", which isUserIdOk treats the same as a missing id.
        clientID = metaPref.getString("clientID", "0");
        return clientID;
    }

    
    public void setImei(String id)
    {
        metaPref.edit().putString("imei", id).commit();
    }
    
    public String getImei()
    {
        // getSCookieVal overwrites this value with the handset's own IMEI every time it builds a
        // cookie.
        imei = metaPref.getString("imei", "000000000000000");
        return imei;
    }


    /**
     * Also caches the value in the field, but getMaxSize re-reads the file on every call (default
     * 4), so the file is what counts.
     */
    public void setMaxSize(int size)
    {
        metaPref.edit().putInt("maxsize", size).commit();
        this.maxsize = size;
    }

    public int getMaxSize()
    {
        maxsize = metaPref.getInt("maxsize", 4);
        return maxsize;
    }

    public String getWeather()
    {
        // Falls back to a fixed placeholder text when no weather string has been stored.
        return metaPref.getString("weather", "天气信息");
    }

    public void setWeather(String weatherStr)
    {
        metaPref.edit().putString("weather", weatherStr).commit();
    }

    public String getMsgClass()
    {
        return metaPref.getString("msgClass", null);
    }

    public void setMsgClass(String msgClass)
    {
        // A null argument is ignored, so this setter cannot clear msgClass.
        if (msgClass != null)
            metaPref.edit().putString("msgClass", msgClass).commit();
    }

    public String getMsgIds()
    {
        return metaPref.getString("msgIds", null);
    }

    /**
     * Stores ids as "<day>_id1,id2,…" with the day formatted as yyyy-MM-dd in the default time
     * zone. Say the stored value is "<today>_7,9": setMsgIds("12") on the same day gives
     * "<today>_7,9,12", while the first call on a new day replaces the whole value with
     * "<newday>_12". A null or empty id changes nothing, duplicates are appended again, and any
     * exception is printed and swallowed.
     */
    public void setMsgIds(String msgId)
    {
        try {
            String ids = metaPref.getString("msgIds", null);
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if (msgId != null && !"".equals(msgId)) {
                if (ids != null && !"".equals(ids)) {
                    // The day is the text before the first underscore, so the id list itself must
                    // not contain "_" for the comparison to stay correct.
                    if (today.equals(ids.split("_")[0])) {
                        metaPref.edit().putString("msgIds", ids+","+msgId).commit();
                    } else {
                        metaPref.edit().putString("msgIds", today+"_"+msgId).commit();
                    }
                } else {
                    metaPref.edit().putString("msgIds", today+"_"+msgId).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    public String getRcvResponse()
    {
        return metaPref.getString("rcvResponse", null);
    }

    public void setRcvResponse(String rcvRes)
    {
        // A null argument is ignored, so the stored response can only be replaced, never cleared,
        // through this setter.
        if (rcvRes != null)
            metaPref.edit().putString("rcvResponse", rcvRes).commit();
    }

    public int getInterval()
    {
        return metaPref.getInt("interval", DEF_INTERVAL);
    }

    public void setInterval(int rcvTime)
    {
        // Values of 1 or less are dropped silently. The key is the same "interval" that
        // getMsgSchedule and setMsgSchedule use, so either path changes both.
        if (rcvTime > 1)
            metaPref.edit().putInt("interval", rcvTime).commit();
    }

    public int getTime()
    {
        return metaPref.getInt("Time", 0);
    }

    public void setTime(int t)
    {
        metaPref.edit().putInt("Time", t).commit();
    }

    public MsgSchedule getMsgSchedule()
    {
        // Defaults are hour 8 for morning, hour 18 for evening, and 30 for both intervals when
        // nothing is stored.
        int starTime = metaPref.getInt("morningMsgTime", 8); //默认早间接收时间
        int endTime = metaPref.getInt("eveningMsgTime", 18); //默认夜间接收时间
        int interval = metaPref.getInt("interval", DEF_INTERVAL); //间隔
        int spreadInterval = metaPref.getInt("spreadInterval", 30); //延展间隔
        // The pause defaults are the integer resource identifiers of R.string.morningTime and
        // R.string.eveningTime, not their text.
        int pausecheckmor = metaPref.getInt("pausecheckmor", R.string.morningTime); //早间免打扰
        int pausecheckeve = metaPref.getInt("pausecheckeve", R.string.eveningTime); //夜间免打扰
        MsgSchedule ms = new MsgSchedule(starTime, endTime, interval, spreadInterval, pausecheckmor, pausecheckeve);
        return ms;
    }

    /**
     * Each of the six keys gets its own edit and commit, so one call makes six separate disk
     * writes.
     */
    public void setMsgSchedule(MsgSchedule ms)
    {
        metaPref.edit().putInt("morningMsgTime", ms.getMorningMsgTime()).commit();
        metaPref.edit().putInt("eveningMsgTime", ms.getEveningMsgTime()).commit();
        metaPref.edit().putInt("interval", ms.getInterval()).commit();
        metaPref.edit().putInt("spreadInterval", ms.getSpreadInterval()).commit();
        metaPref.edit().putInt("pausecheckmor", ms.getPauseCheckTimeMor()).commit();
        metaPref.edit().putInt("pausecheckeve", ms.getPauseCheckTimeEve()).commit();
    }

    /**
     * setCacheLocation does not store the path it builds, so while "CacheLocation" is absent every
     * call recomputes it and tries to create the directory again.
     */
    public String getCacheLocation()
    {
        String path = metaPref.getString("CacheLocation", null);
        if (path == null)
        {
            path = setCacheLocation();
        }
        return path;
    }

    public String resetCacheLocation()
    {
        metaPref.edit().putString("CacheLocation", null);
        return getCacheLocation();
    }

    /**
     * Chooses the external /sdcard root when FileUtil.isSDCard reports a card, and otherwise the
     * app's internal files directory, then appends R.string.CachePath.
     */
    public String setCacheLocation()
    {
        String rootPath;
        String cachePath;
        if (FileUtil.isSDCard())
        {// 判断sd卡是否存在
            rootPath = "/sdcard";
            cachePath = rootPath + "/" + context.getString(R.string.CachePath);
        }
        else
        {
            File file = context.getFilesDir();
            cachePath = file.getAbsolutePath() + "/" + context.getString(R.string.CachePath);
        }
        File file = new File(cachePath);
        // 创建目录
        if (!file.exists()) {
            // mkdir creates only the last path segment and its result is not checked, so the path
            // is returned even if the directory could not be made.
            file.mkdir();
        }
        return cachePath;
    }

    /**
     * Builds the cookie text from HandsetInfo.toString after putting the stored client id into it.
     * It then appends "&t=" with the receive mode and "&v=" with the stop-receiving days from the
     * TAG file (default SettingActivity.defStopRecvValue). It encrypts the result with AESCrypto,
     * using the UTF-8 bytes of R.string.AESKey as the key. As side effects it saves the handset
     * IMEI and stores the finished cookie under "SCookie".
     */
    public String getSCookieVal()
    {
        String AESKey = context.getString(R.string.AESKey);
        HandsetInfo info = SystemInfoUtil.getInstance(context).getSystemInfo();
    	info.setClientID(this.getClientID());
        String imei = info.getImei();
        setImei(imei);
        String tmpCookie = info.toString(context);
        //读取停止接收新闻的天数
        int days = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt("stopRecvDays", SettingActivity.defStopRecvValue);

        //标识新推接口
        tmpCookie += "&t=" + PersonalPreference.getRecvModle(context);
        //增加拒收新闻天数
        tmpCookie += "&v=" + days;

        try
        {
            byte[] key;
            key = AESKey.getBytes("utf-8");
            sCookieVal = AESCrypto.encrypt(key, tmpCookie);
        } catch (Exception e)
        {
            // When encryption throws, sCookieVal keeps whatever it held before (null on the first
            // call), and that value is stored and returned.
            ;
        }
        this.storeSCookie(sCookieVal);
        return sCookieVal;
    }

    /**
     * Acts only when the last built cookie is longer than one character. For channel numbers
     * starting with "5" or "6" it sets the "isNetActived" flag once CountManager reports an active
     * network, and it never sets the flag back to false.
     */
    private void setUserIdOk(boolean flag)
    {
        if (this.isUserIdOk() == true)
        {
            hasUpdate();
        }
        if (sCookieVal != null && sCookieVal.length() > 1)
        {
        	if(Utility.getChannelNum(context).startsWith("5") || Utility.getChannelNum(context).startsWith("6")){
                if (CountManager.getInstance(context.getApplicationContext()).isNetworkActived() == true)
                {
                    if (this.isActived() == false)
                    {
                        this.setActived(true);
                    }
                }
        	} else {
        		if(hasUpdate()){
        			
        		}
        	}
        }
    }

    /**
     * Returns false for a null, empty or "0" client id, "0" being the default getClientID returns.
     */
    private boolean isUserIdOk()
    {
        String id = this.getClientID();
        if (id != null && !"".equals(id) && !"0".equals(id))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Always returns true, so any branch that depends on it always takes the true path.
     */
    private boolean hasUpdate()
    {
        return true;
    }

    private boolean isActived()
    {
        return metaPref.getBoolean("isNetActived", false);
    }

    private void setActived(boolean flag)
    {
        metaPref.edit().putBoolean("isNetActived", flag).commit();
    }

    public void storeSCookie(String cookie)
    {
        metaPref.edit().putString("SCookie", cookie).commit();
    }

    /**
     * Because setVersion stores only values above 1 and the default is 1, an install that has
     * never stored a version re-reads the file on every call.
     */
    public int getVersion()
    {
        if (version < 1)
        {
            version = metaPref.getInt("version", 1);
        }
        return version;
    }

    /**
     * Drops the dots before parsing. "2.1.3" becomes 213 and is stored; "1.0" becomes 10, which is
     * also stored; "2.1b" throws NumberFormatException, leaves ver at 1 and stores nothing.
     * Because the digits are joined, "2.10" gives 210 and "2.9" gives 29.
     */
    public void setVersion(String v)
    {
        int ver = 1;

        if (v != null) {
            try {
                ver = Integer.valueOf(v.replaceAll("\\.", ""));
            } catch (NumberFormatException e) {

            }
            if (ver > 1) // 不大于1时不修改
            {
                version = ver;
                metaPref.edit().putInt("version", ver).commit();
            }
        }
    }

    public String getUpgradeInfo()
    {
        // A missing value stays null in the field, so the file is read again on each call until
        // something is stored.
        if (upgradeInfo == null)
        {
            upgradeInfo = metaPref.getString("upgradeInfo", null);
        }
        return upgradeInfo;
    }

    public void setUpgradeInfo(String upgradeInfo)
    {
        // A null argument is ignored, so neither the cached field nor the stored value can be
        // cleared here.
        if (upgradeInfo != null)
        {
            this.upgradeInfo = upgradeInfo;
            metaPref.edit().putString("upgradeInfo", upgradeInfo).commit();
        }
    }

    public int getUpdateType()
    {
        return metaPref.getInt("updateType", 1);
    }

    public void setUpdateType(int type)
    {
        metaPref.edit().putInt("updateType", type).commit();
    }

    public int getApkSize()
    {
        return metaPref.getInt("pkgSize", 0);
    }

    public void setApkSize(int size)
    {
        metaPref.edit().putInt("pkgSize", size).commit();
    }

    public String getUpdateUrl()
    {
        return metaPref.getString("updateUrl", null);
    }

    public void setUpdateUrl(String url)
    {
        metaPref.edit().putString("updateUrl", url).commit();
    }

    public String getApkPath()
    {
        return metaPref.getString("apkPath", null);
    }

    public void setApkPath(String path)
    {
        metaPref.edit().putString("apkPath", path).commit();
    }

    /**
     * Reads the same "version" key as getVersion, but without an instance and without the field
     * cache.
     */
    public static int getNewVersion(Context ctx)
    {
        return ctx.getSharedPreferences(META, Context.MODE_PRIVATE).getInt("version", 1);
    }

    public  void writeLog(int k, String v){
    }

    /**
     * These values select the key prefix readLog collects: "1_" for LOG_CLICK and "2_" for
     * LOG_OPTION.
     */
    public static final int  LOG_CLICK = 1;
    public static final int LOG_OPTION = 2;
    
    /**
     * Walks every entry in the TAG file and joins the values whose keys carry the requested
     * prefix, one per line. The order follows the map returned by getAll, not insertion order. Any
     * type other than the two constants returns null, after logging nothing.
     */
    public  String readLog(int type){
        Map<String, String> logMap = (Map<String, String>) log.getAll();

        StringBuilder click = new StringBuilder();
        StringBuilder option = new StringBuilder();

        for (String k : logMap.keySet()) {
            if (k.startsWith("1_")) {
                click.append(logMap.get(k));
                click.append('\n');
            }
            if (k.startsWith("2_")) {
                option.append(logMap.get(k));
                option.append('\n');
            }
        }
        if(type == LOG_CLICK){
            Log.i(TAG, click.toString());
            return click.toString();
        }else if(type == LOG_OPTION){
            Log.i(TAG, option.toString());
            return option.toString();
        }
        return null;
    }

    public  void clearLog(){
        // Removes only the "1_" and "2_" log entries that readLog collects; the counters, receive
        // mode, client-open flag, traffic totals and stop-receiving days in the TAG file stay.
        SharedPreferences.Editor editor = log.edit();
        for (String k : log.getAll().keySet()) {
            if (k.startsWith("1_") || k.startsWith("2_")) {
                editor.remove(k);
            }
        }
        editor.commit();
    }

    /*********   埋点*************/

    public static void setLogCount(Context context, int count){
        // Each of these counter setters replaces the stored value; callers add to it themselves
        // through the matching getter, and every getter defaults to 0.
        context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putInt("count", count).commit();
    }
    public static int getLogCount(Context context){
        return context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getInt("count", 0);
    }

    public static void setRecCount(Context context, int count){
        context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putInt("count_rec", count).commit();
    }
    public static int getRecCount(Context context){
        return context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getInt("count_rec", 0);
    }

    public static void setClickCount(Context context, int count){
        context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putInt("count_click", count).commit();
    }
    public static int getClickCount(Context context){
        return context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getInt("count_click", 0);
    }

    public static void setOptCount(Context context, int count){
        context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putInt("count_option", count).commit();
    }
    public static int getOptCount(Context context){
        return context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getInt("count_option", 0);
    }

    public static void setErrCount(Context context, int count){
        context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putInt("count_error", count).commit();
    }
    public static int getErrCount(Context context){
        return context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getInt("count_error", 0);
    }
    
    /**
     * Locks on the class only for this single write. A caller doing get-then-set to increment
     * should hold the class lock around both calls, or two updates can overwrite each other. A key
     * beginning with "1_" or "2_" would also be picked up by readLog.
     */
    public synchronized static void setCountByType(Context context, String key, int count){
        context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putInt((key), count).commit();
    }
    public synchronized static int getCountByType(Context context, String key){
    	return context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getInt((key), 0);
    }
    
    public synchronized static void setRecvModle(Context context, String recvModle){
    	context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putString(("recvModle"), recvModle).commit();
    }
    
    public synchronized static String getRecvModle(Context context){
    	// Defaults to R.string.defaultRecvModle. getSCookieVal appends the result as the "&t="
    	// parameter.
    	return context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).getString("recvModle", context.getString(R.string.defaultRecvModle));
    }
    
    public static synchronized void setClientOpenFlag(Context context, boolean clientIsOpen){
        context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putBoolean("clientIsOpen", clientIsOpen).commit();
    }
    public static synchronized boolean getClientOpenFlag(Context context){
        // False until someone sets it; it lives in the TAG file.
        return context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getBoolean("clientIsOpen", false);
    }

    public static void setLastSendTime(Context context, long lastTime){
        try{
        	// Failures are printed and swallowed; the matching getter returns 0 if nothing was
        	// stored or the read failed.
        	context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putLong("lastSendLogTime", lastTime).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static long getLastSendTime(Context context){
        long lastTime = 0;
        try{
        	lastTime = context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getLong("lastSendLogTime", 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        return lastTime;
    }
    
    //传下来的type只有三种(5:一天;2:一月;1:一年)
    private static void resetZipSize(Context context, int type){
        // Zeroes the running totals when the period has changed since the stored statisticTime.
        // Both calendars are cut back to midnight. For MONTH, both are also moved to day 1. For
        // example, with type DATE, statisticTime from yesterday at 23:00 and now today at 08:00,
        // the two midnights differ, so statisticTime becomes now and the daily total is set to 0.
        Calendar curCalendar = Calendar.getInstance();
        long timeNow = curCalendar.getTimeInMillis();
        Calendar countCalendar = Calendar.getInstance();
        long countTime = PersonalPreference.getCountTime(context);
        // When no statisticTime has been stored it is 0, the epoch, so the first check of any type
        // always triggers a reset.
        countCalendar.setTimeInMillis(countTime);

        curCalendar.set(Calendar.HOUR_OF_DAY, 0);
        curCalendar.set(Calendar.MINUTE, 0);
        curCalendar.set(Calendar.SECOND, 0);
        curCalendar.set(Calendar.MILLISECOND, 0);
        countCalendar.set(Calendar.HOUR_OF_DAY, 0);
        countCalendar.set(Calendar.MINUTE, 0);
        countCalendar.set(Calendar.SECOND, 0);
        countCalendar.set(Calendar.MILLISECOND, 0);
        if(type == Calendar.MONTH){
            curCalendar.set(Calendar.DAY_OF_MONTH,1);
            countCalendar.set(Calendar.DAY_OF_MONTH,1);
        }
        if(type == Calendar.YEAR){
            curCalendar.set(Calendar.DAY_OF_YEAR,1);
            countCalendar.set(Calendar.DAY_OF_YEAR,1);
        }
        // All three types share one statisticTime. A DATE reset moves it to now, so a later MONTH
        // check would no longer see an earlier month. That is why each case below also clears the
        // wider totals whenever the month or year has changed.
        if(curCalendar.getTimeInMillis() != countCalendar.getTimeInMillis()){
            PersonalPreference.setCountTime(context,timeNow);
            PersonalPreference.setSizeByType(context, type, 0);
            switch(type){
                case Calendar.YEAR:{
                    PersonalPreference.setSizeByType(context, Calendar.DATE, 0);
                    PersonalPreference.setSizeByType(context, Calendar.MONTH, 0);
                    break;
                }
                case Calendar.MONTH:{
                    PersonalPreference.setSizeByType(context, Calendar.DATE, 0);
                    // A month rollover that also crosses a year boundary clears the yearly total
                    // as well.
                    if(countCalendar.get(Calendar.YEAR) != curCalendar.get(Calendar.YEAR)){
                        PersonalPreference.setSizeByType(context, Calendar.YEAR, 0);
                    }
                    break;
                }
                case Calendar.DATE:{
                    // The month is compared together with the year, so the same month number in a
                    // different year still counts as a new month.
                    if(countCalendar.get(Calendar.MONTH) != curCalendar.get(Calendar.MONTH)|| (countCalendar.get(Calendar.YEAR) != curCalendar.get(Calendar.YEAR))){
                        PersonalPreference.setSizeByType(context, Calendar.MONTH, 0);
                    }
                    if(countCalendar.get(Calendar.YEAR) != curCalendar.get(Calendar.YEAR)){
                        PersonalPreference.setSizeByType(context, Calendar.YEAR, 0);
                    }
                    break;
                }
            }
        }
    }
    
    //传下来的type只有三种(5:一天;2:一月;1:一年)
    public static void setZipSize(Context context, long zipSize,int type){
        // Runs the period reset first so the bytes are added to the current period's total and not
        // one left over from a past day or month. Any exception is printed and the addition is
        // dropped.
        try{
            resetZipSize(context,type);
            setSizeByType(context, type, getSizeByType(context, type) + zipSize);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    //传下来的type只有三种(5:一天;2:一月;1:一年)
    public static String getZipsSize(Context context,int type){
        // Resets stale totals before reading. For example, 1572864 bytes is at least 1048576, so
        // it shows as "1.50mb", while 512 bytes shows as "0.50kb". A zero total formats as
        // "0.00kb"; the initial "0kb" is returned only when an exception is caught. String.format
        // uses the default locale, so the decimal separator may be a comma.
        String zipSize = "0kb";
        try{
            resetZipSize(context,type);
            long countSize = getSizeByType(context,type);
            if( countSize >= (1024*1024)){
                zipSize = String.format("%.2fmb", countSize/(float)(1024*1024));
            }else{
                zipSize = String.format("%.2fkb", countSize/(float)(1024));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return zipSize;
    }
    
    //传下来的type只有三种(5:一天;2:一月;1:一年)
    private static void setSizeByType(Context context,int type,long size){
        // MONTH maps to "mothSize", DATE to "todaysSize" and YEAR to "yearSize"; any other type
        // writes nothing.
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit();
            switch(type){
                case Calendar.MONTH:{
                	editor.putLong("mothSize",size).commit();//重设当月流量
                    break;
                }
                case Calendar.DATE:{
                    editor.putLong("todaysSize", size).commit();//重设当天流量
                    break;
                }
                case Calendar.YEAR:{
                    editor.putLong("yearSize", size).commit();
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    //传下来的type只有三种(5:一天;2:一月;1:一年)
    private static long getSizeByType(Context context, int type){
        // Returns 0 for any type other than MONTH, DATE or YEAR, and also when the read throws.
        long size = 0;
        try{
            SharedPreferences pref = context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE);
            switch(type){
                case Calendar.MONTH:{
                    size = pref.getLong("mothSize", 0);
                    break;
                }
                case Calendar.DATE:{
                    size = pref.getLong("todaysSize", 0);
                    break;
                }
                case Calendar.YEAR:{
                    size = pref.getLong("yearSize", 0);
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return size;
    }
	
	private static void setCountTime(Context context, long time){
        try{
        	// The timestamp resetZipSize compares against; it is written only when a reset
        	// happens.
        	context.getSharedPreferences(PersonalPreference.TAG, Context.MODE_PRIVATE).edit().putLong("statisticTime", time).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private static long getCountTime(Context context){
        long time = 0;
        try{
        	time = context.getSharedPreferences(PersonalPreference.TAG,Context.MODE_PRIVATE).getLong("statisticTime", 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        return time;
    }
    
    /**
     * Writes the same "isFirstOpen" key as setIsFirstOpen, so the two pairs of methods read and
     * write one shared flag.
     */
    public void setFirstOpen(boolean firstOpen){
        metaPref.edit().putBoolean("isFirstOpen", firstOpen).commit();
    }
    public boolean getFirstOpen(){
        return metaPref.getBoolean("isFirstOpen", true);
    }
    
    /*新闻分类频道的版本号，默认为0*/
    public void setNewsChannelVer(String version){
    }
    
    public int getNewsChannelVer(){
    	return 0;
    }
    
    /*判断应用是否第一次启动，默认为true*/
    public boolean getFirstStart(){
        // Defaults to true, so a fresh install reports a first start until something stores false.
        return metaPref.getBoolean("isHomeFirstStart", true);
    }
    public void setFirstStart(boolean isStarted){
        metaPref.edit().putBoolean("isHomeFirstStart", isStarted).commit();
    }
    
    /*用户的的订阅记录与接口上的是否一致*/
    public void setSubscribeOk(boolean isOk){
        metaPref.edit().putBoolean("isSubscribeOk", isOk).commit();
    }
    public boolean getSubscribeOk(){
        // Defaults to true when nothing has been stored.
        return metaPref.getBoolean("isSubscribeOk", true);
    }
    

    /***************日报方面********/
    public void setHasMoreSubscribe(String hasMore){
    	ExpressLog.out(PersonalPreference.TAG, "setHasMoreSubscribe:" + hasMore);
    	// Only the exact string "0" stores false. Any other value, including null and "", stores
    	// true.
    	metaPref.edit().putBoolean("hasMoreSubscribe", !"0".equals(hasMore)).commit();
    }
    public boolean getHasMoreSubscribe(){
        return metaPref.getBoolean("hasMoreSubscribe", true);
    }
    
    public void setAllSubscribeXmlKey(String key) {
    	metaPref.edit().putString("allSubscribeXmlkey", key).commit();
    }
    public String getAllSubscribeXmlkey(){
        return metaPref.getString("allSubscribeXmlkey", "");
    }
    
    public void setAllSubscribeFreshTime(String time) {
    	metaPref.edit().putString("allSubscribeFreshTime", time).commit();
    }
    public String getAllSubscribeFreshTime(){
        return metaPref.getString("allSubscribeFreshTime", "");
    }
    
    /**
     * Copies every entry of the map into the SHAREACCOUNT file and commits once. Keys that are not
     * in the map are left as they were, and a null map throws when its key set is read.
     */
    public void setWeiboAccount(Context context,HashMap<String,String> accountMap){
    	SharedPreferences accounts = 
    			context.getSharedPreferences(SHAREACCOUNT, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = accounts.edit();
    	Set<String> keys = accountMap.keySet();
    	Iterator<String> iterator = keys.iterator();
    	for(;iterator.hasNext();){
    		String key = iterator.next();
    		String value = accountMap.get(key);
    		editor.putString(key, value);
    	}
    	editor.commit();
    	
    }

	public String[] getWeiboAccount(Context context,String prefix) {
		SharedPreferences accounts = 
    			context.getSharedPreferences(SHAREACCOUNT, Context.MODE_PRIVATE);
		// With a prefix such as "x", reads "x_userId", "x_userKey" and "x_userSecret" in that
		// order, using "" for any key that is missing.
		String[] account = new String[] {accounts.getString(prefix + 
				"_userId", ""), accounts.getString(prefix
				+ "_userKey", ""), accounts.getString(prefix
				+ "_userSecret", "")};
		return account;
	}
	
	/**
	 * The instance lock covers only this single write; a read-modify-write in a caller needs its
	 * own lock on this object.
	 */
	public synchronized void setTotalCacheSize(long size){
		metaPref.edit().putLong("totalCacheSize", size).commit();
	}

	public synchronized long getTotalCacheSize(){	
		return metaPref.getLong("totalCacheSize", 0);
	}
	
	/**************************设置文章**************************/
    public int getNewsFontIndex(){//文章字体索引，默认为-1
    	// -1 is the stored default meaning no font index has been chosen yet.
    	return metaPref.getInt("newsFontIndex", -1);
    }
    
    public void setNewsFontIndex(int index){
    	metaPref.edit().putInt("newsFontIndex", index).commit();
    }
    
    public void setLoadPicAuto(boolean auto){
    	metaPref.edit().putBoolean("loadPicAuto", auto).commit();
    }
    
    public boolean getLoadPicAuto(){
    	return metaPref.getBoolean("loadPicAuto", true);
    }
    
    /*****************rss新闻*******************/
    public void setRssNewsIds(String ids){//保留最新的id
    	metaPref.edit().putString("newestRssNewsId", ids).commit();
    }
    public String getRssNewsIds(){
    	return metaPref.getString("newestRssNewsId",  "");
    }
    
    /*************首次安装启动程序***********/
    public void setIsInitClient(boolean isInit){//是否第一次加载默认频道列表
    	// The key name includes the literal text "2.1", so changing it would make every existing
    	// install read the default true again.
    	metaPref.edit().putBoolean("isinitclientIn2.1", isInit).commit();
    }
    public boolean getIsInitClient(){
    	return metaPref.getBoolean("isinitclientIn2.1",  true);
    }
    
    /**********判断是否第一次打开ZZRB*********/
    public void setIsFirstOpen(boolean isFirst){
    	metaPref.edit().putBoolean("isFirstOpen", isFirst).commit();
    }
    public boolean getIsFirstOpen(){
    	return metaPref.getBoolean("isFirstOpen",  true);
    }
    
    public void setNotifyActiveAlready(boolean status) {
		metaPref.edit().putBoolean("notifyActiveAlready", status).commit();
    }
    public boolean getNotifyActiveAlready() {
    	return metaPref.getBoolean("notifyActiveAlready", false);
    }
    
    /***********关于推送***************************/
    public void setPushAllowed(int allowed) {
		metaPref.edit().putInt("allowedPush", allowed).commit();
    }
    public int getPushAllowed() {
    	// Returns pushRefused when no value has been stored.
    	return metaPref.getInt("allowedPush" , CountManager.pushRefused);
    }

    /**
     * 记录每个频道最近一次刷新时间的
     */
    public void setLastRefreshTime(String chanId , String refreshTime) {
    	// Builds one key per channel by simple concatenation: chanId "3" uses "lastRefresh3", and
    	// a null chanId uses "lastRefreshnull".
    	metaPref.edit().putString("lastRefresh" + chanId, refreshTime).commit();
    }
    public String getLastRefreshTime(String chanId) {
    	return metaPref.getString("lastRefresh" + chanId, "");
    }
    
    public void setIsPreloadOk(boolean isOk) {
		metaPref.edit().putBoolean("isPreloadOk", isOk).commit();
    }
    public boolean getIsPreloadOk() {
    	return metaPref.getBoolean("isPreloadOk", false);
    }
    
    /**设置是否开启声音提示**/
    public void setIsNotifySoundOpen(boolean isOpen) {
    	metaPref.edit().putBoolean("isNotifySoundOpen",isOpen).commit();
    }
    public boolean getIsNotifySoundOpen() {
    	return metaPref.getBoolean("isNotifySoundOpen",true);
    }
    
    /**通知的ids*/
    public synchronized void setPaperNotifyIds(int ids) {
    	// -1 clears the list, because storing a null string removes the key. Any other id is
    	// appended: starting empty, 5 gives "5" and then 7 gives "5,7". Duplicates are kept. This
    	// overload, the String overload and the getter all lock on this instance, so the read and
    	// append here cannot interleave with them.
    	if(ids == -1){//数据置空
    		metaPref.edit().putString("paperNotifyIds", null).commit();
    	} else {
    		String former = getPaperNotifyIds();
    		if(former == null) {
    			metaPref.edit().putString("paperNotifyIds", String.valueOf(ids)).commit();
    		} else {
    			metaPref.edit().putString("paperNotifyIds", former + "," + ids).commit();
    		}
    	}
    }
    public synchronized void setPaperNotifyIds(String ids) {
    	// Replaces the whole comma-separated list with the given text; null removes the key.
    	metaPref.edit().putString("paperNotifyIds", ids).commit();
    }
    public synchronized String getPaperNotifyIds() {
    	return metaPref.getString("paperNotifyIds", null);
    }
    /************************日报通知的条数********************************/
    public synchronized void setPaperNotifyNum(int num) {
		metaPref.edit().putInt("notifyCount", num).commit();
    }
    public synchronized int getPaperNotifyNum() {
    	return metaPref.getInt("notifyCount", 0);
    }
    public synchronized void setPaperNotifyContent(String content) {
		metaPref.edit().putString("notifyContent", content).commit();
    }
    public synchronized String getPaperNotifyContent() {
    	return metaPref.getString("notifyContent", null);
    }
    /**************记录是否是在不再提示的键值**********/
    public void setNotNotifyForever(boolean isNotify) {
    	metaPref.edit().putBoolean("notNotifyForever", isNotify).commit();
    }
    public boolean getNotNotifyForever() {
    	return metaPref.getBoolean("notNotifyForever", false);
    }

    /**推送关闭次数*/
    public void setPushCloseTimes() {
        // Reads and increments in two steps without a lock, starting from 0 when nothing has been
        // stored.
        metaPref.edit().putInt("pushCloseTimes", getPushCloseTimes()+1).commit();
    }
    public int getPushCloseTimes(){
        return metaPref.getInt("pushCloseTimes",0);
    }

    /***********记录当前被选择的网络类型*******/
    public synchronized void setCurrentNetType(String netType) {
    	metaPref.edit().putString("currentNetType", netType).commit();
    }
    public synchronized String getCurrentNetType() {
    	// Returns "unknown" until a network type has been recorded.
    	return metaPref.getString("currentNetType", "unknown");
    }

    public long getLastCacheSize(){
        // Defaults to 0 when no size has been recorded.
        return metaPref.getLong("lastCacheSize",0);
    }
    public void setLastCacheSize(long lastCacheSize){
        metaPref.edit().putLong("lastCacheSize",lastCacheSize).commit();
    }
    
    public void setPicACTUserOpt(String userOpt){
    	metaPref.edit().putString("picACTUserOpt", userOpt).commit();
    }
    public String getPicACTUserOpt(){
    	// Returns "" when no option has been stored.
    	return metaPref.getString("picACTUserOpt", "");
    }
    
    /**
     * Writes to the separate SHAREPREFERENCE_NAME file and returns commit's result, which is true
     * only when the write reached storage. The matching getter returns "" when no token is stored.
     */
    public boolean putToken(Context context , String token){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(KEY_TOKEN , token);
    	return editor.commit();
    }
    public String getToken(Context context){
    	return context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE) .
    			getString(KEY_TOKEN, "");
    }
    
    /**
     * Same pattern as putToken: the value is kept as text and is not parsed, and getExpires
     * returns "" when nothing is stored.
     */
    public boolean putExpires(Context context , String expires){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(KEY_EXPIRES , expires);
    	return editor.commit();
    }
    public String getExpires(Context context){
    	return context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE) .
    			getString(KEY_EXPIRES, "");
    }
    
    /**
     * Same pattern as putToken, for the remind value; getRemind returns "" when nothing is stored.
     */
    public boolean putRemind(Context context , String remind){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(KEY_REMIND , remind);
    	return editor.commit();
    }
    public String getRemind(Context context){
    	return context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE) .
    			getString(KEY_REMIND, "");
    }
    
    /**
     * Same pattern as putToken, for the uid; getUid returns "" when nothing is stored.
     */
    public boolean putUid(Context context , String uid){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(KEY_UID , uid);
    	return editor.commit();
    }
    public String getUid(Context context){
    	return context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE) .
    			getString(KEY_UID, "");
    }
    
}
