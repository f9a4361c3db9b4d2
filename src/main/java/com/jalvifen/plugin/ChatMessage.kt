/*
 * Defines the four kinds of chat entries; only an answer carries sources, which may be null.
 */
package com.jalvifen.plugin

sealed class ChatMessage {
    data class UserQuery(val text: String) : ChatMessage()
    data class Answer(val text: String, val sources: List<Source>?) : ChatMessage()
    data class Tip(val text: String) : ChatMessage()
    data class Status(val text: String) : ChatMessage()
}
