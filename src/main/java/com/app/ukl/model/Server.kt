package com.app.ukl.model

/**
 * One VPN server row; ovpn is the path of its downloaded .ovpn file.
 */
class Server(
    var country: String? = null,
    var flagUrl: String? = null,
    var ovpn: String? = null,
    var ovpnUserName: String? = null,
    var ovpnUserPassword: String? = null,
    var isConnected: Boolean = false
)
