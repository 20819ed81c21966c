/*
 * Grants or withholds Pro on the direct channel by asking a Supernova verifier about a purchase
 * email and persisting the verdict per normalized address. initialize reads the saved record,
 * publishes it at once as an unverified snapshot and revalidates it when due. restore and
 * refreshEntitlement also route through verifyEmail. verifyEmail runs the network check on the IO
 * dispatcher, then, holding the mutation lock, apply writes the record and updates the
 * entitlement, linked-email and verification flows; unlink clears the same state under that lock.
 * Products and purchases are never offered on this channel.
 */
package com.jalrofen.hydrapocket.core.monetization

import android.content.Context
import com.jalrofen.hydrapocket.core.monetization.supernova.SupernovaEntitlementRecord
import com.jalrofen.hydrapocket.core.monetization.supernova.SupernovaEntitlementStore
import com.jalrofen.hydrapocket.core.monetization.supernova.SupernovaErrorReason
import com.jalrofen.hydrapocket.core.monetization.supernova.SupernovaSubscriptionVerifier
import com.jalrofen.hydrapocket.core.monetization.supernova.SupernovaVerification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Billing gateway for the direct channel.
 *
 * No store purchases happen here. Pro is granted by verifying the purchase
 * email with Supernova, and the verdict is stored together with the
 * normalized email it belongs to.
 */
