/*
 * Pairs a message text with a flag marking it as an error.
 */
package com.jalvifen.plugin

data class AuthResult(
    val text: String,
    val isError: Boolean
)
