package com.daltavio.callbot.util;

import android.util.Log;

/**
 * Shared logging helpers; every message goes to the Android log under TAG unless a caller passes
 * its own tag.
 */
public class DebugUtil {

	public static String TAG = "callbot";
	
	/**
	 * Logs the args of an exception to the debug log at the error level
	 * @param e The exception that occurred
	 */
	public static void logError(Throwable e) {
		logError(TAG, e);
	}
	
	/**
	 * Logs the args of an exception to the debug log at the error level
	 * @param tag More specific log tag for the error
	 * @param e The exception that occurred
	 */
	public static void logError(String tag, Throwable e) {
		// A null throwable still writes one line, so every call leaves a trace. Only this
		// throwable's own frames are logged, not its causes.
		if (e != null) {
			Log.e(tag, e.toString());
			// Each frame is written as its own log line under the same tag.
			for (StackTraceElement ste : e.getStackTrace()) {
			    Log.e(tag, ste.toString());
			}
		} else {
			Log.e(tag, "NULL ERROR LOGGED");
		}
	}
	
	/**
	 * Logs the specified message at the info level to the debug log
	 * @param message Message to log
	 */
	public static void log(String message) {
		Log.i(TAG, message);
	}
	
	/**
	 * Sets up a global unhandled exception handler to log to detailed info
	 */
	public static void setUncaughtExceptionHandler() {
		// This replaces the process-wide default handler. The new handler logs and then passes the
		// exception on to the handler it replaced, which ends the process.
		Thread.setDefaultUncaughtExceptionHandler(new DebugUtilHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}

	public static class DebugUtilHandler implements Thread.UncaughtExceptionHandler{

		private final Thread.UncaughtExceptionHandler next;

		public DebugUtilHandler(Thread.UncaughtExceptionHandler next) {
			this.next = next;
		}
	
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			DebugUtil.logError(ex);
			if (next != null) {
				next.uncaughtException(thread, ex);
			}
		}
	
	}
}
