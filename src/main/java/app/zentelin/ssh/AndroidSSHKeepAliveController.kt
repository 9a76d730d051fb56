/*
 * Holds a partial wake lock and re-checks SSH sessions so connections survive while the app is in
 * the background. Activity lifecycle callbacks track whether the app is in the foreground. A
 * default-network callback notices network switches. `AndroidSSHRuntime.engine` reports whether
 * sessions or port forwards are active. These three inputs feed `AndroidSSHKeepAlivePolicy`, which
 * decides whether the wake lock is held. All mutable state is guarded by `lock`, and delayed work
 * runs on one daemon scheduled thread. Per-task generation counters make stale tasks exit, and
 * nothing is scheduled until `onServiceStarted` sets `serviceRunning`.
 */
package app.zentelin.ssh

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

internal const val KEEP_ALIVE_TAG = "AndroidSSHKeepAlive"

/**
 * Ten-minute timeout passed to every acquire, so the wake lock expires by itself if a refresh is
 * ever missed.
 */
internal const val WAKE_LOCK_TIMEOUT_MILLIS = 10L * 60L * 1000L
/**
 * One minute shorter than the timeout, so the refresh re-acquires the lock before the ten-minute
 * timeout can end it.
 */
internal const val WAKE_LOCK_REFRESH_MILLIS = 9L * 60L * 1000L
/**
 * Debounce delay: several runtime changes within 250 ms collapse into one session check, because
 * each reschedule cancels the previous one.
 */
internal const val SESSION_STATE_REFRESH_MILLIS = 250L
/**
 * Grace period after a pause so that one activity pausing and the next resuming does not count as
 * leaving the foreground.
 */
internal const val APP_BACKGROUND_DELAY_MILLIS = 500L
internal const val NETWORK_PROBE_DELAY_MILLIS = 1_000L
internal const val FOREGROUND_PROBE_DELAY_MILLIS = 2_500L

