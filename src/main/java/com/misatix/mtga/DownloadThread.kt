/*
 * Thread whose body is skipped if it is stopped before it starts running.
 */
package com.misatix.mtga

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class DownloadThread : Thread {
	var executor: ExecutorService? = null
	
	@Volatile
	var isStopped = false
	
	constructor(threadFunc: () -> Unit) : super(Runnable { threadFunc() })
	
	fun stopThread() {
		try
		{
			// Set first so that run() skips the body if the thread has not started yet.
			isStopped = true
			executor?.shutdownNow()
			executor?.awaitTermination(10, TimeUnit.SECONDS)
			interrupt()
		}
		catch(ex: Exception)
		{
			Log.w("MTGA-BD-THREAD", ex.localizedMessage);
		}
	}
	
	override fun run() {
		if(!isStopped)
			super.run()
	}
}
