/*
 * Launches the Node server script found under stubs/poc-server once per JVM, the first time url is
 * read, and wraps its HTTP API in blocking calls that return parsed JSON. The server is given port
 * 0 and reports the port it bound on its first stdout line. state and post build on url, so
 * whichever is used first also pays for the startup.
 */
package com.cyrira.poc_aocptt

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Starts the stand-in PTT server of stubs/poc-server once per run, on a free port of 127.0.0.1,
 * and talks to its operator API.
 */
object StandInServer {

    /**
     * One client for all calls, with a ten-second read timeout on each blocking request.
     */
    private val client = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()

    val url: String by lazy {
        // Walks up from the working directory to the first ancestor that holds the server script,
        // so the tests run from any subdirectory; first throws if no ancestor has it.
        val root = generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "stubs/poc-server/server.js").exists() }
        val process = ProcessBuilder("node", "stubs/poc-server/server.js", "0", "stubs/poc-server/seed.json")
            .directory(root)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // Kills the node process when the JVM exits, because nothing else in this object stops it.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
            ?: error("stand-in server did not start")
        "http://127.0.0.1:" + Regex("port (\\d+)").find(line)!!.groupValues[1]
    }

    fun state(): JSONObject = call(Request.Builder().url("$url/admin/state").build())

    fun post(path: String, body: JSONObject): JSONObject = call(
        Request.Builder().url(url + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    )

    private fun call(request: Request): JSONObject = client.newCall(request).execute().use {
        // A reply with no body throws at !!, and a body that is not JSON throws from JSONObject.
        JSONObject(it.body!!.string())
    }
}
