package com.belvalin.app.ui

/**
 * A function that ignores its item and always returns null.
 */
internal object DetailContentNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
