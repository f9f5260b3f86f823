/*
 * Keeps the app's small state in one private preferences file. It holds the login (flag, PIN and
 * expiry date), the chosen API URL and its index, the file-list version and its JSON, and servers
 * under caller keys. Objects are stored as Gson JSON and parsed back on read. Every write uses
 * apply, so it is seen at once in memory and reaches disk later. Absent entries read as null,
 * false or 0.
 */
package com.app.ukelutil

import android.content.Context
import android.content.SharedPreferences
import com.app.ukelwebservice.response.OVPNFilesResponse
import com.app.ukl.BuildConfig
import com.app.ukl.model.Server
import com.google.gson.Gson

object SharedPrefUtil {

    private const val PREFS_NAME = "ukl"
    private const val LOGGED_IN = "logged_in"
    private const val PIN = "pin"
    private const val EXPIRY_DATE = "expiry_date"
    private const val SELECTED_URL = "selected_url"
    private const val SELECTED_URL_INDEX = "selected_url_index"
    private const val VERSION = "version"
    private const val FILES_RESPONSE = "files_response"
    private val gson = Gson()

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * False until putLogin, and false again after clearLogin.
     */
    fun getLoggedInStatus(context: Context) = prefs(context).getBoolean(LOGGED_IN, false)

    /**
     * Stores what a passing PIN check leaves: the PIN, its expiry date and the logged-in flag.
     */
    fun putLogin(context: Context, pin: String?, expiryDate: String?) {
        prefs(context).edit().putBoolean(LOGGED_IN, true).putString(PIN, pin)
            .putString(EXPIRY_DATE, expiryDate).apply()
    }

    /**
     * Leaves the URL, version, file list and servers in place, so a new login reuses what was
     * downloaded.
     */
    fun clearLogin(context: Context) {
        prefs(context).edit().remove(LOGGED_IN).remove(PIN).remove(EXPIRY_DATE).apply()
    }

    fun getPin(context: Context): String? = prefs(context).getString(PIN, null)

    fun getExpiryDate(context: Context): String? = prefs(context).getString(EXPIRY_DATE, null)

    /**
     * The picked API URL, else the first of BuildConfig.API_URLS.
     */
    fun getSelectedUrl(context: Context): String =
        prefs(context).getString(SELECTED_URL, null) ?: BuildConfig.API_URLS.values.first()

    fun putSelectedUrl(context: Context, url: String) = putString(context, SELECTED_URL, url)

    /**
     * Reads 0 when no index was saved. The index is stored apart from the URL itself.
     */
    fun getSelectedUrlIndex(context: Context) = prefs(context).getInt(SELECTED_URL_INDEX, 0)

    fun putSelectedUrlIndex(context: Context, index: Int) =
        prefs(context).edit().putInt(SELECTED_URL_INDEX, index).apply()

    fun getVersion(context: Context): String? = prefs(context).getString(VERSION, null)

    /**
     * A null version removes the entry, as with any null passed to putString.
     */
    fun putVersion(context: Context, version: String?) = putString(context, VERSION, version)

    fun putFilesResponse(context: Context, response: OVPNFilesResponse) =
        putString(context, FILES_RESPONSE, gson.toJson(response))

    /**
     * Null when no list was saved; otherwise the JSON written by putFilesResponse, parsed again.
     */
    fun getFilesResponse(context: Context): OVPNFilesResponse? =
        prefs(context).getString(FILES_RESPONSE, null)
            ?.let { gson.fromJson(it, OVPNFilesResponse::class.java) }

    /**
     * Stores server under key; null removes it.
     */
    fun putServer(context: Context, key: String, server: Server?) =
        putString(context, key, server?.let { gson.toJson(it) })

    /**
     * Null when nothing is stored under the key.
     */
    fun getServer(context: Context, key: String): Server? =
        prefs(context).getString(key, null)?.let { gson.fromJson(it, Server::class.java) }

    private fun putString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()
}
