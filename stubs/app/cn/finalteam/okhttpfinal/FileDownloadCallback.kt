// Stand-in for okhttp-final's FileDownloadCallback: download events, each a no-op until overridden.
package cn.finalteam.okhttpfinal

open class FileDownloadCallback {
    open fun onStart() {}
    open fun onProgress(progress: Int, networkSpeed: Long) {}
    open fun onDone() {}
    open fun onFailure() {}
}
