package com.norbebex.shell

/**
 * Top-level tabs in their display order.
 */
private enum class HomeTab { Conversations, Projects, Me }
