/*
 * Shows a full-screen image with pinch zoom and pan, and a PDF that is downloaded to the cache,
 * opened off the main thread and listed page by page. In the PDF screen, one effect downloads and
 * opens the document and another closes it when it is replaced or leaves composition. The loading
 * error, the loaded document and the download progress decide which of the three views is drawn.
 * Pages are rendered only as the lazy list composes them.
 */
package com.belvalin.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belvalin.app.data.Downloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ImageScreen(vm: AppViewModel, screen: Screen.Image) {
  // Zoom and pan live in composition state so the gesture handler can write them and the graphics
  // layer can read them.
  var scale by remember { mutableFloatStateOf(1f) }
  var offsetX by remember { mutableFloatStateOf(0f) }
  var offsetY by remember { mutableFloatStateOf(0f) }
  Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
    AsyncImage(
      model = screen.url,
      contentDescription = screen.title,
      contentScale = ContentScale.Fit,
      modifier =
        Modifier.fillMaxSize()
          .pointerInput(Unit) {
            // Scale is clamped to 1..5, so at 4 a zoom of 1.5 gives 5, not 6. Pinching out from
            // 1.2 with zoom 0.5 gives 1, which also snaps both offsets back to 0.
            detectTransformGestures { _, pan, zoom, _ ->
              scale = (scale * zoom).coerceIn(1f, 5f)
              // Only pan once zoomed in; at scale 1 the offsets are reset to centre.
              offsetX = if (scale != 1f) offsetX + pan.x else 0f
              offsetY = if (scale != 1f) offsetY + pan.y else 0f
            }
          }
          .graphicsLayer {
            scaleX = scale
            scaleY = scale
            translationX = offsetX
            translationY = offsetY
          },
    )
    // Laid over the image and padded clear of the system bars so the back action stays reachable
    // whatever the zoom.
    Box(Modifier.safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
      BackBar(screen.title) { vm.back() }
    }
  }
}

@Composable
fun PdfScreen(vm: AppViewModel, screen: Screen.Pdf) {
  val context = LocalContext.current
  var doc by remember { mutableStateOf<PdfDocument?>(null) }
  // Null means no download is running; the progress bar then shows 0.
  var progress by remember { mutableStateOf<Float?>(0f) }
  // Why the pdf didn't open; shown with a retry button.
  var loadError by remember { mutableStateOf<String?>(null) }
  var retryCount by remember { mutableIntStateOf(0) }
  // Downloads the pdf to the cache and opens it; re-runs when the retry counter changes.
  LaunchedEffect(screen.url, retryCount) {
    // Cleared first so a retry falls back to the downloading view instead of keeping the old
    // error.
    loadError = null
    progress = 0f
    try {
      // The callback writes each progress update straight into state, which redraws the bar.
      val file = Downloads.toCache(context, vm.api.http, screen.url, "book.pdf") { progress = it }
      // Opening the file is moved to the IO dispatcher; `doc` is only set once that succeeds.
      doc = withContext(Dispatchers.IO) { PdfDocument(file) }
    } catch (e: Exception) {
      // A fallback text covers exceptions that carry no message, so the error view always has
      // something to show.
      loadError = e.message ?: "Could not open this book."
    } finally {
      // Runs after both success and failure, ending the download's progress state.
      progress = null
    }
  }
  // Keyed on `doc`, so when a new document is set or the screen leaves, the one captured here is
  // closed rather than whatever `doc` holds by then.
  DisposableEffect(doc) {
    val current = doc
    onDispose { current?.close() }
  }

  Column(Modifier.fillMaxSize()) {
    BackBar(screen.title) { vm.back() }
    val err = loadError
    val d = doc
    // The error check comes first, so a failed retry shows the error even if an earlier document
    // is still held.
    when {
      err != null ->
        MessageWithRetry(err) { retryCount++ }
      d == null -> {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
          Text("Downloading…")
          LinearProgressIndicator({ progress ?: 0f }, Modifier.fillMaxWidth().padding(top = 8.dp))
        }
      }
      else -> {
        val density = LocalDensity.current
        // The screen width in dp is converted to pixels. For example, 411 dp at density 4 gives
        // 1644 px, which the cap below turns into 1600.
        val screenPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }.toInt()
        // Capped to limit the size of each page bitmap.
        val widthPx = screenPx.coerceAtMost(1600)
        LazyColumn(
          contentPadding = PaddingValues(12.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // Each page gets its own composable, so rendering happens only for pages the list
          // composes.
          items(d.pageCount) { i -> PdfPage(d, i, widthPx) }
        }
      }
    }
  }
}

@Composable
private fun PdfPage(doc: PdfDocument, index: Int, widthPx: Int) {
  // Starts as null, which shows the placeholder. Rendering restarts if the document or page index
  // changes.
  val bitmap by
    produceState<Bitmap?>(null, doc, index) { value = doc.render(index, widthPx) }
  // Each page can take focus, so keyboard or D-pad users can move through the pages.
  val mod = Modifier.fillMaxWidth().focusHighlight().focusable()
  if (bitmap != null) {
    Image(
      bitmap!!.asImageBitmap(),
      "Page ${index + 1}",
      modifier = mod,
      contentScale = ContentScale.FillWidth,
    )
  } else {
    // Placeholder at A4 portrait aspect until the page is rendered.
    Box(mod.aspectRatio(0.707f).background(Color(0xFF2A3348)))
  }
}
