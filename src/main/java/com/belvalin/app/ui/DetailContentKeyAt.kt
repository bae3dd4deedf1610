/*
 * Adapts a per-item key function into an index-based one over a fixed list.
 */
package com.belvalin.app.ui

internal class DetailContentKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
