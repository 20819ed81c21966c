package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.monetization.EntitlementState
import com.jalrofen.hydrapocket.core.monetization.HydraBillingCoordinator
import com.jalrofen.hydrapocket.core.monetization.ProductPeriod
import com.jalrofen.hydrapocket.core.monetization.PurchaseFlowState
import com.jalrofen.hydrapocket.core.monetization.RestoreState
import com.jalrofen.hydrapocket.core.monetization.StoreBillingGateway
import com.jalrofen.hydrapocket.core.monetization.StoreProduct
import kotlinx.coroutines.launch

// Pro purchase screen: background, title and status texts, loading and unavailable states,
// one panel per store product, the restore button and the purchase/restore result message.
@Composable
private fun HydraPlayProScreen(
    gateway: StoreBillingGateway,
    coordinator: HydraBillingCoordinator,
    state: EntitlementState,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val products = remember { mutableStateOf(emptyList<StoreProduct>()) }
    val loading = remember { mutableStateOf(true) }
    val unavailable = remember { mutableStateOf(false) }
    val purchaseState = coordinator.purchaseState.collectAsState()
    val restoreState = coordinator.restoreState.collectAsState()
    // Keyed on gateway, so products load on first composition and load again only when a different
    // gateway is passed in.
    LaunchedEffect(gateway) {
        reloadProducts(scope, gateway, loading, products, unavailable)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("pro_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.hydra_background_official),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Dark scrim at 0.78 alpha over the cropped background keeps the white and light-blue text
        // readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF020814).copy(alpha = 0.78f)),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TextButton(
                onClick = onClose,
                modifier = Modifier.testTag("pro_close"),
            ) {
                Text(text = stringResource(R.string.pro_close), color = Color.White)
            }
            Text(
                text = stringResource(R.string.pro_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = when (state) {
                    // Only PRO_ACTIVE swaps in the active text. Every other entitlement state
                    // shows the description.
                    EntitlementState.PRO_ACTIVE -> stringResource(R.string.pro_active)
                    else -> stringResource(R.string.pro_description)
                },
                color = Color(0xFFD5E9F5),
            )
            // Loading and unavailable are separate flags checked independently, so the spinner and
            // the unavailable message both show if both are set.
            if (isLoading(loading)) {
                CircularProgressIndicator(modifier = Modifier.testTag("pro_loading"))
            }
            if (isUnavailable(unavailable)) {
                Text(
                    text = stringResource(R.string.pro_store_unavailable),
                    modifier = Modifier.testTag("pro_unavailable"),
                    color = MaterialTheme.colorScheme.error,
                )
                // Retry reuses the same loading, products and unavailable holders as the initial
                // load.
                TextButton(
                    onClick = {
                        reloadProducts(scope, gateway, loading, products, unavailable)
                    },
                ) { Text(text = "Retry", color = Color.White) }
            }
            // An empty list renders no panels. The restore button below still shows.
            productsOf(products).forEach { product ->
                HydraGlassPanel(modifier = Modifier.fillMaxWidth().testTag("pro_product_${product.basePlanId}")) {
                    Text(
                        text = if (product.period == ProductPeriod.MONTHLY) {
                            stringResource(R.string.pro_monthly)
                        } else {
                            stringResource(R.string.pro_yearly)
                        },
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = product.localizedPrice,
                        color = Color(0xFFBDEEFF),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Buy buttons are enabled in every purchase state except LOADING, so no second
                    // purchase can start while one is loading. The same flag is shared by all
                    // product panels.
                    val purchasing = purchaseFlowStateOf(purchaseState) != PurchaseFlowState.LOADING
                    HydraPremiumButton(
                        onClick = { scope.launch { coordinator.purchase(product) } },
                        modifier = Modifier.fillMaxWidth().testTag("pro_buy_${product.basePlanId}"),
                        enabled = purchasing,
                    ) { Text(text = stringResource(R.string.pro_buy)) }
                }
            }
            // Restore is disabled only while a restore is LOADING. It does not depend on the
            // purchase state.
            val restoring = restoreStateOf(restoreState) != RestoreState.LOADING
            TextButton(
                onClick = { scope.launch { coordinator.restorePurchases() } },
                modifier = Modifier.testTag("pro_restore"),
                enabled = restoring,
            ) {
                Text(
                    text = stringResource(R.string.pro_restore),
                    color = Color.White,
                )
            }
            when {
                // Only the first matching branch shows. A pending or cancelled purchase hides any
                // restore error or not-found message, and purchase and restore errors share one
                // error text.
                purchaseFlowStateOf(purchaseState) == PurchaseFlowState.PENDING -> {
                    Text(
                        text = stringResource(R.string.pro_pending),
                        color = Color.White,
                    )
                }
                purchaseFlowStateOf(purchaseState) == PurchaseFlowState.CANCELLED -> {
                    Text(
                        text = stringResource(R.string.pro_cancelled),
                        color = Color.White,
                    )
                }
                purchaseFlowStateOf(purchaseState) == PurchaseFlowState.ERROR ||
                    restoreStateOf(restoreState) == RestoreState.ERROR -> {
                    Text(
                        text = stringResource(R.string.pro_error),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                restoreStateOf(restoreState) == RestoreState.NOT_FOUND -> {
                    Text(
                        text = stringResource(R.string.pro_not_found),
                        color = Color.White,
                    )
                }
            }
        }
    }
}
