/*
 * Holds an immutable snapshot of runtime screen, dialog, notice, error and busy state; every
 * property is a val, so any change needs copy.
 */
package com.jalrofen.hydrapocket.core.runtime

import com.jalrofen.hydrapocket.core.actions.result.HydraActionError
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext

/**
 * Only currentScreenId and renderContext lack defaults, and currentScreenId may be null; the three
 * sequence counters start at zero.
 */
data class HydraRuntimeState(
    val currentScreenId: String?,
    val renderContext: HydraRenderContext,
    val latestRecordIds: Map<String, String> = emptyMap(),
    val dialog: HydraRuntimeDialog? = null,
    val lastError: HydraActionError? = null,
    val lastBusyRejection: HydraActionError? = null,
    val busyRejectionSequence: Long = 0,
    val outcomeSequence: Long = 0,
    val busy: Boolean = false,
    val notice: HydraRuntimeNotice? = null,
    val noticeSequence: Long = 0,
    val pendingConfirmation: HydraPendingConfirmation? = null,
)
