package com.belvalin.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalin.app.data.ApiClient
import com.belvalin.app.data.ApiResult
import com.belvalin.app.data.CategoryDto
import com.belvalin.app.data.MediaDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The browse screen's paging + filtering state.
 */
class CatalogState(
    private val api: ApiClient,
    private val scope: CoroutineScope,
    /**
     * Gets the first look at a catalog error. Returns true when the error was
     * consumed and should NOT be surfaced via [CatalogState.error]; false for any
     * other error, which falls through to [CatalogState.error].
     */
    private val onError: (ApiResult.Err) -> Boolean,
) {
    private var job: Job? = null
    /**
     * Count of pages already loaded; 0 means none, so the next request asks for page 1.
     */
    internal var page = 0
    private var lastPage = 1

    // The type tabs the visitor can pick from. `null` = All, and the current default.
    val types = listOf(
        null to "All", "video" to "Videos", "live" to "Live TV", "hls" to "Streams",
        "m3u" to "Playlists", "audio" to "Audio", "book" to "Books", "image" to "Images",
    )
    var type by mutableStateOf<String?>(null)
        private set
    var categoryId by mutableStateOf<Int?>(null)
        private set
    var search by mutableStateOf("")
    var categories by mutableStateOf<List<CategoryDto>>(emptyList())
        private set
    val items = mutableStateListOf<MediaDto>()
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun selectType(value: String?) { type = value; reload() }

    fun selectCategory(id: Int?) { categoryId = id; reload() }

    fun reload() {
        // Cancel any in-flight page load so its results are not appended to the list cleared
        // below.
        job?.cancel()
        items.clear()
        // Reset loading here because a cancelled job never reaches its own loading = false.
        // lastPage = 1 lets the first loadMore pass its guard (0 < 1).
        page = 0; lastPage = 1; loading = false; error = null
        loadCategories()
        loadMore()
    }

    fun loadMore() {
        // Allows only one request at a time, and stops once the last page is held, e.g. page 3
        // with lastPage 3.
        if (loading || page >= lastPage) return
        loading = true
        job = scope.launch {
            // A blank or whitespace-only search is sent as null, meaning no text filter.
            val q = search.trim().ifEmpty { null }
            when (val r = api.call { it.media(type = type, category = categoryId, search = q, page = page + 1) }) {
                // Skip items we already hold, in case a page boundary resends one.
                is ApiResult.Ok -> {
                    val known = items.map { it.id }.toHashSet()
                    items.addAll(r.value.data.filterNot { it.id in known })
                    // Paging follows the server's meta rather than a local increment.
                    page = r.value.meta.currentPage
                    lastPage = r.value.meta.lastPage
                }
                is ApiResult.Err -> {
                    // Stop paging on error until the next reload.
                    lastPage = page
                    // Let the caller handle the error first; only unhandled ones
                    // are shown as the error message.
                    if (!onError(r)) {
                        error = r.message
                    }
                }
            }
            loading = false
        }
    }

    private fun loadCategories() {
        scope.launch {
            when (val r = api.call { it.categories() }) {
                is ApiResult.Ok -> categories = r.value.data
                // A failed category load just leaves the chips empty — not fatal.
                is ApiResult.Err -> {}
            }
        }
    }
}
