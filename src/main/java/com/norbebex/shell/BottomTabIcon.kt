/*
 * Names three bottom tab icons: Conversations, Projects and Me.
 */
package com.norbebex.shell

enum class BottomTabIcon { Conversations, Projects, Me }
