/*
 * The backend's file list and version, stored as JSON by SharedPrefUtil.
 */
package com.app.ukelwebservice.response

class OVPNFilesResponse(
    val version: String? = null,
    val files: List<OVPNFileResponse>? = null
)