class DirectStoreGateway(
    private val contextProvider: () -> Context? = { HydraBillingRuntime.applicationOrNull() },
    private val verifier: SupernovaSubscriptionVerifier = SupernovaSubscriptionVerifier(
        System.getProperty("hydrapocket.supernova.baseUrl", SupernovaSubscriptionVerifier.DEFAULT_BASE_URL),
    ),
    private val now: () -> Long = { System.currentTimeMillis() },
) : StoreBillingGateway, PublisherVerificationGateway {

    /** Built on first use; null when no context is available. */
    private val store: SupernovaEntitlementStore? by lazy {
        // Kotlin's lazy caches a null result too, so if no context exists on first access the
        // store stays null for this instance and every read, write and clear below is skipped.
        contextProvider()?.let(::SupernovaEntitlementStore)
    }

    override val channel: StoreChannel = StoreChannel.DIRECT

    override val capabilities: BillingCapabilities =
        StoreBillingPolicy.capabilities(channel)

    // Serializes apply, unlink and the cached snapshot publish in initialize; the verifier call
    // itself runs outside the lock, so only the application of verdicts is ordered.
    private val mutation = Mutex()

    private val _entitlement = MutableStateFlow(
        EntitlementSnapshot.freeByChannelPolicy(channel),
    )
    override val entitlement: StateFlow<EntitlementSnapshot> = _entitlement.asStateFlow()

    private val _lastResult = MutableStateFlow<SupernovaVerification?>(null)

    /** The most recent verdict. */
    val lastResult: StateFlow<SupernovaVerification?> = _lastResult.asStateFlow()

    private val _verification = MutableStateFlow(PublisherVerificationState.NOT_LINKED)
    override val verification: StateFlow<PublisherVerificationState> =
        _verification.asStateFlow()

    private val _linkedEmail = MutableStateFlow<String?>(null)
    override val linkedEmail: StateFlow<String?> = _linkedEmail.asStateFlow()

    override suspend fun verifyPurchaseEmail(email: String) {
        // Only this entry point shows CHECKING; revalidations from initialize, restore and
        // refreshEntitlement go straight to verifyEmail.
        _verification.value = PublisherVerificationState.CHECKING
        verifyEmail(email)
    }

    override suspend fun unlinkPurchaseEmail() = unlink()

    override suspend fun initialize(): Boolean {
        // With no store or no saved record, initialization succeeds and the free snapshot from the
        // constructor stays in place.
        val stored = withContext(Dispatchers.IO) { store?.read() } ?: return true

        _linkedEmail.value    = stored.email
        _verification.value   = if (stored.active) {
            PublisherVerificationState.ACTIVE
        } else {
            PublisherVerificationState.INACTIVE
        }

        // Show the cached answer immediately, then revalidate if it is due.
        mutation.withLock {
            // UNVERIFIED_CACHE with isCurrent false marks this as the saved answer only; apply
            // replaces it with a VERIFIED_PUBLISHER snapshot once a verdict arrives.
            _entitlement.value = EntitlementSnapshot(
                state         = if (stored.active) EntitlementState.PRO_ACTIVE else EntitlementState.FREE,
                channel       = channel,
                authority     = EntitlementAuthority.UNVERIFIED_CACHE,
                isCurrent     = false,
                verifiedAtEpochMs = stored.checkedAtMillis,
            )
        }

        // If the store does not judge the record stale at the current time, the cached snapshot
        // remains the published one.
        if (SupernovaEntitlementStore.needsRevalidation(stored, now())) {
            verifyEmail(stored.email)
        }
        return true
    }

    override suspend fun queryProducts(productIds: Set<String>): ProductQueryResult.Unavailable =
        ProductQueryResult.Unavailable

    override suspend fun purchase(productId: String) = PurchaseResult.NOT_AVAILABLE

    override suspend fun restore(): RestoreResult {
        val stored = withContext(Dispatchers.IO) { store?.read() }
            ?: return RestoreResult.Completed(RestoreState.NOT_FOUND)

        // The saved email is rechecked rather than trusted: Active maps to RESTORED_PRO, Inactive
        // to NOT_FOUND, and any Error to ERROR without touching the entitlement.
        return when (val result = verifyEmail(stored.email)) {
            is SupernovaVerification.Active   -> RestoreResult.Completed(RestoreState.RESTORED_PRO)
            is SupernovaVerification.Inactive -> RestoreResult.Completed(RestoreState.NOT_FOUND)
            else                              -> RestoreResult.Completed(RestoreState.ERROR)
        }
    }

    override suspend fun refreshEntitlement(): EntitlementSnapshot {
        // Unlike initialize, this does not republish the cache; it only triggers a verify when
        // due.
        val stored = withContext(Dispatchers.IO) { store?.read() }
        if (stored != null && SupernovaEntitlementStore.needsRevalidation(stored, now())) {
            verifyEmail(stored.email)
        }
        // Returns whatever snapshot is current after any revalidation, which may still be the
        // unverified cache from initialize.
        return _entitlement.value
    }

    // Nothing to acknowledge on this channel.
    override suspend fun acknowledgeIfRequired(): Boolean = false

    /**
     * Asks the verifier about [email] and applies the verdict under the
     * mutation lock.
     */
    suspend fun verifyEmail(email: String): SupernovaVerification {
        val result = withContext(Dispatchers.IO) { verifier.verify(email) }
        // Published before taking the lock, so lastResult can show a verdict slightly before apply
        // has updated the other flows.
        _lastResult.value = result

        mutation.withLock { apply(email, result) }
        return result
    }

    private fun apply(email: String, result: SupernovaVerification) {
        // All writes and the comparison below use the normalized form, so differently written
        // inputs for the same address map to one record.
        val target = SupernovaSubscriptionVerifier.normalizeEmail(email)

        when (result) {
            is SupernovaVerification.Active -> {
                val now = now()
                store?.write(
                    SupernovaEntitlementRecord(
                        email             = target,
                        active            = true,
                        product           = result.product,
                        checkedAtMillis   = now,
                    ),
                )
                _linkedEmail.value = target
                _verification.value = PublisherVerificationState.ACTIVE
                _entitlement.value = EntitlementSnapshot(
                    state           = EntitlementState.PRO_ACTIVE,
                    channel         = channel,
                    authority       = EntitlementAuthority.VERIFIED_PUBLISHER,
                    isCurrent       = true,
                    verifiedAtEpochMs = now,
                )
            }

            is SupernovaVerification.Inactive -> {
                // Never overwrite an active record that belongs to another address.
                val existing = store?.read()
                if (existing != null && existing.active &&
                    !existing.email.equals(target, ignoreCase = true)) {
                    _verification.value = PublisherVerificationState.INACTIVE
                    return
                }

                // An inactive verdict for the same address, or with no active record, overwrites
                // the record and drops the entitlement to FREE as a verified answer.
                val now = now()
                store?.write(
                    SupernovaEntitlementRecord(
                        email               = target,
                        active              = false,
                        product             = null,
                        checkedAtMillis     = now,
                    ),
                )
                _linkedEmail.value = target
                _verification.value = PublisherVerificationState.INACTIVE
                _entitlement.value = EntitlementSnapshot(
                    state           = EntitlementState.FREE,
                    channel         = channel,
                    authority       = EntitlementAuthority.VERIFIED_PUBLISHER,
                    isCurrent       = true,
                    verifiedAtEpochMs = now,
                )
            }

            is SupernovaVerification.Error -> {
                // Only the verification state changes here; the saved record keeps its previous
                // active flag and timestamp.
                _verification.value = when (result.reason) {
                    SupernovaErrorReason.INVALID_EMAIL ->
                        PublisherVerificationState.INVALID_EMAIL
                    // Connectivity failures are reported as OFFLINE so they can be told apart from
                    // other failures, which become ERROR.
                    SupernovaErrorReason.NO_CONNECTION,
                    SupernovaErrorReason.TIMEOUT ->
                        PublisherVerificationState.OFFLINE
                    else ->
                        PublisherVerificationState.ERROR
                }
                // An error leaves the entitlement unchanged.
            }
        }
    }

    suspend fun unlink() {
        mutation.withLock {
            store?.clear()
            _entitlement.value = EntitlementSnapshot.freeByChannelPolicy(channel)
            _lastResult.value  = null
            _linkedEmail.value = null
            // UNLINKED differs from the NOT_LINKED start value, so an explicit unlink can be
            // distinguished from never having linked.
            _verification.value = PublisherVerificationState.UNLINKED
        }
    }

    // Holds no connection or listener to release.
    override fun disconnect() {}
}
