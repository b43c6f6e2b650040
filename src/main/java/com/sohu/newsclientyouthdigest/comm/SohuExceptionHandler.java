package com.sohu.newsclientyouthdigest.comm;

public class SohuExceptionHandler  implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "sohu_news";
	 
    private static SohuExceptionHandler instance = null;
     
    private SohuExceptionHandler() {}
     
    /**
     * Synchronized, so only one handler instance is ever created.
     */
    public static synchronized SohuExceptionHandler getInstance() {
        if (instance == null) {
            instance = new SohuExceptionHandler();
        }
        return instance;
    }
     
         
        @Override
        public void uncaughtException(Thread t, Throwable e) {
        	NmsUtils.error2(TAG, "sohu exception handler:" + Utility2_1.getErrorInfo(e));
            // Ends the whole process after logging, so no other handler or system crash dialog
            // runs for this exception.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        
 
}
