package com.norbebex.shell

// Default content type for lazy items: every item maps to null.
object MessageListDefaultContentType : (Any?) -> Any? {
    /**
     * Nothing is inspected, so every item shares a single content type.
     */
    override fun invoke(item: Any?) = null
}
