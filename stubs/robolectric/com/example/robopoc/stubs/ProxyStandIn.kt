// Stand-in for the transcription/summary proxy server, used by the tests and the start.
// A loopback HTTP server that recognizes speech with pocketsphinx and summarizes by plain rules.
package com.example.robopoc.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** Loopback HTTP server answering the proxy endpoints the app calls. */
object ProxyStandIn {
    /** When true, transcription jobs end as "failed" instead of running the recognizer. */
    @Volatile var failTranscriptions: Boolean = false

    /** How many of the next /summary calls answer 503 (busy); each such call decrements it. */
    @Volatile var busySummaries: Int = 0

    private class Job {
        @Volatile var wav: File? = null
        @Volatile var status = "pending"
        @Volatile var text = ""
    }

    private val jobs = ConcurrentHashMap<String, Job>()
    private val actionWord = Regex("\\b(will|should|must|need|needs|todo|let's)\\b", RegexOption.IGNORE_CASE)
    @Volatile private var baseUrl: String? = null
    private lateinit var pool: ExecutorService

    /**
     * Starts the server on 127.0.0.1 with an ephemeral port if not running; sets System property
     * "robopoc.proxy.baseUrl" to "http://127.0.0.1:<port>" and returns that base URL. Idempotent.
     */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "proxy-stand-in").apply { isDaemon = true } }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.executor = pool
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        System.setProperty("robopoc.proxy.baseUrl", url)
        baseUrl = url
        return url
    }

    /** Routes one request: 404 for unknown paths, 405 for wrong methods, 401 without auth. */
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = when {
            path.startsWith("/upload/") -> "PUT"
            path == "/transcribeStatus" -> "GET"
            path in setOf("/transcribeStart", "/transcribeBegin", "/summary") -> "POST"
            else -> return send(ex, 404, error("not found"))
        }
        if (ex.requestMethod != method) return send(ex, 405, error("method not allowed"))
        if (method == "PUT") return upload(ex, path.removePrefix("/upload/"))
        if (!authorized(ex)) return send(ex, 401, error("unauthorized"))
        when (path) {
            "/transcribeStart" -> {
                val id = UUID.randomUUID().toString()
                jobs[id] = Job()
                send(ex, 200, JSONObject().put("job_id", id).put("upload_url", "$baseUrl/upload/$id"))
            }
            "/transcribeBegin" -> begin(ex)
            "/transcribeStatus" -> status(ex)
            else -> summary(ex)
        }
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val appCheck = ex.requestHeaders.getFirst("X-Firebase-AppCheck")
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        return !appCheck.isNullOrBlank() && auth.startsWith("Bearer ") && auth.removePrefix("Bearer ").isNotBlank()
    }

    /** Stores the uploaded WAV bytes in a temp file for the job. */
    private fun upload(ex: HttpExchange, id: String) {
        val job = jobs[id] ?: return send(ex, 404, error("unknown job"))
        val file = File.createTempFile("proxy-stand-in-", ".wav").apply { deleteOnExit() }
        ex.requestBody.use { input -> file.outputStream().use { input.copyTo(it) } }
        job.wav = file
        send(ex, 200, JSONObject())
    }

    /** Starts recognition of the uploaded audio in the background. */
    private fun begin(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val job = jobs[body.optString("job_id")] ?: return send(ex, 404, error("unknown job"))
        val wav = job.wav ?: return send(ex, 400, error("nothing uploaded"))
        pool.execute { recognize(job, wav) }
        send(ex, 200, JSONObject())
    }

    private fun recognize(job: Job, wav: File) {
        if (failTranscriptions) {
            job.status = "failed"
            return
        }
        try {
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val lines = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) {
                job.status = "failed"
            } else {
                job.text = lines.joinToString(" ").trim()
                job.status = "success"
            }
        } catch (e: Exception) {
            job.status = "failed"
        }
    }

    private fun status(ex: HttpExchange) {
        val id = (ex.requestURI.rawQuery ?: "").split("&")
            .firstOrNull { it.startsWith("job_id=") }
            ?.let { URLDecoder.decode(it.removePrefix("job_id="), "UTF-8") }
        val job = id?.let { jobs[it] } ?: return send(ex, 404, error("unknown job"))
        val reply = JSONObject().put("status", job.status)
        if (job.status == "success") reply.put("transcriptText", job.text)
        send(ex, 200, reply)
    }

    /** Answers 503 while busySummaries lasts, else a rule-based summary of the prompt's transcript. */
    private fun summary(ex: HttpExchange) {
        val prompt = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).optString("prompt")
        synchronized(this) {
            if (busySummaries > 0) {
                busySummaries--
                return send(ex, 503, error("busy"))
            }
        }
        send(ex, 200, JSONObject().put("text", summarize(prompt.substringAfterLast("Transcript:\n"))))
    }

    /** Minutes are the first six sentences; action points are sentences with an action word. */
    private fun summarize(transcript: String): String {
        val sentences = transcript.trim().split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        val minutes = sentences.take(6).joinToString(" ")
        val actions = sentences.filter { actionWord.containsMatchIn(it) }
            .joinToString("") { "\n- " + it.trimEnd('.', '!', '?') }
        return "SUMMARY:\n$minutes\n\nACTION POINTS:$actions"
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
