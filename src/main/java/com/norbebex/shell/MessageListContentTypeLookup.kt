/*
 * Maps a lazy-list index to the content type of the item there.
 */
package com.norbebex.shell

class MessageListContentTypeLookup(
    private val contentType: (MessageListItem) -> Any?,
    private val items: List<MessageListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
