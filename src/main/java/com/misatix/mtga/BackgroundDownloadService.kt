/*
 * Runs a bind-only Android service that downloads every file listed as incomplete in a SQLite
 * Downloads table on a fixed pool of worker threads, under a foreground progress notification.
 * startDownload reads the expected total size and notification texts from the Misc table and posts
 * the notification. It then starts a DownloadThread that queues one pool task per incomplete row
 * and polls until all tasks finish, a stop is requested or a task fails. Each task makes up to
 * three attempts, waiting for a network between them, and writes its progress and completion into
 * its row. A separate thread sums those progress values every five seconds to redraw the progress
 * bar, and logErrorToDb stores only the first error of a run in Misc.
 */
package com.misatix.mtga

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.misatix.mtga.android.BackgroundDownloader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.GZIPInputStream
import kotlin.concurrent.withLock

/**
 * Only binding is supported; callers reach the instance through LocalBinder and drive it with
 * startDownload and stopDownload.
 */
class BackgroundDownloadService : Service() {
    val tag = "MTGA-BD"

    private val channelId = "BackgroundDownload"
    /**
     * Derived from the fixed channel id, so every post and startForeground call replaces the same
     * notification.
     */
    private val notificationId = channelId.hashCode()
    /**
     * Progress is re-posted at this interval; the first notification is built to time out at 5500
     * ms, half a second past one interval.
     */
    private val notificationRefreshTime = 5000L
    /**
     * The retry loop runs i = 0, 1, 2, so each file gets at most three attempts.
     */
    private val maxDownloadRetries = 3
    private val numThreads = 20
    private val reconnectionDelay = 1000L
    /**
     * Between failed attempts the network is checked up to 30 times, 1000 ms apart, so one wait
     * lasts about 30 seconds at most.
     */
    private val maxReconnectionAttempts = 30

    private val lock = ReentrantLock()
    /**
     * Guarded by lock in logErrorToDb and reset at each startDownload, so each run records only
     * its first error.
     */
    private var errorInserted = false

    inner class LocalBinder : Binder() {
        val service: BackgroundDownloadService
            get() = this@BackgroundDownloadService
    }

    private val binder = LocalBinder()
    /**
     * Set before the download thread starts and cleared as the last step of its body.
     */
    internal var isDownloadRunning = false

     internal  var downloadThread: DownloadThread? = null

