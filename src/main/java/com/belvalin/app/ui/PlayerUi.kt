/*
 * Full-screen player for a queue of PlayItems. PlayerScreen creates a PlayerController for each
 * Screen.Player value, loads the queue and polls tick() every 500 ms. DisposableEffects tie
 * pausing on stop, picture-in-picture, hidden system bars and landscape orientation to the
 * screen's lifetime. Input arrives as taps that toggle the overlay, as keys passed to the listener
 * while the settings sheet is closed, and as focus moves across the overlay buttons and sheet
 * rows. The overlay hides itself 4 seconds after the last interaction, and the sheet lists options
 * for the current Menu, built here and drawn by PlayerMenuContent.
 */
package com.belvalin.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Rates for the Speed menu; the current one is marked by exact float equality with
 * controller.speed.
 */
private val SPEEDS =
  listOf("0.5x" to 0.5f, "0.75x" to 0.75f, "Normal" to 1f, "1.25x" to 1.25f, "1.5x" to 1.5f, "2x" to 2f)
/**
 * Resize modes of media3's AspectRatioFrameLayout: Fit letterboxes, Fill stretches and Zoom crops
 * to cover the view.
 */
private val ASPECTS =
  listOf(
    "Fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
    "Fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
    "Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
  )

@Composable
fun PlayerScreen(vm: AppViewModel, screen: Screen.Player) {
  val context = LocalContext.current
  val activity = context as? Activity
  val pip = LocalPipMode.current
  // Keyed on screen, so a new Player destination gets a fresh controller. Playback errors are
  // reported only for items with a mediaId, which playlist channels never have.
  val controller =
    remember(screen) { PlayerController(context) { item -> item.mediaId?.let(vm::reportPlaybackError) } }
  val overlayVisible = remember { mutableStateOf(true) }
  val menu = remember { mutableStateOf(Menu.Root) }
  // Time of the last touch or key; writing it restarts the auto-hide timer.
  val lastInteraction = remember { mutableLongStateOf(System.currentTimeMillis()) }
  var sheetOpen by remember { mutableStateOf(false) }
  var aspect by remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
  // 0 means no sleep timer.
  var sleepMinutes by remember { mutableIntStateOf(0) }
  val rootFocus = remember { FocusRequester() }
  val playFocus = remember { FocusRequester() }
  val sheetFocus = remember { FocusRequester() }
  // Shares the same state holders as the screen, so key handling can show or hide the overlay and
  // switch menus.
  val listener = remember(controller) { PlayerKeyListener(controller, overlayVisible, menu, lastInteraction) }
  val poke = { lastInteraction.longValue = System.currentTimeMillis() }

  // The queue is loaded when this controller is first composed; the returned disposer runs when
  // the controller is replaced or the screen leaves.
  DisposableEffect(controller) {
    controller.load(screen.queue, screen.index)
    ControllerDisposer(controller)
  }
  LaunchedEffect(controller) {
    // Runs until the effect is cancelled with its controller.
    while (true) {
      controller.tick()
      delay(500)
    }
  }
  // Keyed on both values, so each interaction cancels the pending delay and starts a new 4 s; a
  // key pressed at 3.9 s moves the hide to 7.9 s.
  LaunchedEffect(overlayVisible.value, lastInteraction.longValue) {
    if (overlayVisible.value) {
      delay(4_000)
      overlayVisible.value = false
    }
  }
  // The root takes the keys again once the overlay hides or the sheet closes.
  LaunchedEffect(overlayVisible.value, sheetOpen) { if (!sheetOpen) runCatching { rootFocus.requestFocus() } }
  // Picking another duration restarts the count from zero, and Off cancels it; 30 pauses after
  // 1,800,000 ms. It only pauses, so the queue is kept.
  LaunchedEffect(sleepMinutes) {
    if (sleepMinutes > 0) {
      delay(sleepMinutes * 60_000L)
      controller.player.pause()
    }
  }
  val owner = LocalLifecycleOwner.current
  // Pauses on stop unless the activity is in picture-in-picture, where video keeps playing. A
  // context that is not an Activity gives null, which is not true, so playback pauses.
  DisposableEffect(owner, controller) {
    val obs = LifecycleEventObserver { _, e ->
      if (e == Lifecycle.Event.ON_STOP && activity?.isInPictureInPictureMode != true) controller.player.pause()
    }
    owner.lifecycle.addObserver(obs)
    ObserverRemover(owner, obs)
  }
  val host = context as? PipHost
  // Marks picture-in-picture as allowed while this screen is shown; the disposer runs when the
  // host changes or the screen leaves.
  DisposableEffect(host) {
    host?.pipAllowed = true
    PipDisabler(host)
  }
  // The previous orientation is read before landscape is forced, so the restorer can put it back.
  // Hidden bars come back briefly when the user swipes.
  DisposableEffect(activity) {
    val insets = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
    val previous = activity?.requestedOrientation
    insets?.hide(WindowInsetsCompat.Type.systemBars())
    insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    SystemBarsRestorer(insets, activity, previous)
  }
  // Back in the sheet goes to Root, then closes it; otherwise AppRoot's BackHandler calls vm.back().
  val sheetBack = { if (menu.value == Menu.Root) sheetOpen = false else menu.value = Menu.Root }
  // Enabled only while the sheet is open, so otherwise Back reaches the app's own handler.
  BackHandler(enabled = sheetOpen, onBack = sheetBack)

  Box(
    Modifier.fillMaxSize()
      .background(Color.Black)
      .pointerInput(Unit) {
        // A tap closes an open sheet instead of toggling the overlay; either way it counts as an
        // interaction.
        detectTapGestures {
          if (sheetOpen) sheetOpen = false else overlayVisible.value = !overlayVisible.value
          poke()
        }
      }
      .onPreviewKeyEvent {
        // Preview events reach this box before its children, so every key, even one a button
        // consumes, resets the hide timer; false lets the key carry on.
        poke()
        false
      }
      // While the sheet is open its rows take the keys through the focus system, so handleKey
      // only sees keys with the sheet closed. A Back key that reaches here is the sheet's: left
      // unconsumed, Compose would take it as a focus exit before the activity's back dispatch.
      .onKeyEvent {
        if (sheetOpen && it.key == Key.Back) {
          // Both key-down and key-up are consumed, but only key-down acts, so one press steps back
          // only once.
          if (it.type == KeyEventType.KeyDown) sheetBack()
          true
        } else {
          !sheetOpen && listener(it)
        }
      }
      // Up/Down that handleKey leaves (overlay showing) move focus from here to Play/Pause; with the
      // sheet open, to its rows. Neither is named while it isn't composed.
      .focusProperties {
        if (overlayVisible.value) {
          up = playFocus
          down = playFocus
        } else if (sheetOpen) {
          up = sheetFocus
          down = sheetFocus
        }
      }
      .focusRequester(rootFocus)
      .focusable(),
  ) {
    // Built-in controls are off because the overlay replaces them. update reapplies the player and
    // resize mode on recomposition, so an Aspect choice shows at once.
    AndroidView(
      factory = { PlayerView(it).apply { useController = false } },
      update = {
        it.player = controller.player
        it.resizeMode = aspect
      },
      modifier = Modifier.fillMaxSize(),
    )
    // In picture-in-picture only the video is drawn.
    if (!pip) {
      // The spinner shows only while buffering with no error; an error replaces it with a message
      // whose retry calls controller.retry().
      if (controller.buffering && controller.error == null) {
        CircularProgressIndicator(Modifier.align(Alignment.Center))
      }
      controller.error?.let { Box(Modifier.align(Alignment.Center)) { MessageWithRetry(it) { controller.retry() } } }
      if (overlayVisible.value) {
        // Settings opens the sheet at its root menu and hides the overlay, so Up and Down from the
        // root then lead into the sheet.
        PlayerOverlay(controller, playFocus, poke, Modifier.align(Alignment.BottomCenter)) {
          menu.value = Menu.Root
          sheetOpen = true
          overlayVisible.value = false
        }
      }
      if (sheetOpen) {
        controller.tracksVersion // read so the track lists refresh when the tracks change
        val m = menu.value
        val options =
          when (m) {
            // Every Menu entry but the first becomes a row, with Subtitles only when there are
            // subtitles and Channels only for a queue of more than one item; choosing a row
            // switches the sheet to that menu.
            Menu.Root ->
              Menu.entries
                .drop(1)
                .filter {
                  (it != Menu.Subtitles || controller.hasSubtitles()) &&
                    (it != Menu.Channels || controller.items.size > 1)
                }
                .map { TrackOption(it.name, false) { menu.value = it } }
            Menu.Quality -> controller.qualityOptions()
            Menu.Audio -> controller.audioOptions()
            Menu.Subtitles -> controller.subtitleOptions()
            Menu.Speed ->
              SPEEDS.map { (label, v) -> TrackOption(label, controller.speed == v) { controller.setPlaybackSpeed(v) } }
            Menu.Aspect -> ASPECTS.map { (label, v) -> TrackOption(label, aspect == v) { aspect = v } }
            // Off plus four durations in minutes; choosing one restarts the sleep timer.
            Menu.Sleep ->
              listOf(0, 15, 30, 60, 90).map {
                TrackOption(if (it == 0) "Off" else "$it min", sleepMinutes == it) { sleepMinutes = it }
              }
            // One row per queue item, with the playing index marked; choosing a row jumps there
            // with playAt.
            Menu.Channels ->
              controller.items.mapIndexed { i, item ->
                TrackOption(item.title, i == controller.index) { controller.playAt(i) }
              }
          }
        // Pinned to the right at full height; its focus requester is the Up/Down target from the
        // root while the sheet is open.
        Box(
          Modifier.align(Alignment.CenterEnd)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surface)
            .focusRequester(sheetFocus)
        ) {
          // The title is "Settings" at the root and the menu's enum name otherwise.
          PlayerMenuContent(if (m == Menu.Root) "Settings" else m.name, options, m)
        }
      }
    }
  }
}

