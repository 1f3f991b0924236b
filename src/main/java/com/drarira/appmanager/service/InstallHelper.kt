/*
 * Streams an authenticated HTTP download into the app cache and reports the outcome as a value
 * rather than by throwing. downloadApk runs on the IO dispatcher and sends the token as a Bearer
 * header through one shared OkHttp client. It copies the body in chunks of up to 64 KiB while
 * reporting progress, and returns Success with the file or Error with a message.
 */
package com.drarira.appmanager.service

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an APK into cacheDir/apk, the folder that the FileProvider shares (res/xml/file_paths.xml).
 */
object InstallHelper {

    sealed class DownloadResult {
        data class Success(val file: File) : DownloadResult()
        data class Error(val message: String) : DownloadResult()
    }

    private val client = OkHttpClient()

    /**
     * onProgress gets the bytes written so far and the total, null when the server sends no length.
     */
    suspend fun downloadApk(
        context: Context,
        url: String,
        fileName: String,
        token: String,
        onProgress: (Long, Long?) -> Unit
    ): DownloadResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx answer returns before any file is created; a 404, for example,
                    // gives a message ending in HTTP 404.
                    return@withContext DownloadResult.Error("S\u0165ahovanie zlyhalo: HTTP ${response.code}")
                }
                val body = response.body!!
                // contentLength is -1 when the size is unknown, and that becomes null for
                // onProgress.
                val total = body.contentLength().takeIf { it >= 0 }
                // mkdirs creates the apk folder on first use; a file of the same name is
                // overwritten.
                val file = File(File(context.cacheDir, "apk").apply { mkdirs() }, fileName)
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var bytes = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            bytes += read
                            // Called on the IO thread after every chunk: with total 150000 and
                            // full reads, it reports 65536, 131072 and finally 150000.
                            onProgress(bytes, total)
                        }
                    }
                }
                DownloadResult.Success(file)
            }
        } catch (e: Exception) {
            DownloadResult.Error("S\u0165ahovanie zlyhalo: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
