/*
 * Runs submitted Runnables on a fixed set of background threads that share one unbounded queue,
 * created on the first getInstance call with the application context. execute adds a task unless
 * an equal one is already waiting, then wakes one worker. Each worker waits on the queue's monitor
 * while it is empty, takes one task under that lock, and runs it after releasing the lock so other
 * workers can dequeue meanwhile.
 */
package com.sohu.newsclientyouthdigest.net;

import android.content.Context;
import android.text.TextUtils;

import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.NmsUtils;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;

import java.util.concurrent.LinkedBlockingQueue;

public final class NetThreadPool {
	private static NetThreadPool threadPool = null;
	private final PoolWorker[] threads;
	private int nThreadsCount = 6;
	private final LinkedBlockingQueue queue;
	private static final String TAG = NetThreadPool.class.getSimpleName();
	private static int MAX_THREAD_COUNT_2G = 3;
	/**
	 * The worker count is fixed here from the connection state at first use: six threads, or three
	 * for the four listed states; a later network change does not resize the pool.
	 */
	private NetThreadPool(Context mContext) {
		// 2G 网络下减少同时处理的请求数目
		String s = ConnectionUtil.getConnectState(mContext);
		if (!TextUtils.isEmpty(s)
				&& (s.equals("cmnet")
						|| s.equals("cmwap")
						|| s.equals("unnet")
						|| s.equals("unwap"))) {
			nThreadsCount = MAX_THREAD_COUNT_2G;
		}
		queue = new LinkedBlockingQueue();
		threads = new PoolWorker[nThreadsCount];

		for (int i = 0; i < nThreadsCount; i++) {
			threads[i] = new PoolWorker();
			threads[i].start();
		}
	}
	
	public static synchronized NetThreadPool getInstance() {
		if (null == threadPool) {
			threadPool = new NetThreadPool(NewsApp.getInstance());
		}
		return threadPool;
	}
	
	public void execute(Runnable r) {
		synchronized (queue) {
			try {
				// contains compares with equals, so a task still waiting is not queued twice; once
				// a worker has taken it, it can be queued again.
				if (!queue.contains(r)) {
					queue.put(r);
				} else {
					NmsUtils.trace(TAG, "queue has exist obj!");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				NmsUtils.error(TAG, "execute task error:" + Utility2_1.getErrorInfo(e));
			}
			queue.notify();
		}
	}

	private class PoolWorker extends Thread {
		@Override
		public void run() {
			Runnable r = null;
			while (true) {
				synchronized (queue) {
					// Rechecks after waking because another worker may already have taken the task
					// this notify was for.
					while (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException ignored) {
							
						}
					}
					try {
						r = (Runnable) queue.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					if (r != null) {
						r.run();
					}
				} catch (RuntimeException e) {
					NmsUtils.error(TAG, "NetThreadPool Error:" + Utility2_1.getErrorInfo(e));
				}
			}
		}
	}
}
