/*
 * Tags who sent a message; buildMessageListItems folds only non-User messages into assistant runs.
 */
package com.norbebex.shell

enum class MessageRole { User, Assistant }
