/*
 * Records a list of files to download, with notification settings, in a SQLite database in the app
 * cache, then starts the download through BackgroundDownloadService. beginDownload rebuilds the
 * Downloads and Misc tables and then either restarts an already connected service or binds to it,
 * and the connection callback starts the download. getBytesDownloaded, isComplete and getError
 * read progress and error rows from those same tables. One database handle is opened lazily and
 * shared by every method until cleanUp stops the download, unbinds and closes it.
 */
package com.misatix.mtga.android

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.os.IBinder
import android.util.Log
import com.unity3d.player.UnityPlayer
import com.misatix.mtga.BackgroundDownloadService

class BackgroundDownloader {
    private val tag = "MTGA"
    /**
     * Captured from the current Unity activity at construction; bindService and unbindService both
     * go through it, so they use the same context.
     */
    private val context = UnityPlayer.currentActivity.baseContext
    private var downloadService: BackgroundDownloadService? = null
    /**
     * Set as soon as bindService is called, not when the connection arrives, so cleanUp also
     * unbinds a connection that is still pending.
     */
    private var isBound = false
    /**
     * Opened lazily by getUnityDatabase; set back to null by cleanUp, so the next query reopens
     * the file.
     */
    private var myDatabase: SQLiteDatabase? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been established,
            // giving us the service object we can use to interact with the service.
            // Because we have bound to a explicit service that we know is running in
            // our own process, we can cast its IBinder to a concrete class and directly
            // access it.
            val binder = service as BackgroundDownloadService.LocalBinder
            // On the first bind, the download starts here. Later beginDownload calls reuse this
            // reference, until cleanUp, and do not bind again.
            downloadService = binder.service
            downloadService?.startDownload()
            Log.i(tag,"Service connected and download started")
        }

        // Clearing the reference sends the next beginDownload down the bind path, so it never
        // calls a dead service.
        override fun onServiceDisconnected(arg0: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected, because that must happen in an exceptional case
            downloadService = null
            Log.i(tag,"Service disconnected")
        }
    }

    companion object DatabaseHelper {
        /**
         * Evaluated once, when the companion is first used, from the activity current at that
         * moment.
         */
        private val DB_PATH = "${UnityPlayer.currentActivity.baseContext.cacheDir.path}/BackgroundDownloadDatabase.db"
        const val TABLE_NAME = "Downloads"
        const val MISC_TABLE_NAME = "Misc"

        // Static so that only one database can exist at once.
        fun createOrOpenDatabase(): SQLiteDatabase {
            // Write-ahead logging lets reads go on while a write is in progress;
            // CREATE_IF_NECESSARY creates the file on first use.
            return SQLiteDatabase.openDatabase(
                    DB_PATH, null,
                    SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING or SQLiteDatabase.CREATE_IF_NECESSARY)
        }
    }

    /**
     * result is 1 when either text is non-empty, otherwise 0; missing rows read as empty strings.
     */
    class ErrorReturn(val result: Int, val message: String, val bundle: String)

    fun getUnityDatabase() : SQLiteDatabase {
        myDatabase = myDatabase ?: DatabaseHelper.createOrOpenDatabase()
        return myDatabase!!
    }

    fun getError() : ErrorReturn {
        val unityDatabase = getUnityDatabase()
        val errorMessage: String = unityDatabase.query(MISC_TABLE_NAME,
            arrayOf("value"),
            "name='ErrorMessage'",
            null, null, null, null).use { msgCursor ->
            if (msgCursor.count != 0) {
                msgCursor.moveToFirst()
                msgCursor.getString(0)
            } else {
                ""
            }
        }
        val errorBundle: String = unityDatabase.query(MISC_TABLE_NAME,
            arrayOf("value"),
            "name='ErrorBundle'",
            null, null, null, null).use { bundleCursor ->
            if (bundleCursor.count != 0) {
                bundleCursor.moveToFirst()
                bundleCursor.getString(0)
            } else {
                ""
            }
        }
        var errorResult = 1
        // Example: message "timeout" with bundle "" gives result 1; both empty gives 0.
        if ((errorBundle == "" ) && (errorMessage == "")) {
            errorResult = 0
        }
        return ErrorReturn(errorResult, errorMessage, errorBundle)
    }

    fun getBytesDownloaded() : Long {
        // Sums bytes_downloaded over rows with a positive count, so rows of 100, 0 and 250 give
        // 350; with no rows the loop never runs and the sum is 0.
        return getUnityDatabase().query(TABLE_NAME,
            arrayOf("bytes_downloaded"),
            "bytes_downloaded>0",
            null, null, null, null).use { cursor ->
            var bytesDownloaded: Long = 0
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                bytesDownloaded += cursor.getLong(0)
                cursor.moveToNext()
            }
            bytesDownloaded
        }
    }

    /**
     * A limit of one row is enough to learn whether any row is unfinished; an empty table also
     * counts as complete.
     */
    fun isComplete(): Boolean {
        return getUnityDatabase().query(TABLE_NAME,
            arrayOf("url", "completed"),
            "completed=0",
            null, null, null, null, "1").use { cursor ->
            cursor.count == 0
        }
    }

    fun beginDownload(fileUrls: Array<String>, filePaths: Array<String>, wrapperTypes: Array<String>, expectedBytes: Long, notificationText: String, notificationChannel: String) {

        // Ensure we have data to flush to the database
        assert (fileUrls.size == wrapperTypes.size)
        assert (fileUrls.size == filePaths.size)

        // Returning here leaves the previous tables untouched and binds nothing.
        if (fileUrls.isEmpty()) {
            Log.i(tag, "Early return because there's nothing to download")
            return
        }

        var useChannel = notificationChannel
        // Blank notification strings become a placeholder, so the Misc rows are never empty.
        if (useChannel == "") {
            useChannel = "MISSING LOC"
        }
        var useText = notificationText
        if (useText == "") {
            useText = "MISSING LOC"
        }


        Log.i(tag, "Beginning Background Download")

        getUnityDatabase().run {
            // Create fresh schemas for this download
            execSQL("DROP TABLE IF EXISTS ${TABLE_NAME}")
            // url is the primary key, so with INSERT OR REPLACE a repeated URL keeps only its last
            // destination and type.
            execSQL("CREATE TABLE ${TABLE_NAME} (url  TEXT,destination  TEXT, wrapper_type TEXT, bytes_downloaded  INTEGER, completed INTEGER, PRIMARY KEY(URL))")

            // Fill out the download table
            beginTransaction()
            // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back every row of this batch.
            try {
                val stmt = compileStatement("INSERT OR REPLACE INTO $TABLE_NAME (url, destination, wrapper_type, bytes_downloaded, completed) values (?, ?, ?, 0, 0)")
                for (index in fileUrls.indices){
                    val url = fileUrls[index]
                    val dest = filePaths[index]
                    val type = wrapperTypes[index]

                    // The compiled statement is reused for every row, so the old bindings are
                    // cleared first.
                    stmt.clearBindings()
                    stmt.bindString(1, url)
                    stmt.bindString(2, dest)
                    stmt.bindString(3, type)
                    stmt.executeInsert()
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }

            // Dropping Misc also erases any ErrorMessage or ErrorBundle row from an earlier run,
            // so getError reports 0 until new ones are written.
            execSQL("DROP TABLE IF EXISTS ${MISC_TABLE_NAME}")
            execSQL("CREATE TABLE ${MISC_TABLE_NAME} (name  TEXT,value  TEXT, PRIMARY KEY(name))")

            val contentValues = ContentValues()
            contentValues.put("name", "ExpectedBytes")
            // The value column is TEXT, so the byte count is stored as text.
            contentValues.put("value", expectedBytes)
            insert(MISC_TABLE_NAME, null, contentValues)
            contentValues.clear()

            contentValues.put("name", "Notification Channel Name")
            contentValues.put("value", useChannel)
            insert(MISC_TABLE_NAME, null, contentValues)
            contentValues.clear()

            contentValues.put("name", "Notification Text")
            contentValues.put("value", useText)
            insert(MISC_TABLE_NAME, null, contentValues)
        }

        // Both tables are written before this point, so the download is started or bound only
        // after the new rows exist.
        downloadService?.run {
            startDownload()
            Log.i(tag, "Started download on service")
        } ?: run {
            Intent(context, BackgroundDownloadService::class.java).also { intent ->
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                isBound = true
            }
            Log.i(tag, "Bound to service")
        }
    }

    fun cleanUp() {
        // The download is stopped before unbinding, while the service reference is still held.
        downloadService?.stopDownload()
        // Unbound even before the service connects, so a pending connection never starts a download.
        if (isBound) {
            context.unbindService(connection)
            isBound = false
        }
        downloadService = null
        // Closing and clearing the handle makes the next getUnityDatabase call open a fresh one.
        myDatabase?.apply{
            close()
        }
        myDatabase = null
    }
}
