/*
 * Carries a picked API base URL from the picker as an event.
 */
package com.app.ukelevents

class UrlSelectedEvent(val url: String)
