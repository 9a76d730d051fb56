package app.zentelin.ssh

internal const val KEEP_ALIVE_TAG = "AndroidSSHKeepAlive"

internal const val WAKE_LOCK_TIMEOUT_MILLIS = 10L * 60L * 1000L
internal const val WAKE_LOCK_REFRESH_MILLIS = 9L * 60L * 1000L
internal const val SESSION_STATE_REFRESH_MILLIS = 250L
internal const val APP_BACKGROUND_DELAY_MILLIS = 500L
internal const val NETWORK_PROBE_DELAY_MILLIS = 1_000L
internal const val FOREGROUND_PROBE_DELAY_MILLIS = 2_500L
