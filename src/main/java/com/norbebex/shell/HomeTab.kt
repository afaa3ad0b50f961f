/*
 * Lists the three home tabs: Conversations, Projects and Me.
 */
package com.norbebex.shell

enum class HomeTab { Conversations, Projects, Me }
