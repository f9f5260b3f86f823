package com.app.ukelutil

import android.content.Context
import com.app.ukelwebservice.response.OVPNFileResponse
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

/**
 * The downloaded .ovpn files live in cacheDir/resources.
 */
object FileUtil {

    /**
     * Under cacheDir, where the system may delete files when storage runs low; getServerList()
     * drops entries whose file is gone.
     */
    fun resourcesDir(context: Context) = File(context.cacheDir, "resources")

    /**
     * Writes body to the file named by fileResponse; false when the write fails.
     */
    fun writeResponseBodyToDisk(
        body: ResponseBody,
        fileResponse: OVPNFileResponse,
        context: Context
    ): Boolean {
        val directory = resourcesDir(context)
        // Needed before the first write; if it fails, the write below fails with an IOException.
        directory.mkdirs()
        return try {
            body.byteStream().use { input ->
                File(directory, fileResponse.name).outputStream().use { input.copyTo(it) }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun deleteFiles(context: Context) {
        // Removes the directory's entries but not the directory; listFiles() returns null when the
        // directory is absent, and then nothing happens.
        resourcesDir(context).listFiles()?.forEach { it.delete() }
    }
}
