/*
 * Maps a list index to the content type of the item at that index.
 */
package com.belvalin.app.ui

internal class DetailContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items makes the lookup throw.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
