/*
 * Checks purchase and restore requests against the store's capabilities and the app's product and
 * base-plan lists, then runs them one at a time under a single Mutex. Both purchase overloads pass
 * into executePurchase, which maps the gateway's result onto purchaseState and refreshes
 * entitlements after a successful or already-owned purchase. restore takes the same lock, so a
 * restore started during a purchase (or the reverse) returns at once instead of waiting.
 * Cancellation resets the matching state to IDLE and is rethrown; other exceptions become error
 * results.
 */
package com.jalrofen.hydrapocket.core.monetization

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class HydraBillingCoordinator(
    private val gateway: StoreBillingGateway,
    private val entitlementRepository: HydraEntitlementRepository,
) {
    /**
     * Shared by purchase and restore; tryLock turns a second caller away rather than queueing it.
     */
    private val operation = Mutex()
    private val _purchaseState = MutableStateFlow(PurchaseFlowState.IDLE)
    val purchaseState: StateFlow<PurchaseFlowState> = _purchaseState.asStateFlow()
    private val _restoreState = MutableStateFlow(RestoreState.IDLE)
    val restoreState: StateFlow<RestoreState> = _restoreState.asStateFlow()
    suspend fun purchase(productId: String): PurchaseResult {
        if (!gateway.capabilities.supportsPurchases || productId !in HydraProductIds.subscriptionIds) {
            return PurchaseResult.NOT_AVAILABLE
        }
        return executePurchase {
            gateway.purchase(productId)
        }
    }

    /**
     * Besides the product id, the base plan must be supported, its listed period must equal the
     * product's period, and a null or blank offer reference returns NOT_AVAILABLE.
     */
    suspend fun purchase(product: StoreProduct): PurchaseResult {
        val productIsSupported = gateway.capabilities.supportsPurchases &&
            product.productId in HydraProductIds.subscriptionIds &&
            product.basePlanId in HydraBasePlanIds.supported &&
            HydraBasePlanIds.period(product.basePlanId) == product.period &&
            !product.offerReference.isNullOrBlank()

        if (!productIsSupported) {
            return PurchaseResult.NOT_AVAILABLE
        }
        return executePurchase {
            gateway.purchase(product)
        }
    }

    private suspend fun executePurchase(
        launchPurchase: suspend () -> PurchaseResult,
    ): PurchaseResult {
        if (!operation.tryLock()) {
            return PurchaseResult.OPERATION_IN_PROGRESS
        }

        return try {
            _purchaseState.value = PurchaseFlowState.LOADING
            val result = launchPurchase()
            _purchaseState.value = when (result) {
                PurchaseResult.SUCCESS,
                PurchaseResult.ALREADY_OWNED,
                -> PurchaseFlowState.PURCHASED

                PurchaseResult.PENDING -> PurchaseFlowState.PENDING
                PurchaseResult.USER_CANCELLED -> PurchaseFlowState.CANCELLED
                else -> PurchaseFlowState.ERROR
            }
            // purchaseState already reads PURCHASED before this refresh runs; if refresh throws,
            // the catch below sets ERROR and returns UNKNOWN_ERROR.
            if (result == PurchaseResult.SUCCESS || result == PurchaseResult.ALREADY_OWNED) {
                entitlementRepository.refresh()
            }
            result
        } catch (cause: CancellationException) {
            _purchaseState.value = PurchaseFlowState.IDLE
            throw cause
        } catch (_: Exception) {
            _purchaseState.value = PurchaseFlowState.ERROR
            PurchaseResult.UNKNOWN_ERROR
        } finally {
            // Runs on every path, cancellation included, so the lock taken by tryLock is always
            // released.
            operation.unlock()
        }
    }

    suspend fun restore(): RestoreState {
        if (!gateway.capabilities.supportsRestore) {
            return RestoreState.NOT_FOUND
        }
        // A held lock yields ERROR without changing restoreState.
        if (!operation.tryLock()) {
            return RestoreState.ERROR
        }

        return try {
            _restoreState.value = RestoreState.LOADING
            // Any other result type fails the cast, and the catch below reports it as ERROR.
            val completed = gateway.restore() as RestoreResult.Completed
            val verifiedState = if (completed.state == RestoreState.RESTORED_PRO) {
                entitlementRepository.refresh()
            } else {
                null
            }
            // A RESTORED_PRO claim is kept only if the refreshed entitlement reads PRO_ACTIVE; a
            // refresh result that is null or in another state turns it into ERROR, while
            // non-RESTORED_PRO states pass through unchanged.
            val effectiveState = if (
                completed.state == RestoreState.RESTORED_PRO &&
                verifiedState?.effectiveState != EntitlementState.PRO_ACTIVE
            ) {
                RestoreState.ERROR
            } else {
                completed.state
            }
            _restoreState.value = effectiveState
            effectiveState
        } catch (cause: CancellationException) {
            _restoreState.value = RestoreState.IDLE
            throw cause
        } catch (_: Exception) {
            _restoreState.value = RestoreState.ERROR
            RestoreState.ERROR
        } finally {
            operation.unlock()
        }
    }
}
