/*
 * Writes each log line to logcat under an "AOC-POC/"-prefixed tag, and also queues it for a file
 * that initFileLog opens. Callers only format and enqueue. One daemon thread polls the queue,
 * appends every waiting line in a single FileWriter batch, and sleeps 10 ms when the queue is
 * empty. Lines logged before initFileLog accumulate in the queue and are written after the new
 * file header once the thread starts. v and d are dropped when isDebug is false; i, w and e always
 * log.
 */
package com.cyrira.poc_aocptt.util

import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 로깅 유틸리티 — isDebug와 무관하게 INFO/WARN/ERROR 로그 남김
 * ★ 비동기 파일 로깅 — 전용 스레드가 큐를 비우며 파일에 기록
 */
object Logger {

    // false면 VERBOSE/DEBUG 로그 생략 (INFO 이상은 항상 남김)
    private var isDebug: Boolean = true
    private const val APP_TAG = "AOC-POC"

    /**
     * The writer reads this on every pass, so a later initFileLog redirects output to the new
     * file.
     */
    private var logFile: File? = null
    /**
     * Holds time of day only, with no date, so lines from different days look alike.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    // 비동기 로그 큐 — 호출 스레드에서 파일 IO 없음
    private val logQueue = ConcurrentLinkedQueue<String>()
    /**
     * Volatile so the writer thread sees the flag; within this object it is only ever set to true.
     */
    @Volatile private var writerRunning = false

    fun initFileLog(dir: File) {
        try {
            logFile = File(dir, "aoc_poc.log")
            // writeText replaces any existing content, so each init starts a fresh file.
            logFile!!.writeText("=== AOC-POC Log started ${Date()} ===\n")
            startWriterThread()
        } catch (e: Exception) {
            Log.e(APP_TAG, "Failed to init file log", e)
        }
    }

    private fun startWriterThread() {
        // Keeps repeated initFileLog calls from starting a second writer.
        if (writerRunning) return
        writerRunning = true
        Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            while (writerRunning) {
                try {
                    val file = logFile ?: break
                    val first = logQueue.poll()
                    if (first == null) {
                        Thread.sleep(10)
                        continue
                    }
                    // 큐에 쌓인 로그 배치로 한 번에 쓰기
                    FileWriter(file, true).use { w ->
                        var line: String? = first
                        // Drains until the queue is empty, so one file open and close covers the
                        // whole batch.
                        while (line != null) {
                            w.append(line)
                            line = logQueue.poll()
                        }
                    }
                } catch (e: Exception) {}
            }
        }.apply {
            name = "logger-writer"
            // A daemon thread does not keep the process alive, so lines still queued at exit are
            // not written.
            isDaemon = true
            start()
        }
    }

    private fun writeToFile(level: String, tag: String, message: String) {
        // SimpleDateFormat is not thread-safe, and every thread logs.
        val time = synchronized(dateFormat) { dateFormat.format(Date()) }
        // Produces lines such as "12:34:56.789 I/AOC-POC/GpsManager: message".
        logQueue.offer("$time $level/$APP_TAG/$tag: $message\n")
    }

    fun v(tag: String, message: String) {
        if (isDebug) {
            Log.v("$APP_TAG/$tag", message)
            writeToFile("V", tag, message)
        }
    }

    fun d(tag: String, message: String) {
        if (isDebug) {
            Log.d("$APP_TAG/$tag", message)
            writeToFile("D", tag, message)
        }
    }

    fun i(tag: String, message: String) {
        Log.i("$APP_TAG/$tag", message)
        writeToFile("I", tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            // The throwable goes only to logcat; the file line carries just the message.
            Log.w("$APP_TAG/$tag", message, throwable)
        } else {
            Log.w("$APP_TAG/$tag", message)
        }
        writeToFile("W", tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e("$APP_TAG/$tag", message, throwable)
        } else {
            Log.e("$APP_TAG/$tag", message)
        }
        writeToFile("E", tag, message)
    }

    fun setDebug(debug: Boolean) {
        isDebug = debug
    }
}
