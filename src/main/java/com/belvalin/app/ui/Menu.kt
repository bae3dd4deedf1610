package com.belvalin.app.ui

/** Which panel the settings sheet is showing. */
enum class Menu { Root, Quality, Audio, Subtitles, Speed, Aspect, Sleep, Channels }
