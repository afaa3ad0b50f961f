/*
 * Holds the latest question and answer texts, which default to null, and an updatedAt that
 * defaults to 0.
 */
package com.norbebex.shell

data class SessionMessagePreview(
    val latestQuestion: String? = null,
    val latestAnswer: String? = null,
    val updatedAt: Long = 0L,
)
