@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER") // TestDispatcher's constructor is internal

package com.belvalin.app

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher

/**
 * The dispatcher of the app's composable coroutines in the tests and the start: as on a device, each
 * coroutine resumes on the main looper (after a network call too); delays and frames keep to the test clock.
 */
class MainLooperDispatcher : TestDispatcher() {
    private val queue = StandardTestDispatcher()
    override val scheduler get() = queue.scheduler

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        Handler(Looper.getMainLooper()).post { scheduler.runCurrent() }
    }
}
