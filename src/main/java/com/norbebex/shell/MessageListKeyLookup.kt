/*
 * Maps a lazy-list index to the key of the item there.
 */
package com.norbebex.shell

class MessageListKeyLookup(
    private val key: (MessageListItem) -> Any,
    private val items: List<MessageListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
