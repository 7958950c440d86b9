/*
 * Starts the game activity, or the missing-splits activity when the expansion file for the
 * installed version is absent, and passes the caller's URI along as the intent's data.
 */
package com.misatix.mtga

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.braze.unity.BrazeUnityPlayerActivity
import com.google.android.play.core.missingsplits.PlayCoreMissingSplitsActivity
import java.io.File

class ActivityHelper {
	companion object {
		fun launchWithURI(context: Context, uri: Uri?) {
			val launchIntent = getIntentBasedOnOBB(context)
			launchIntent.addFlags(intentFlags())
			// A null URI leaves the intent with no data.
			launchIntent.data = uri
			context.startActivity(launchIntent)
		}
		
		private fun verifyOBB(context: Context?): Boolean {
			return if (context == null)
			{
				false
			}
			else
			{
				val info = context.packageManager.getPackageInfo(context.packageName, 0)
				val version = PackageInfoCompat.getLongVersionCode(info)
				// The name ties the expansion file to the exact version code, so version 5 of
				// com.misatix.mtga looks for obbDir/main.5.com.misatix.mtga.obb and an older file
				// no longer matches.
				val path = context.obbDir.toString() + "/main." + version + "." + context.packageName + ".obb"
				val file = File(path)
				Log.i("MTGA", "Checking for OBB at ${file.absolutePath}...")
				if(!file.exists())
				{
					Log.i("MTGA", "Did not find OBB file")
					false
				} else {
					true
				}
			}
		}
		
		private fun getIntentBasedOnOBB(context: Context): Intent {
			return if (!verifyOBB(context)) {
				Intent(context, PlayCoreMissingSplitsActivity::class.java)
			} else {
				Intent(context, BrazeUnityPlayerActivity::class.java)
			}
		}
		
		/**
		 * SINGLE_TOP reuses the target activity when it is already on top rather than stacking a
		 * new copy.
		 */
		fun intentFlags(): Int {
			return Intent.FLAG_ACTIVITY_SINGLE_TOP
		}
	}
}
