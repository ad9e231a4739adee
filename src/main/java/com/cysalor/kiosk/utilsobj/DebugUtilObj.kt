/*
 * Mirrors debug-build log calls to logcat and appends each one to debug.log in the app's external
 * files directory, stamped with time, level and the caller's file, line and method. initWith must
 * run before any logging, because it sets the lateinit file. It also clears the file once per new
 * build time stored in SettingsManager. Lines are formatted on the calling thread, and each append
 * runs in its own Dispatchers.Default coroutine, with appends serialized by locking on the file
 * object.
 */
package com.cysalor.kiosk.utilsobj

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import com.cysalor.kiosk.BuildConfig
import com.cysalor.kiosk.settings.SettingsManager
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@SuppressLint("LogNotTimber")
object DebugUtilObj {

    private class StackInfo(
        val file: String,
        val line: Int,
        val method: String
    )

    /**
     * Locale.US keeps the timestamp digits ASCII whatever default locale LocaleUtil sets. Not
     * thread-safe: used under its own lock.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US)
    /**
     * Set by initWith. In a debug build, any log call made before initWith throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logFile: File

    fun initWith(application: Application) {
        logFile = File(application.getExternalFilesDir(null), "debug.log")

        Log.e("DebugUtil", "Log File: ${logFile.absolutePath}")

        // Runs off the calling thread, so initWith returns before the stored build time has been
        // read.
        CoroutineScope(Dispatchers.Default).launch {
            resetFile()
        }
    }

    fun i(tag: String?, message: String) {
        // Release builds return here, so nothing reaches logcat or the file.
        if(!BuildConfig.DEBUG) return

        Log.i(tag, message)
        logToFile("II", message)
    }

    fun d(tag: String?, message: String) {
        if(!BuildConfig.DEBUG) return

        Log.d(tag, message)
        logToFile("DD", message)
    }

    fun e(tag: String?, throwable: Throwable) {
        if(!BuildConfig.DEBUG) return

        Log.e(tag, "", throwable)
        // The file gets only the throwable's toString, without the stack trace that logcat
        // receives.
        logToFile("EE", "$throwable")
    }

    fun e(tag: String?, message: String) {
        if(!BuildConfig.DEBUG) return

        Log.e(tag, message)
        logToFile("EE", message)
    }

    private fun getStackInfo(): StackInfo {
        val stElements = Thread.currentThread().stackTrace

        var caller: StackTraceElement

        // Frames from DebugUtilObj and java.lang.Thread, including getStackTrace itself, are
        // skipped, so the first remaining frame is the logger's caller. The last frame is never
        // examined.
        for (i in 1 until stElements.size-1) {
            caller = stElements[i]
            if (caller.className != DebugUtilObj::class.java.name &&
                caller.className.indexOf("java.lang.Thread") != 0
            ) {
                return StackInfo(caller.fileName, caller.lineNumber, caller.methodName)
            }
        }

        // Fallback used when every examined frame belongs to the logger or to Thread.
        return StackInfo("Unknown", 0, "Unknown")
    }

    private suspend fun resetFile() {
        // Deletes the log file once per build: when the stored build time differs,
        // the new build time is stored and the log file is removed

        val buildTime = SettingsManager.store.data.map { prefs -> prefs.buildTime }.first()

        if (buildTime == BuildConfig.BUILD_TIME_MILLIS) return

        SettingsManager.store.updateData { prefs ->
            prefs.toBuilder().setBuildTime(BuildConfig.BUILD_TIME_MILLIS).build()
        }

        try { logFile.delete() } catch (e: Throwable) {}
    }

    private fun logToFile(type: String, message: String) {
        val caller = getStackInfo()

        // Every occurrence of the caller's method name is removed from the message before
        // trimming. For example, method onCreate with the message "onCreate started" leaves
        // "started". The file name is right-aligned in 25 columns, the line number left-aligned in
        // 4 and the method name right-aligned in 22.
        val log = String.format(
            Locale.US,
            "%s %s %25s:%-4d %22s - %s",
            synchronized(sdf) { sdf.format(Date()) },
            type.uppercase(Locale.getDefault()),
            caller.file,
            caller.line,
            caller.method,
            message.replace(caller.method, "").trim()
        )

        // Timestamp and caller are fixed before this launch, so only the write is deferred.
        // Because each line gets its own coroutine, lines can reach the file out of call order.
        CoroutineScope(Dispatchers.Default).launch {
            // Locking on logFile keeps appends from concurrent coroutines from interleaving within
            // the file.
            synchronized(logFile) {
                try {
                    // The file is reopened in append mode for every line, so earlier lines are
                    // kept. An exception drops only this one line.
                    val fw = FileOutputStream(logFile, true)
                    val pw = PrintWriter(fw, true)

                    pw.println(log)

                    pw.close()

                    fw.flush()
                    fw.close()
                } catch (e: Exception) {}
            }
        }
    }
}
