/*
 * The four states a connection to the docs service can be in.
 */
package com.jalvifen.plugin

enum class ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, ERROR
}
