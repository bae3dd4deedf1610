/*
 * Shows one media item: DetailScreen fetches its detail through model.api.call, keyed on the media
 * id and a retry counter, and shows an error message, a loading box or the content. DetailContent
 * lays out a header, an optional ad item, and, for m3u items, a channel count, a filter field when
 * there are more than 10 channels, and the channel rows. Header picks the primary action and
 * button label from the item's type, and places thumbnail and info side by side or stacked
 * depending on the available width. For non-PDF books the action runs openBook in the header's
 * coroutine scope. openBook shares a progress state with HeaderInfo, so a bar appears during the
 * download and disappears when it ends.
 */
package com.belvalin.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.belvalin.app.data.ApiResult
import com.belvalin.app.data.Downloads
import com.belvalin.app.data.MediaDetail
import com.belvalin.app.data.MediaDto
import com.belvalin.app.data.PlaylistEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun DetailScreen(model: AppViewModel, screen: Screen.Detail) {
    // These remembered values are not keyed on screen.mediaId, so if a new mediaId arrives at the
    // same place, the previous detail stays visible until the new fetch finishes.
    var detail by remember { mutableStateOf<MediaDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing retry is the only way to rerun the fetch for the same media id; the
    // MessageWithRetry callback does this.
    var retry by remember { mutableIntStateOf(0) }

    // When mediaId or retry changes, the running effect is cancelled and a new one starts.
    LaunchedEffect(screen.mediaId, retry) {
        error = null
        // If handleError returns true, error stays null, so with no detail loaded the loading box
        // stays on screen.
        when (val res = model.api.call { it.fetchMediaDetail(screen) }) {
            is ApiResult.Ok -> detail = res.value
            is ApiResult.Err -> if (!model.handleError(res)) error = res.message
        }
    }

    Column(Modifier.fillMaxSize()) {
        BackBar(screen.title) { model.back() }
        when {
            // Error is checked before detail, so a failed load shows the message even if detail is
            // already set.
            error != null -> MessageWithRetry(error!!) { retry++ }
            detail == null -> LoadingBox()
            else -> DetailContent(model, detail!!)
        }
    }
}

@Composable
private fun DetailContent(model: AppViewModel, detail: MediaDetail) {
    val data = detail.data
    var filter by remember { mutableStateOf("") }
    // Recomputed only when detail or filter changes. Matching ignores case on title or group, so
    // filter "news" keeps an entry titled "World NEWS" or one grouped "News". A blank filter, even
    // all spaces, keeps every entry.
    val entries = remember(detail, filter) {
        if (filter.isBlank()) detail.entries
        else detail.entries.filter {
            it.title.contains(filter, true) || it.group?.contains(filter, true) == true
        }
    }
    val ad = rememberAd(model, "detail")

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Header: detay + (PDF/IPTV/kitapta) ne yapacağı net bir birincil eylem.
        item { Header(model, data) }

        // The ad item is added only when rememberAd returns a non-null value.
        if (ad != null) {
            item(content = DetailContentAdItem(model, ad))
        }

        // Only m3u items get the channel list; every other type shows just the header and the
        // optional ad.
        if (data.type == "m3u") {
            item {
                Text(
                    "Channels (${detail.entries.size})",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The filter field appears for 11 or more channels but not for 10. The heading count
            // always uses the unfiltered size.
            if (detail.entries.size > 10) {
                item {
                    OutlinedTextField(
                        value = filter,
                        onValueChange = { filter = it },
                        placeholder = { Text("Filter channels") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The filtered list, not detail.entries, is the play queue, so playback works on the
            // channels currently shown.
            items(entries.size, key = { entries[it].url + entries[it].title }, itemContent = DetailContentEntryItem(entries, model, entries))
        }
    }
}

@Composable
internal fun Header(model: AppViewModel, m: MediaDto) {
    val url = m.playbackUrl
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ties the primary button to the focus request made in the LaunchedEffect at the end of this
    // function.
    val cta = remember { FocusRequester() }
    // A null value means no download is running. openBook writes fractions from the download
    // callback and resets the value to null in its finally block.
    val savingProgress = remember { mutableStateOf<Float?>(null) }
    // 재생 주소가 없거나 m3u 목록이면 주요 동작이 없다.
    val action: (() -> Unit)? = if (url == null) null else when (m.type) {
        "image" -> ({ model.navigate(Screen.Image(m.title, url)) })
        "book" -> if (isPdf(m, url)) ({ model.navigate(Screen.Pdf(m.title, url)) })
        else ({ scope.launch { openBook(context, model, url, savingProgress) } })
        "m3u" -> null
        else -> ({ m.toPlayItem()?.let { model.navigate(Screen.Player(listOf(it))) } })
    }
    // The label does not depend on action, so an m3u item, or one without a playbackUrl, still
    // shows "Play" on a disabled button.
    val label = when (m.type) {
        "live" -> "Watch live"
        "book" -> "Read"
        "audio" -> "Listen"
        "image" -> "View"
        else -> "Play"
    }
    // 640dp보다 넓으면 썸네일과 정보를 2열로, 좁으면 세로로 쌓는다.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At 800dp wide the thumbnail and info get two equal-weight columns. At exactly 640dp they
        // stack, because the test is strictly greater than.
        val twoColumn = maxWidth > 640.dp
        if (twoColumn) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HeaderThumb(m, Modifier.weight(1f))
                HeaderInfo(m, action, label, cta, savingProgress, Modifier.weight(1f))
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                HeaderThumb(m, Modifier.fillMaxWidth())
                HeaderInfo(m, action, label, cta, savingProgress, Modifier.fillMaxWidth())
            }
        }
    }
    // 상세 화면 최초 진입 시 기본 포커스를 재생/읽기 버튼에 둔다.
    val hasAction = action != null
    // Keyed on hasAction, so focus is requested when an action exists, and again if one appears
    // later. runCatching keeps a failed focus request from crashing the screen.
    LaunchedEffect(hasAction) {
        if (hasAction) runCatching { cta.requestFocus() }
    }
}

@Composable
private fun HeaderThumb(m: MediaDto, modifier: Modifier) {
    // Without a thumbnail the box uses the surface color and stays an empty 16:9 placeholder.
    val color = MaterialTheme.colorScheme.run { if (m.thumbnailUrl == null) surface else surfaceVariant }
    Box(modifier.aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(color)) {
        // A thumbnailFit of "contain" shows the whole image; any other value crops it to fill the
        // box.
        if (m.thumbnailUrl != null) AsyncImage(
            m.thumbnailUrl, m.title, Modifier.fillMaxSize(),
            contentScale = if (m.thumbnailFit == "contain") ContentScale.Fit else ContentScale.Crop,
        )
    }
}

@Composable
private fun HeaderInfo(
    m: MediaDto,
    action: (() -> Unit)?,
    label: String,
    cta: FocusRequester,
    savingProgress: MutableState<Float?>,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(m.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Blank parts are dropped before joining, so "Movie" and "Drama" give "Movie · Drama". If
        // both are missing the result is empty and no Text is shown.
        val meta = listOfNotNull(m.typeLabel, m.category?.name).filter { it.isNotBlank() }.joinToString(" · ")
        if (meta.isNotEmpty()) Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (m.isLive) Text(
            "LIVE",
            color = MaterialTheme.colorScheme.onError,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.background(MaterialTheme.colorScheme.error, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
        m.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // The click runs action only when it is set. A null action also disables the button, which
        // covers m3u and url-less items.
        PrimaryButton(label, { action?.invoke() }, Modifier.focusRequester(cta), enabled = action != null)
        // Shown only while openBook is downloading.
        savingProgress.value?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth()) }
    }
}

/** Downloads a non-PDF book into the cache and hands it to another app through the FileProvider. */
private suspend fun openBook(context: Context, model: AppViewModel, url: String, savingProgress: MutableState<Float?>) {
    // Takes the last path segment without the query, so ".../files/novel.epub?x=1" gives
    // "novel.epub". A URL ending in '/' yields an empty segment, which becomes "book".
    val name = url.substringBefore('?').substringAfterLast('/').ifEmpty { "book" }
    val file = try {
        Downloads.toCache(context, model.api.http, url, name) { savingProgress.value = it }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen stops the coroutine without showing
        // a failure toast.
        throw e
    } catch (e: Exception) {
        // Any other failure shows a toast and returns. The finally block still clears the progress
        // bar.
        toast(context, e.message ?: "Download failed.")
        return
    } finally {
        // Runs on success, failure and cancellation, so the progress bar never outlives the
        // download.
        savingProgress.value = null
    }
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    // getUriForFile throws if no FileProvider with the authority packageName + ".files" covers the
    // cache file. The read-permission flag lets the receiving app open the content URI.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.files", file), mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        // If no installed app handles the intent, the ActivityNotFoundException becomes a toast
        // instead of a crash.
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        toast(context, "No app on this device can open this book.")
    }
}

@Composable
internal fun EntryRow(entry: PlaylistEntry, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().focusHighlight(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Without a logo, a play glyph fills the 48dp box instead.
            if (entry.logo != null) {
                AsyncImage(entry.logo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else Text("▶", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Column(Modifier.weight(1f)) {
            // 제목이 길 수 있다 — 한 줄로 자르고 끝을 생략한다.
            Text(entry.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The group line is shown only when the entry has a group.
            entry.group?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// PDF 식별: MIME 타입 또는 쿼리를 뺀 URL의 확장자로 판단한다.
private fun isPdf(m: MediaDto, url: String): Boolean =
    m.mimeType == "application/pdf" || url.substringBefore('?').endsWith(".pdf", ignoreCase = true)

/**
 * openBook uses this for download errors and for a missing viewer app; the message stays up for
 * Toast.LENGTH_LONG.
 */
internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
