/*
 * Empty ConnectivityManager network callback subclass that overrides no callbacks.
 */
package com.alvivio.bajiapp

import android.net.ConnectivityManager

class CloudNetworkCallback : ConnectivityManager.NetworkCallback()
