/*
 * The PIN check answer: expired, or else the expiry date to store.
 */
package com.app.ukelwebservice.response

class PinExpiryResponse(
    val expired: Boolean = false,
    val expiryDate: String? = null
)
