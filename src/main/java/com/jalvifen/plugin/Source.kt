/*
 * Optional framework, version, file and section fields, any of which may be null.
 */
package com.jalvifen.plugin

data class Source(
    val framework: String?,
    val version: String?,
    val file: String?,
    val section: String?
)