/**
 * Bottom panel with the title, a seek bar or live controls, and a row of buttons; playFocus marks
 * Play/Pause as the Up/Down target from the root.
 */
@Composable
private fun PlayerOverlay(
  controller: PlayerController,
  playFocus: FocusRequester,
  poke: () -> Unit,
  modifier: Modifier,
  onSettings: () -> Unit,
) {
  val focusManager = LocalFocusManager.current
  Column(
    modifier.fillMaxWidth().background(Color(0xAA000000)).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(controller.current?.title.orEmpty(), style = MaterialTheme.typography.titleLarge)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // Live streams show no seek bar; Go live appears only while playback is behind the live
      // edge.
      if (controller.isLive) {
        Text("LIVE", color = Color.Red)
        if (controller.behindLive) OverlayButton("Go live", poke) { controller.goLive() }
      } else {
        // Floored at 1 ms, so the slider range is never empty or inverted when the duration is
        // zero or negative, and the position is clamped into that range.
        val duration = controller.duration.coerceAtLeast(1L)
        Text(clock(controller.position))
        // Every drag step seeks and resets the hide timer.
        Slider(
          value = controller.position.coerceIn(0L, duration).toFloat(),
          onValueChange = {
            poke()
            controller.seekTo(it.toLong())
          },
          modifier = Modifier.weight(1f).focusHighlight(),
          valueRange = 0f..duration.toFloat(),
        )
        Text(clock(controller.duration))
      }
    }
    // Left/Right move between these buttons; past either end they reach handleKey, which seeks.
    Row(
      Modifier.onKeyEvent {
        val dir =
          when (it.key) {
            Key.DirectionLeft -> FocusDirection.Left
            Key.DirectionRight -> FocusDirection.Right
            else -> null
          }
        // Only key-down moves focus; when moveFocus fails at either end it returns false, so the
        // key bubbles up to the root.
        dir != null && it.type == KeyEventType.KeyDown && focusManager.moveFocus(dir)
      },
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Previous and Next appear only for a queue of more than one item.
      val several = controller.items.size > 1
      if (several) OverlayButton("Previous", poke) { controller.previous() }
      OverlayButton("Back 10s", poke) { controller.seekBy(-10_000) }
      // Holds playFocus, so focus entering the overlay from the root lands on Play/Pause.
      OverlayButton(if (controller.isPlaying) "Pause" else "Play", poke, Modifier.focusRequester(playFocus)) {
        controller.togglePlay()
      }
      OverlayButton("Forward 10s", poke) { controller.seekBy(10_000) }
      if (several) OverlayButton("Next", poke) { controller.next() }
      OverlayButton("Settings", poke, onClick = onSettings)
    }
  }
}

