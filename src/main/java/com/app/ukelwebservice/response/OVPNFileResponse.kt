/*
 * One file-list entry. name is the file's name under cacheDir/resources.
 */
package com.app.ukelwebservice.response

class OVPNFileResponse(
    val name: String = "",
    val country: String? = null,
    val flagUrl: String? = null,
    val downloadUrl: String = "",
    val ovpnUserName: String? = null,
    val ovpnUserPassword: String? = null
)
