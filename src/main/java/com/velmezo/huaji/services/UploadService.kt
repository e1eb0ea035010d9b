/*
 * Started service that sends one recording per start request to the upload endpoint as a multipart
 * form. upload() packs the file path into the intent; onStartCommand builds the request on a new
 * thread, runs it synchronously, logs the outcome and then stops itself for that start id.
 */
package com.velmezo.huaji.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.utils.Logger
import com.velmezo.huaji.utils.SaveUtil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

/** Uploads a finished recording to the backend, where it joins the drafts (type 3). */
class UploadService : Service() {
    companion object {
        fun upload(context: Context, file: File) {
            context.startService(Intent(context, UploadService::class.java).putExtra("path", file.path))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val file = File(intent?.getStringExtra("path").orEmpty())
        // Network calls cannot run on the main thread, where onStartCommand is called.
        Thread {
            try {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("token", SaveUtil.token)
                    .addFormDataPart("type", "3")
                    .addFormDataPart("title", file.name)
                    .addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("video/mp4"), file))
                    .build()
                val request = Request.Builder().url(ApiConfig.requestUpload).post(body).build()
                OkHttpClient().newCall(request).execute().use {
                    Logger.d("UploadService", "upload ${file.name}: ${it.code()} ${it.body()?.string()}")
                }
            } catch (e: Exception) {
                Logger.e("UploadService", "upload ${file.name} failed: $e")
            }
            // Stops the service only when no later start request has arrived since this one.
            stopSelf(startId)
        }.start()
        // If the process is killed, the service is not restarted and the upload is not retried.
        return START_NOT_STICKY
    }
}
