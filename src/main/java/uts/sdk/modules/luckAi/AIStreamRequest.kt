/*
 * Runs one streaming HTTP GET at a time on a background thread and passes the raw response text,
 * unparsed, to callbacks on the Android main thread. requestStream wraps the lambdas in a
 * StreamCallback, builds a RequestContext and makes it the single currentRequest, cancelling any
 * earlier one. The worker thread reads the body in pieces and posts each one through postChunk. It
 * ends with one postTerminal call for completion or error. Every posted callback first checks
 * isActive, so a request that was replaced or cancelled stops delivering, even if its messages
 * were already queued.
 */
package uts.sdk.modules.luckAi

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.console
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * AI流式请求模块 - Android端
 * 使用HttpURLConnection实现SSE流式请求，不做任何数据解析
 */
object AIStreamRequest {
    
    /**
     * 流式数据回调接口
     */
    interface StreamCallback {
        fun onChunk(chunk: String)
        /**
         * requestStream only ever passes an empty string here, so the full text must be built from
         * the onChunk pieces.
         */
        fun onComplete(finalData: String)
        fun onError(error: String)
    }

    /**
     * Holds the state of one request so another thread can mark it cancelled, disconnect its
     * connection or interrupt its thread.
     */
    private class RequestContext(
        val callback: StreamCallback
    ) {
        @Volatile var cancelled: Boolean = false
        @Volatile var connection: HttpURLConnection? = null
        @Volatile var thread: Thread? = null
    }

    /**
     * Every callback runs on the main looper, never on the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val requestLock = Object()

    /**
     * At most one request is current; starting another or calling cancelStream replaces or clears
     * it.
     */
    @Volatile
    private var currentRequest: RequestContext? = null

    private fun isActive(request: RequestContext): Boolean {
        // The identity check makes a superseded request inactive even before its cancelled flag is
        // read.
        return currentRequest === request && !request.cancelled
    }

    private fun postChunk(request: RequestContext, chunk: String) {
        mainHandler.post {
            // The check is repeated at delivery time because cancellation can happen after the
            // post was queued.
            if (isActive(request)) {
                request.callback.onChunk(chunk)
            }
        }
    }

    private fun postTerminal(request: RequestContext, action: (StreamCallback) -> Unit) {
        mainHandler.post {
            if (!isActive(request)) {
                return@post
            }

            // currentRequest is cleared after the terminal callback, and only if it is still this
            // request, so a new request started inside onComplete or onError stays current.
            try {
                action(request.callback)
            } finally {
                synchronized(requestLock) {
                    if (currentRequest === request) {
                        currentRequest = null
                    }
                }
            }
        }
    }
    
    /**
     * 发起流式GET请求
     * @param url 请求URL
     * @param header 请求头
     * @param onChunk 收到数据块回调
     * @param onComplete 请求完成回调
     * @param onError 错误回调
     * @return 是否成功启动请求
     */
    fun requestStream(
        url: String,
        header: HashMap<String, Any>? = null,
        onChunk: (String) -> Unit,
        onComplete: (String) -> Unit,
        onError: (String) -> Unit
    ): Boolean {
        // 转换Lambda为StreamCallback接口
        val callback = object : StreamCallback {
            override fun onChunk(chunk: String) {
                onChunk(chunk)
            }
            override fun onComplete(finalData: String) {
                onComplete(finalData)
            }
            override fun onError(error: String) {
                onError(error)
            }
        }

        val request = RequestContext(callback)
        console.log("[AI-Android] 流式请求URL: ${url}")
        
        val thread = Thread {
            var connection: HttpURLConnection? = null
            var reader: InputStreamReader? = null
            
            try {
                // Checks are made before and after opening the connection, so a request cancelled
                // early never sends.
                if (!isActive(request)) {
                    return@Thread
                }

                connection = URL(url).openConnection() as HttpURLConnection
                request.connection = connection

                if (!isActive(request)) {
                    return@Thread
                }

                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 120000
                
                // 设置请求头
                if (header != null && header.isNotEmpty()) {
                    for ((key, value) in header) {
                        connection.setRequestProperty(key, value.toString())
                    }
                }
                
                // 设置SSE相关请求头
                connection.setRequestProperty("Accept", "text/event-stream, text/plain, application/json, */*")
                connection.setRequestProperty("Cache-Control", "no-cache")
                connection.setRequestProperty("Connection", "keep-alive")
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                
                // Reading responseCode performs the blocking connect and send.
                val responseCode = connection.responseCode
                console.log("[AI-Android] 响应码: ${responseCode}")
                
                // Only 200 counts as success; other 2xx codes are reported as errors.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    postTerminal(request) { it.onError("HTTP错误: $responseCode") }
                    return@Thread
                }
                
                reader = InputStreamReader(connection.inputStream, Charsets.UTF_8)
                val buffer = CharArray(1024)
                var charsRead = 0
                
                // Each read gives at most 1024 chars, so one SSE event can be split across several
                // chunks. A disconnect from another thread makes read throw, which ends the loop
                // through the catch block.
                while (isActive(request) && reader.read(buffer).also { charsRead = it } != -1) {
                    if (charsRead > 0) {
                        postChunk(request, String(buffer, 0, charsRead))
                    }
                }

                if (isActive(request)) {
                    console.log("[AI-Android] 流式读取完成")
                    postTerminal(request) { it.onComplete("") }
                }

            } catch (e: Exception) {
                console.log("[AI-Android] 请求异常: ${e.message}")
                // Exceptions caused by cancellation are not reported, because the request is no
                // longer active.
                if (isActive(request)) {
                    postTerminal(request) { it.onError("请求失败: ${e.message}") }
                }
            } finally {
                try {
                    reader?.close()
                } catch (e: Exception) {
                    // ignore
                }
                connection?.disconnect()
                // These references are cleared so a later cancel does not disconnect or interrupt
                // a finished request.
                request.connection = null
                request.thread = null
            }
        }

        // The thread is stored before the request becomes current, so a cancel that happens at
        // once can still interrupt it.
        request.thread = thread
        // The swap happens under the lock, and the slower disconnect and interrupt calls happen
        // outside it.
        val previous = synchronized(requestLock) {
            val existing = currentRequest
            if (existing != null) {
                existing.cancelled = true
            }
            currentRequest = request
            existing
        }

        if (previous != null) {
            previous.connection?.disconnect()
        }
        if (previous != null) {
            previous.thread?.interrupt()
        }

        thread.start()
        // The return value is always true, even when the URL is invalid; such failures arrive
        // later through onError.
        return true
    }
    
    /**
     * 取消当前流式请求
     */
    fun cancelStream() {
        // Clearing currentRequest makes any chunks still queued for the cancelled request be
        // dropped, and it never receives onComplete or onError.
        val previous = synchronized(requestLock) {
            val existing = currentRequest
            if (existing != null) {
                existing.cancelled = true
                currentRequest = null
            }
            existing
        }

        if (previous != null) {
            previous.connection?.disconnect()
        }
        if (previous != null) {
            previous.thread?.interrupt()
        }

        console.log("[AI-Android] 已取消流式请求")
    }
}