    /**
     * Monitor for finalCount, which pool tasks increment while the download thread polls it.
     */
    private object lockCount

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) : Int {
        // Starting through startService fails at once with this error.
        throw NotImplementedError("Don't call startService on BackgroundDownloadService, this service should only be binded to.")
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(tag, "Service Created")
    }
    override fun onBind(intent: Intent) : IBinder {
        Log.i(tag, "Service binded")
        return binder
    }

    override fun onUnbind(intent: Intent?) : Boolean {
        Log.i(tag, "Service unbind-ed")
        // Returning false means onRebind is not called when clients bind again.
        return false
    }

    override fun onDestroy() {
        Log.i(tag, "Service destroyed")
        super.onDestroy()
    }

    fun stopDownload() {
        // Does nothing if no download was ever started.
        downloadThread?.stopThread()
    }

    fun startDownload() {
        // Cleared so that this run can record its own first error.
        errorInserted = false
        BackgroundDownloader.DatabaseHelper.createOrOpenDatabase().use { db ->
            if (isDownloadRunning) {
                logErrorToDb(db, "Called start download with another download running", "")
                return
            }

            // Each Misc lookup reads column 1 of the first row with the given name, so these three
            // rows must exist; ExpectedBytes is stored as text and parsed with toLong.
            val fileSize = db.query("Misc", null, "name='ExpectedBytes'", null, null, null, null)
                .use {
                    it.moveToFirst()
                    it.getString(1)
                }.toLong()

            val notificationName = db.query("Misc", null, "name='Notification Channel Name'", null, null, null, null)
                .use {
                    it.moveToFirst()
                    it.getString(1)
                }

            val notificationText = db.query("Misc", null, "name='Notification Text'", null, null, null, null)
                .use {
                    it.moveToFirst()
                    it.getString(1)
                }

            val channel = NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(notificationName)
                .setShowBadge(false)
                .build()
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.createNotificationChannel(channel)

            // Progress is counted in thousands of bytes so it fits an Int: 3,000,000,000 expected
            // bytes give a maximum of 3,000,000, whereas the raw count would pass Int.MAX_VALUE.
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentTitle(notificationText)
                .setSmallIcon(R.drawable.mtga_notification)
                .setProgress((fileSize / 1000).toInt(), 0, false)
                .setSilent(true)
                .setTimeoutAfter(notificationRefreshTime + 500)

            val notification = notificationBuilder.build()


            notificationManager.notify(notificationId, notification)
            // Promotes the service to the foreground with the notification just posted.
            startForeground (notificationId, notification)

            downloadThread = startDownloadTask()

            // The progress thread reuses this builder, so its updates keep the title, icon and
            // channel set here.
            notificationProgressTask(downloadThread!!, notificationBuilder, notificationManager, fileSize)
        }
    }

    private fun startDownloadTask(): DownloadThread {
        // A new pool is created for each run.
        val threadPool = Executors.newFixedThreadPool(numThreads)

        // This block runs on the DownloadThread, not on the caller of startDownload.
        val downloadTask = DownloadThread {
            isDownloadRunning = true

            Log.i(tag, "Background task thread started")

            BackgroundDownloader.DatabaseHelper.createOrOpenDatabase().use { db ->
                var downloadCount = 0
                var finalCount = 0
                // Set by the loop itself or by any pool task whose download returns -1.
                var errorOccurredInDownloads = false

                // Only rows with completed=0 are queued, so a later run picks up exactly the files
                // not yet marked done.
                db.query(
                    "Downloads",
                    arrayOf("url", "destination", "wrapper_type"),
                    "completed=0",
                    null, null, null, null
                ).use {
                    it.moveToFirst()
                    while (!it.isAfterLast) {
                        if (errorOccurredInDownloads) {
                            break
                        }

                        // Checked before each submission, so a stop halts queueing of the
                        // remaining rows.
                        if (downloadThread!!.isStopped)  {
                            break
                        }


                        val url: String
                        // A row whose url cannot be read is logged with an empty bundle name and
                        // stops further queueing.
                        try {
                            url = it.getString(0)
                        } catch (e: Exception) {
                            logErrorToDb(db, e.message!!, "")
                            errorOccurredInDownloads = true
                            break
                        }

                        val saveDest = it.getString(1)

                        val wrapperType = WrapperType.fromString(it.getString(2))


                        // Captured because downloadCount keeps changing after the task is queued.
                        val currentCount = downloadCount

                        threadPool.execute {
                            val bytesWritten = attemptDownloadAndWriteToDb(db, url, saveDest, wrapperType)
                            // -1 is returned for every path other than success, so a stop or an
                            // interrupt also raises this flag.
                            if (bytesWritten == -1L) {
                                errorOccurredInDownloads = true
                            }

                            Log.i(tag, "$currentCount / ${it.count}. $bytesWritten bytes downloaded. Downloaded File: $url to $saveDest.")

                            // Incremented whether the task succeeded or failed, so the wait loop's
                            // count still reaches downloadCount.
                            synchronized(lockCount) {
                                finalCount++
                            }
                        }

                        it.moveToNext()
                        downloadCount++
                    }
                }

                Log.i(tag, "Finished creating all download tasks")

                // Polls until every submitted task has counted itself, a stop is requested, or any
                // task reports failure. The count is read under its lock, which also makes the error
                // flag of every counted task visible here.
                while (synchronized(lockCount) { finalCount } < downloadCount)  {
                    if (downloadThread!!.isStopped) {
                        break
                    }
                    if (!errorOccurredInDownloads) {
                        // Polls every millisecond while no task has failed.
                        Thread.sleep(1);
                        continue
                    }

                    Log.i(tag, "Error has occurred, shutting down threads")
                    // shutdownNow interrupts running tasks; waiting up to 10 seconds lets them
                    // leave before use closes the shared db below.
                    threadPool.shutdownNow()
                    threadPool.awaitTermination(10, TimeUnit.SECONDS);
                    Log.i(tag, "Awaited thread shutdowns, breaking now")
                    break
                }

                // Success is reported only when no failure flag was raised and no stop was
                // requested.
                if (!errorOccurredInDownloads && !downloadThread!!.isStopped) {
                    Log.i(tag, "All downloads have successfully finished")
                }
            }

            isDownloadRunning = false
        }

        // Hands the pool to the thread object.
        downloadTask.executor = threadPool
        // Both are set before the thread starts: it reads downloadThread, and a second
        // startDownload right after this one must see the download running.
        isDownloadRunning = true
        downloadThread = downloadTask
        downloadTask.start()
        return downloadTask
    }

    /**
     * Returns the byte count recorded for the file on success and -1 otherwise; the row is found
     * by url, and its updates are serialized with other tasks through synchronized(db).
     */
    internal fun attemptDownloadAndWriteToDb(db: SQLiteDatabase, url: String, saveDest: String, wrapperType: WrapperType): Long {
        // One ContentValues serves both the progress updates and the final completed=1 update.
        val updateBuilder = ContentValues()
        val updateWhereArgs = arrayOf(url)
        var ex: Exception? = null
        for (i in 0 until maxDownloadRetries) {
            // Checked before each attempt, so a requested stop starts no new attempt.
            if (downloadThread!!.isStopped) {
                break
            }
            try {
                val saveDestFile = File(saveDest)
                saveDestFile.parent?.let { File(it).mkdirs() }
                // The callback writes the count it is given into bytes_downloaded of this url's
                // row; 1000000 is passed as the update frequency.
                val bytesDownloaded = download(url, saveDestFile, wrapperType, 1000000) { bytes ->
                    updateBuilder.put("bytes_downloaded", bytes)
                    synchronized(db) {
                        db.update("Downloads", updateBuilder, "url=?", updateWhereArgs)
                    }
                }

                // This count is the length held by the filter that wraps the raw network stream,
                // beneath any gzip layer.
                updateBuilder.put("bytes_downloaded", bytesDownloaded)
                updateBuilder.put("completed", 1)

                synchronized(db) {
                    db.update("Downloads", updateBuilder, "url=?", updateWhereArgs)
                }

                return bytesDownloaded
            } catch (downloadException: Exception) {
                // Checks run in this order: a stop, then an interrupt, then SQLite errors; each
                // ends the attempts, and any other exception leads to the network wait.
                if (downloadThread!!.isStopped) {
                    Log.i(tag, "Background download thread hit exception, ignoring as we are already stopping. " + downloadException.message)
                    break
                }
                // Interrupts come from shutdownNow after another task failed and end the attempts
                // without logging.
                if (downloadException is InterruptedException || downloadException is InterruptedIOException) {
                    Log.i(tag, "Background download thread interrupted")
                    break
                }
                // A database error is logged at once and not retried.
                if (downloadException is SQLiteException) {
                    Log.e(tag, "Sqlite exception! " + downloadException.message + "\n" + downloadException.stackTrace)
                    logErrorToDb(db, downloadException.message ?: "SQLiteException", url)
                    break
                }

                Log.e(tag, "Got exception " + downloadException.message)
                downloadException.printStackTrace()
                // Kept so that the last ordinary exception is logged once after the loop, even if
                // a later stop ends it.
                ex = downloadException

                try {
                    val connectivityManager = applicationContext
                        .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

                    // Wait for a usable network before retrying the download
                    var reconnectAttempts = 0
                    var networkFound = false
                    while (reconnectAttempts < maxReconnectionAttempts) {
                        Thread.sleep(reconnectionDelay)
                        reconnectAttempts++

                        val nw = connectivityManager.activeNetwork
                        val actNw = connectivityManager.getNetworkCapabilities(nw)
                        // Wi-Fi, Ethernet and cellular transports count as a usable network.
                        if (actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        ) {
                            networkFound = true
                            break
                        }
                    }

                    // Retry only if a network appeared within the checks, the last one included.
                    if (networkFound) {
                        // Starts the next attempt; after the third attempt the for loop ends and
                        // ex is logged.
                        continue
                    }
                } catch (reconnectException: Exception) {
                    // An interrupt during the sleep ends the attempts without logging this
                    // exception.
                    if (reconnectException is InterruptedException || reconnectException is InterruptedIOException) {
                        break
                    }

                    Log.e(tag, "Got exception while trying to reconnect " + reconnectException.message)
                    reconnectException.printStackTrace()
                    ex = reconnectException
                    break
                }
                // No network appeared within 30 checks, so no further attempt is made.
                break
            }
        }


        // ex is null when attempts ended only through a stop, an interrupt or a SQLite error that
        // was already logged.
        if (ex != null) {
            logErrorToDb(db, ex.message ?: "Exception", url)
        }

        return -1
    }

    @Throws(IOException::class)
    private fun download(
        link: String, dest: File, wrapperType: WrapperType, updateFrequency: Long,
        onUpdate: (Long) -> Unit
    ): Long {
        // Data flows from the network through StreamLengthFilter and then through GZIPInputStream
        // when wrapperType is GZip; the nested use blocks close them in reverse order.
        URL(link).openStream().use { `in` ->
            StreamLengthFilter(`in`, updateFrequency, onUpdate).use { countStream ->
                val inputStream: FilterInputStream = when (wrapperType) {
                    WrapperType.GZip -> GZIPInputStream(countStream)
                    WrapperType.None -> countStream
                }

                inputStream.use { streamToDownload ->
                    val tmpFile = File.createTempFile(dest.name, null, applicationContext.cacheDir)
                    try {
                        FileOutputStream(tmpFile).use { fos ->
                            streamToDownload.copyTo(fos)
                        }

                        // From API 26 the temp file is moved over the destination, and older
                        // versions copy it byte by byte.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Files.move(tmpFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                        else {
                            FileOutputStream(dest).use { output ->
                                FileInputStream(tmpFile).use { input ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    }
                    finally {
                        // Runs on success and failure alike; after a move the temp path no longer
                        // exists and delete just returns false.
                        tmpFile.delete()
                    }

                    // Returning here leaves the nested use blocks, which close the streams.
                    return countStream.length
                }
            }
        }
    }

    private fun notificationProgressTask(
        thread: DownloadThread,
        notificationBuilder: NotificationCompat.Builder,
        notificationManagerCompat: NotificationManagerCompat,
        fileSize: Long
    ) {
        Thread {
            BackgroundDownloader.DatabaseHelper.createOrOpenDatabase().use { db ->
                while (thread.isAlive && !thread.isStopped) {
                    val bytesDownloaded =
                        db.query("Downloads", arrayOf("bytes_downloaded"), "bytes_downloaded>0", null, null, null, null)
                            .use {
                                it.moveToFirst()
                                var sum: Long = 0
                                while (!it.isAfterLast) {
                                    sum += it.getLong(0)

                                    it.moveToNext()
                                }

                                sum
                            }
                    
                    val notification = notificationBuilder
                        .setProgress((fileSize / 1000).toInt(), (bytesDownloaded / 1000).toInt(), false)
                        .build()
                    
                    notificationManagerCompat.notify(notificationId, notification)
                    // Called again with the updated notification so the foreground notification
                    // shows the new progress.
                    startForeground(notificationId, notification)

                    Thread.sleep(notificationRefreshTime)
                }

                // Removes the foreground state and its notification, and cancel clears the same
                // id.
                stopForeground(true)
                notificationManagerCompat.cancel(notificationId)
            }
        }.start()
    }

    internal fun logErrorToDb(db: SQLiteDatabase, message: String, bundleName: String) {
        // Checked first without the lock; the check is repeated under the lock so that two callers
        // cannot both insert.
        if(errorInserted) {
            return
        }

        lock.withLock {
            if (!errorInserted) {
                errorInserted = true;
                val updateBuilder = ContentValues()
                // Writes two Misc rows, ErrorBundle holding bundleName (the url or an empty
                // string) and ErrorMessage, reusing one ContentValues by overwriting its name and
                // value keys.
                updateBuilder.put("name", "ErrorBundle")
                updateBuilder.put("value", bundleName)
                synchronized(db) {
                    db.insert("Misc", null, updateBuilder)
                }
                updateBuilder.put("name", "ErrorMessage")
                updateBuilder.put("value", message)
                synchronized(db) {
                    db.insert("Misc", null, updateBuilder)
                }
            }
        }
    }
}
