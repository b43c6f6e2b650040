package com.sohu.newsclientyouthdigest.comm;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

public final class PathUtils
{
    public static final String	TAG				= PathUtils.class.getSimpleName();
    
    public static final String	BASE_PATH		= ".SohuNewsCache";
    
    /**
     * SimpleDateFormat is not thread-safe, and this shared instance must not be used from several
     * threads at once.
     */
    public static final SimpleDateFormat filenameSdf = new SimpleDateFormat("yyyyMM");
    

    /**
     * 是否存在扩展存储卡
     * 
     * @return
     */
    public static boolean isExistsSdcard()
    {
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        return false;
    }

    /**
     * 根据传入类型返回在sdcard相应的目录
     * 
     * @param path_type
     * @return
     */
    public static String getPath(String path_type,String filePath)
    {
        StringBuffer sb = new StringBuffer();
        // Without a mounted card an empty string is returned, so callers must check before using
        // it as a path.
        if(isExistsSdcard())
        {
            // path_type already begins with a separator, for example root +
            // "/.SohuNewsCache/news_path/" + filePath.
            sb.append(Environment.getExternalStorageDirectory()).append(File.separator).append(BASE_PATH).append(path_type).append(File.separator).append(filePath);
        }
        return sb.toString();
    }
    
    
    /**
     * Subdirectory names under BASE_PATH, each with a leading slash that getPath expects.
     */
    public static final class PATH_TYPE
    {
        public static final String NEWS_PATH = "/news_path";
        
        public static final String IMAGE_PATH = "/image_path";
        
        public static final String SURFING_PATH = "/surfing_path";
        
    }

    
    public static void main(String[] args)
    {
    }
   
}
