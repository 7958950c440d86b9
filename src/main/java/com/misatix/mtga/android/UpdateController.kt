/*
 * Asks the Play in-app update API whether an update is available and reports the answer as a
 * string to a Unity listener, and can open the app's store page. create builds a controller from
 * the current Unity activity's application context. checkForUpdate runs asynchronously, and its
 * listeners send either the numeric availability, "NotSupported" or "Error" to the statusCallback
 * method. openPlayStorePage is static, so it can be used without a controller.
 */
package com.misatix.mtga.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.InstallErrorCode
import com.misatix.mtga.BuildConfig
import com.unity3d.player.UnityPlayer

// Controller for interactions with the appUpdateManager
class UpdateController (private val context: Context, private val updateManager: AppUpdateManager, private val listener: UnityListener, private val statusCallback: String)  {
    fun checkForUpdate() {
        // Forwards an update status to the Unity listener
        val updateStatusCallback = { status: String -> listener.sendMessage(statusCallback, status) }

        // Returns a task that you use to check for an update.
        val appUpdateInfoTask = updateManager.appUpdateInfo

        Log.i("Native BuildConfig Version Code: ", BuildConfig.VERSION_CODE.toString())
        Log.i("Native BuildConfig Version Name: ", BuildConfig.VERSION_NAME)

        // The availability constant is sent as its decimal string.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            updateStatusCallback(appUpdateInfo.updateAvailability().toString())
        }

        appUpdateInfoTask.addOnFailureListener { exception: Exception ->
            val errCode = (exception as? InstallException)?.errorCode
            val errStr = if (errCode == InstallErrorCode.ERROR_API_NOT_AVAILABLE) { "NotSupported" } else { "Error"}
            updateStatusCallback(errStr)

        }
    }

    fun sendToPlayStore() {
        openPlayStorePage(context)
    }

    companion object {
        @JvmStatic
        fun create(listenerName: String, statusCallback: String) : UpdateController {
            // The application context is used, not the activity, for both the update manager and
            // later store launches.
            val applicationContext = UnityPlayer.currentActivity.applicationContext
            val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
            val unityListener = UnityListener(listenerName)
            return UpdateController(applicationContext, appUpdateManager, unityListener, statusCallback)
        }


        @JvmStatic
        @JvmOverloads
        fun openPlayStorePage(context: Context = UnityPlayer.currentActivity.applicationContext) {
            val goToMarket = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.misatix.mtga"))
            // FLAG_ACTIVITY_NEW_TASK is needed because an application context cannot start an
            // activity without it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            context.startActivity(goToMarket)
        }
    }
}
