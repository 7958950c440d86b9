/*
 * Static helpers that report free storage and choose a cache directory.
 */
package com.misatix.mtga.android

import android.os.StatFs
import com.unity3d.player.UnityPlayer

class StorageContext {
	companion object {
		@JvmStatic
		fun getAvailableBytes(filePath: String): Long {
			val fileStat = StatFs(filePath)
			// Counts only the bytes that this app can use.
			return fileStat.availableBytes
		}
		
		@JvmStatic
		fun getCacheDirPath(): String {
			val context = UnityPlayer.currentActivity.applicationContext
			var cacheDir = context.externalCacheDir?.absolutePath
			// External storage can be unavailable, in which case the app's internal cache is used.
			if (cacheDir == null) {
				cacheDir = context.cacheDir.absolutePath
			}
			return cacheDir
		}
	}
}
