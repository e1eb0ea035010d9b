// Stand-in for okhttp-final's HttpRequest.download: fetches a URL into a file with OkHttp on the calling thread.
package cn.finalteam.okhttpfinal

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Always calls onStart, then onProgress after each chunk it writes, then exactly one of onDone or
 * onFailure; a non-success reply, an empty body or any exception ends in onFailure.
 */
object HttpRequest {
    fun download(url: String, file: File, callback: FileDownloadCallback) {
        callback.onStart()
        val done = try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { r ->
                val body = r.body()
                if (r.isSuccessful && body != null) {
                    file.parentFile?.mkdirs()
                    val total = body.contentLength()
                    val t0 = System.currentTimeMillis()
                    var got = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                got += n
                                val ms = System.currentTimeMillis() - t0
                                callback.onProgress(if (total > 0) (got * 100 / total).toInt() else -1, got * 1000 / (ms + 1))
                            }
                        }
                    }
                    true
                } else false
            }
        } catch (e: Exception) {
            false
        }
        if (done) callback.onDone() else callback.onFailure()
    }
}
