package com.norbebex.shell

/**
 * One entry per bottom tab, in display order.
 */
private enum class BottomTabIcon { Conversations, Projects, Me }
