/*
 * Holds the current application and a weak reference to the current activity for billing code,
 * plus a counter that rises on each resume for collectors to watch.
 */
package com.jalrofen.hydrapocket.core.monetization

import android.app.Activity
import android.app.Application

import java.lang.ref.WeakReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Runtime-only handle to the current activity and application, with a counter of resumes. */
object HydraBillingRuntime {
    @Volatile private var application: Application? = null
    @Volatile private var activity: WeakReference<Activity?> = WeakReference(null)
    private val _resumeEpoch = MutableStateFlow(0L)
    val resumeEpoch: StateFlow<Long> = _resumeEpoch.asStateFlow()

    fun attach(activity: Activity) {
        application = activity.application
        this.activity = WeakReference(activity)
    }

    fun detach(activity: Activity) {
        // Clears only when the caller is the held activity, so a late detach from an older
        // activity leaves a newer one attached.
        if (this.activity.get() === activity) this.activity.clear()
    }

    fun notifyResume() {
        _resumeEpoch.value += 1L
    }

    fun applicationOrNull(): Application? = application

    /**
     * A finishing activity counts as absent.
     */
    fun activityOrNull(): Activity? = activity.get()?.takeIf { !it.isFinishing }
}