@Composable
private fun OverlayButton(text: String, poke: () -> Unit, modifier: Modifier = Modifier, onClick: () -> Unit) {
  // Every press resets the hide timer before it acts.
  TextButton(
    onClick = {
      poke()
      onClick()
    },
    modifier = modifier.focusHighlight(),
  ) {
    Text(text)
  }
}

/**
 * Truncates to whole seconds: 3,725,000 ms gives "1:02:05", while 65,000 ms gives "1:05" without
 * an hour field.
 */
private fun clock(ms: Long): String {
  val s = ms / 1000
  return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * The player's keys, acted on at key-down. [menu] is not read: the screen passes no keys here
 * while the settings sheet is open.
 */
fun handleKey(
  event: KeyEvent,
  controller: PlayerController,
  overlayVisible: Boolean,
  @Suppress("UNUSED_PARAMETER") menu: Menu,
  show: () -> Unit,
  hide: () -> Unit,
): Boolean {
  // Key-up and other events are not consumed.
  if (event.type != KeyEventType.KeyDown) return false
  when (event.key) {
    // With the overlay hidden, the first press only brings it up through the fall-through below;
    // with it showing, it toggles play.
    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> if (overlayVisible) controller.togglePlay()
    Key.DirectionLeft, Key.MediaRewind -> controller.seekBy(-10_000)
    Key.DirectionRight, Key.MediaFastForward -> controller.seekBy(10_000)
    // Consumed only when they bring the overlay up; with it showing they move focus over it.
    Key.DirectionUp, Key.DirectionDown -> {
      show()
      return !overlayVisible
    }
    Key.MediaPlayPause -> controller.togglePlay()
    // MediaPlay never pauses and MediaPause never resumes, unlike MediaPlayPause.
    Key.MediaPlay -> if (!controller.player.isPlaying) controller.togglePlay()
    Key.MediaPause -> controller.player.pause()
    Key.MediaNext -> controller.next()
    Key.MediaPrevious -> controller.previous()
    // With the overlay hidden, Back is left to the app (AppRoot's BackHandler calls vm.back()).
    Key.Back, Key.Escape -> {
      if (overlayVisible) hide()
      return overlayVisible
    }
    else -> return false
  }
  // Every key the when does not return for ends here, so seeking or skipping also shows the
  // overlay and consumes the key.
  show()
  return true
}