internal object AndroidSSHKeepAliveController {
  /**
   * Single monitor for every field below; it is entered from the main thread, the network callback
   * thread and the executor thread. Engine calls and system registrations are made outside it.
   */
  private val lock = Any()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Identity-based set, so activities are compared by reference rather than by any `equals`
   * override.
   */
  private val resumedActivities = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())

  private var applicationContext: Context? = null
  private var connectivityManager: ConnectivityManager? = null
  private var executor: ScheduledExecutorService? = null
  private var lifecycleRegistered = false
  private var networkCallbackRegistered = false
  private var serviceRunning = false

  private var appInForeground = false
  private var keepAliveSessionsActive = false

  private var currentNetwork: Network? = null
  private var currentNetworkSignature: String? = null
  /**
   * Each scheduler increments its generation counter and captures the new value. A task whose
   * captured value no longer matches finds it has been replaced or cancelled and does nothing. For
   * example, a task scheduled at generation 3 exits if another call has raised the counter to 4.
   */
  private var probeGeneration = 0L
  private var probeFuture: ScheduledFuture<*>? = null
  private var stateRefreshGeneration = 0L
  private var stateRefreshFuture: ScheduledFuture<*>? = null

  @Suppress("DEPRECATION")
  private var wakeLock: PowerManager.WakeLock? = null
  private var wakeLockRefreshGeneration = 0L
  private var wakeLockRefreshFuture: ScheduledFuture<*>? = null

  fun initialize(context: Context) {
    // Returns silently when the context does not yield an `Application`, since lifecycle callbacks
    // can only be registered there.
    val application = context.applicationContext as? Application ?: return
    val shouldRegister =
      synchronized(lock) {
        applicationContext = application
        if (lifecycleRegistered) {
          false
        } else {
          lifecycleRegistered = true
          // Seeded from process importance because activities already resumed before registration
          // will not send `onActivityResumed`.
          appInForeground = processHasForegroundActivity()
          true
        }
      }
    if (shouldRegister) {
      // Registration happens outside the lock; the flag set above guarantees it runs only once,
      // even if called repeatedly.
      application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }
  }

  /**
   * Order matters: the context must be known before the network callback is registered, and
   * `serviceRunning` must be true or both calls below return without effect.
   */
  fun onServiceStarted(context: Context) {
    initialize(context)
    synchronized(lock) { serviceRunning = true }
    registerNetworkCallback()
    scheduleSessionStateRefresh(0L)
  }

  fun onServiceStopped() {
    // Unregistered first so no network event can request a probe while teardown is in progress.
    unregisterNetworkCallback()
    val executorToStop =
      synchronized(lock) {
        serviceRunning = false
        keepAliveSessionsActive = false
        // Bumping the generations makes already-running tasks skip their final state updates,
        // because `cancel(false)` does not interrupt a task in progress.
        probeGeneration += 1
        probeFuture?.cancel(false)
        probeFuture = null
        stateRefreshGeneration += 1
        stateRefreshFuture?.cancel(false)
        stateRefreshFuture = null
        releaseWakeLockLocked()
        executor.also { executor = null }
      }
    // Shut down outside the lock; `executorLocked` creates a fresh executor on the next start.
    executorToStop?.shutdownNow()
  }

  fun onRuntimeStateChanged(snapshotIsEmpty: Boolean) {
    // An empty snapshot drops the wake lock immediately instead of waiting for the debounced
    // check, which still runs afterwards to confirm.
    if (snapshotIsEmpty) {
      synchronized(lock) {
        keepAliveSessionsActive = false
        updateWakeLockLocked()
      }
    }
    scheduleSessionStateRefresh(SESSION_STATE_REFRESH_MILLIS)
  }

  private fun scheduleSessionStateRefresh(delayMillis: Long) {
    synchronized(lock) {
      if (!serviceRunning) return
      val generation = ++stateRefreshGeneration
      stateRefreshFuture?.cancel(false)
      stateRefreshFuture =
        executorLocked().schedule(
          {
            // Claims the task under the lock, then queries the engine without holding it, and
            // re-checks the generation before publishing the result.
            val shouldRefresh =
              synchronized(lock) {
                if (generation != stateRefreshGeneration || !serviceRunning) {
                  false
                } else {
                  stateRefreshFuture = null
                  true
                }
              }
            if (!shouldRefresh) return@schedule
            val hasSessions =
              try {
                AndroidSSHRuntime.engine.hasActiveSessions() ||
                  AndroidSSHRuntime.engine.hasActivePortForwards()
              } catch (error: Exception) {
                Log.w(KEEP_ALIVE_TAG, "Unable to inspect SSH keepalive sessions", error)
                false
              }
            synchronized(lock) {
              if (generation == stateRefreshGeneration && serviceRunning) {
                keepAliveSessionsActive = hasSessions
                updateWakeLockLocked()
              }
            }
          },
          delayMillis,
          TimeUnit.MILLISECONDS,
        )
    }
  }

  /**
   * Coalesces probe requests: only the latest one survives. When `expectedNetwork` is given, the
   * probe is dropped if the default network has since changed.
   */
  private fun requestProbe(
    reason: String,
    delayMillis: Long,
    expectedNetwork: Network? = null,
  ) {
    synchronized(lock) {
      if (!serviceRunning) return
      val generation = ++probeGeneration
      probeFuture?.cancel(false)
      probeFuture =
        executorLocked().schedule(
          {
            val valid =
              synchronized(lock) {
                if (generation == probeGeneration &&
                  serviceRunning &&
                  (expectedNetwork == null || currentNetwork == expectedNetwork)
                ) {
                  probeFuture = null
                  true
                } else {
                  false
                }
              }
            if (!valid) return@schedule
            val shouldProbe =
              try {
                AndroidSSHRuntime.engine.hasActiveSessions() ||
                  AndroidSSHRuntime.engine.hasActivePortForwards()
              } catch (error: Exception) {
                Log.w(
                  KEEP_ALIVE_TAG,
                  "Unable to inspect SSH sessions before probe reason=$reason",
                  error,
                )
                false
              }
            // No sessions means there is nothing to probe, so the session flag is cleared
            // directly.
            if (!shouldProbe) {
              synchronized(lock) {
                if (generation == probeGeneration && serviceRunning) {
                  keepAliveSessionsActive = false
                  updateWakeLockLocked()
                }
              }
              return@schedule
            }
            try {
              AndroidSSHRuntime.engine.probeSessions()
              Log.d(KEEP_ALIVE_TAG, "probe:succeeded reason=$reason")
            } catch (error: Exception) {
              Log.w(KEEP_ALIVE_TAG, "probe:failed reason=$reason", error)
            } finally {
              // Runs whether the probe succeeds or fails, because probing may close sessions and
              // change the active set.
              scheduleSessionStateRefresh(SESSION_STATE_REFRESH_MILLIS)
            }
          },
          delayMillis,
          TimeUnit.MILLISECONDS,
        )
    }
  }

  private fun registerNetworkCallback() {
    val manager =
      synchronized(lock) {
        // Returning from inside `synchronized` leaves the lock normally; no registration happens
        // unless the service is running.
        if (!serviceRunning || networkCallbackRegistered) return
        val context = applicationContext ?: return
        val service = context.getSystemService(ConnectivityManager::class.java) ?: return
        connectivityManager = service
        // Marked registered before the call so a concurrent caller cannot register twice; this is
        // rolled back below if the system rejects the registration.
        networkCallbackRegistered = true
        service
      }
    try {
      manager.registerDefaultNetworkCallback(networkCallback)
    } catch (error: RuntimeException) {
      synchronized(lock) {
        networkCallbackRegistered = false
        connectivityManager = null
      }
      Log.w(KEEP_ALIVE_TAG, "Unable to register default network callback", error)
    }
  }

  private fun unregisterNetworkCallback() {
    val manager: ConnectivityManager
    synchronized(lock) {
      if (!networkCallbackRegistered) return
      networkCallbackRegistered = false
      // Cleared so that after a restart the first `onAvailable` counts as a change and triggers a
      // probe.
      currentNetwork = null
      currentNetworkSignature = null
      manager = connectivityManager ?: return
      connectivityManager = null
    }
    try {
      manager.unregisterNetworkCallback(networkCallback)
    } catch (error: RuntimeException) {
      Log.w(KEEP_ALIVE_TAG, "Unable to unregister default network callback", error)
    }
  }

  /**
   * Caller must hold `lock`. The policy decides, and the wake lock is created lazily on first
   * need.
   */
  @Suppress("DEPRECATION")
  private fun updateWakeLockLocked() {
    val policy =
      AndroidSSHKeepAlivePolicy(
        serviceRunning = serviceRunning,
        appInForeground = appInForeground,
        keepAliveSessionsActive = keepAliveSessionsActive,
      )
    if (!policy.shouldHoldWakeLock) {
      releaseWakeLockLocked()
      return
    }

    val context = applicationContext ?: return
    // This local `lock` is the wake lock and shadows the object's monitor for the rest of this
    // function.
    val lock =
      try {
        wakeLock ?: context
          .getSystemService(PowerManager::class.java)
          ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zentelin:SSHKeepAlive")
          ?.also {
            // Not reference-counted, so a single `release` drops the lock however many times it
            // was acquired.
            it.setReferenceCounted(false)
            wakeLock = it
          } ?: return
      } catch (error: RuntimeException) {
        Log.w(KEEP_ALIVE_TAG, "Unable to create SSH keepalive wake lock", error)
        return
      }
    try {
      if (!lock.isHeld) {
        lock.acquire(WAKE_LOCK_TIMEOUT_MILLIS)
        Log.d(KEEP_ALIVE_TAG, "wakelock:acquired")
      }
    } catch (error: RuntimeException) {
      Log.w(KEEP_ALIVE_TAG, "Unable to acquire SSH keepalive wake lock", error)
      return
    }
    // Called even when the lock was already held; the method itself keeps only one refresh
    // pending.
    scheduleWakeLockRefreshLocked()
  }

  // Re-acquires the timed wake lock before its timeout runs out, as long as the policy still wants it.
  private fun scheduleWakeLockRefreshLocked() {
    val pending = wakeLockRefreshFuture
    // A refresh that is still pending is kept, so repeated policy updates do not stack timers.
    if (pending != null && !pending.isDone && !pending.isCancelled) {
      return
    }
    val generation = ++wakeLockRefreshGeneration
    wakeLockRefreshFuture =
      executorLocked().schedule(
        {
          synchronized(lock) {
            if (generation != wakeLockRefreshGeneration) return@schedule
            wakeLockRefreshFuture = null
            val policy =
              AndroidSSHKeepAlivePolicy(
                serviceRunning = serviceRunning,
                appInForeground = appInForeground,
                keepAliveSessionsActive = keepAliveSessionsActive,
              )
            if (!policy.shouldHoldWakeLock) {
              releaseWakeLockLocked()
              return@schedule
            }
            try {
              wakeLock?.let {
                if (it.isHeld) it.release()
                // Release then acquire restarts the ten-minute timeout. If this fails, the chain
                // stops and the lock simply expires.
                it.acquire(WAKE_LOCK_TIMEOUT_MILLIS)
                Log.d(KEEP_ALIVE_TAG, "wakelock:refreshed")
              }
            } catch (error: RuntimeException) {
              Log.w(KEEP_ALIVE_TAG, "Unable to refresh SSH keepalive wake lock", error)
              return@schedule
            }
            scheduleWakeLockRefreshLocked()
          }
        },
        WAKE_LOCK_REFRESH_MILLIS,
        TimeUnit.MILLISECONDS,
      )
  }

  /**
   * Bumping the generation makes a refresh task that is already waiting on `lock` exit instead of
   * re-acquiring.
   */
  private fun releaseWakeLockLocked() {
    wakeLockRefreshGeneration += 1
    wakeLockRefreshFuture?.cancel(false)
    wakeLockRefreshFuture = null
    try {
      wakeLock?.let {
        if (it.isHeld) {
          it.release()
          Log.d(KEEP_ALIVE_TAG, "wakelock:released")
        }
      }
    } catch (error: RuntimeException) {
      Log.w(KEEP_ALIVE_TAG, "Unable to release SSH keepalive wake lock", error)
    }
  }

  private val activityLifecycleCallbacks =
    object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityResumed(activity: Activity) {
        // Cancels any pending background check, so a pause followed by a resume within 500 ms
        // never marks the app as backgrounded.
        mainHandler.removeCallbacks(markAppBackground)
        val becameForeground =
          synchronized(lock) {
            resumedActivities.add(activity)
            if (appInForeground) {
              false
            } else {
              appInForeground = true
              updateWakeLockLocked()
              true
            }
          }
        if (becameForeground) {
          Log.d(KEEP_ALIVE_TAG, "app:foreground")
          // Probe only on the transition to foreground, delayed so the resumed UI settles first.
          requestProbe("foreground-resume", FOREGROUND_PROBE_DELAY_MILLIS)
        }
      }

      override fun onActivityPaused(activity: Activity) {
        synchronized(lock) { resumedActivities.remove(activity) }
        // Checked after a delay rather than immediately: if activity A pauses and B resumes 200 ms
        // later, the set is non-empty when the check runs.
        scheduleAppBackgroundCheck()
      }

      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
      override fun onActivityDestroyed(activity: Activity) {
        synchronized(lock) { resumedActivities.remove(activity) }
        scheduleAppBackgroundCheck()
      }
    }

  private val networkCallback =
    object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        val changed =
          synchronized(lock) {
            if (currentNetwork == network) {
              false
            } else {
              currentNetwork = network
              // Cleared so the next capabilities report for this network is always treated as a
              // change.
              currentNetworkSignature = null
              true
            }
          }
        if (changed) requestProbe("network-available", NETWORK_PROBE_DELAY_MILLIS, network)
      }

      override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
      ) {
        // Changes in transport or validation produce a new signature and trigger a probe;
        // unrelated capability updates do not.
        val signature = networkSignature(network, networkCapabilities)
        val changed =
          synchronized(lock) {
            if (currentNetwork == network && currentNetworkSignature == signature) {
              false
            } else {
              currentNetwork = network
              currentNetworkSignature = signature
              true
            }
          }
        if (changed) {
          requestProbe(
            reason = "network-capabilities-changed",
            delayMillis = NETWORK_PROBE_DELAY_MILLIS,
            expectedNetwork = network,
          )
        }
      }

      override fun onLost(network: Network) {
        synchronized(lock) {
          // Only clears state if the lost network is the current one; no probe is requested, since
          // a replacement will arrive through `onAvailable`.
          if (currentNetwork == network) {
            currentNetwork = null
            currentNetworkSignature = null
          }
        }
        Log.d(KEEP_ALIVE_TAG, "network:lost network=$network")
      }
    }

  private fun scheduleAppBackgroundCheck() {
    mainHandler.removeCallbacks(markAppBackground)
    mainHandler.postDelayed(markAppBackground, APP_BACKGROUND_DELAY_MILLIS)
  }

  private val markAppBackground = Runnable {
    val becameBackground =
      synchronized(lock) {
        // Runs on the main thread. It does nothing if an activity resumed in the meantime or the
        // app is already background.
        if (resumedActivities.isNotEmpty() || !appInForeground) {
          false
        } else {
          appInForeground = false
          updateWakeLockLocked()
          true
        }
      }
    if (becameBackground) {
      Log.d(KEEP_ALIVE_TAG, "app:background")
      // Re-checks sessions right away so the policy sees an up-to-date session flag once the app
      // is in the background.
      scheduleSessionStateRefresh(0L)
    }
  }

  /**
   * Caller must hold `lock`. Recreates the executor after `onServiceStopped` shut the previous one
   * down.
   */
  private fun executorLocked(): ScheduledExecutorService {
    val current = executor
    if (current != null && !current.isShutdown) return current
    return Executors.newSingleThreadScheduledExecutor(KeepAliveThreadFactory()).also {
      executor = it
    }
  }

  private fun processHasForegroundActivity(): Boolean {
    val processInfo = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(processInfo)
    // Both foreground and visible importance count as being in the foreground.
    return processInfo.importance in
      setOf(
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
      )
  }

  private fun networkSignature(
    network: Network,
    capabilities: NetworkCapabilities,
  ): String {
    val transports =
      buildString {
        append(if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 'W' else '-')
        append(if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) 'C' else '-')
        append(
          if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) 'E' else '-',
        )
        append(if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) 'V' else '-')
      }
    val validated =
      if (capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        )
      ) {
        'Y'
      } else {
        'N'
      }
    // Example: a validated Wi-Fi network carrying a VPN gives "<network>:W--VY", while the same
    // network unvalidated gives "<network>:W--VN".
    return "$network:$transports$validated"
  }

  /**
   * Daemon threads, so a pending keep-alive task never keeps the process from exiting.
   */
  private class KeepAliveThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread =
      Thread(runnable, "zentelin-ssh-keepalive").apply { isDaemon = true }
  }
}
