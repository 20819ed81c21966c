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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.monetization.EntitlementState
import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationGateway
import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationState
import kotlinx.coroutines.launch

@Composable
fun HydraSupernovaProScreen(
    gateway: PublisherVerificationGateway,
    entitlement: EntitlementState,
    onClose: () -> Unit,
) {
    // Tied to this composition, so a pending verify or unlink is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val verification = gateway.verification.collectAsState()
    val linkedEmail = gateway.linkedEmail.collectAsState()
    // rememberSaveable keeps the typed address and the warning across configuration changes and
    // activity recreation.
    val email = rememberSaveable { mutableStateOf("") }
    val emptyFieldWarning = rememberSaveable { mutableStateOf(false) }
    // Prefill the field with the linked address while it is still empty.
    LaunchedEffect(linkedEmail.value) {
        // The field is left alone when it already holds text or when the linked address becomes
        // null, for example after unlinking.
        if (emailOf(email).isBlank()) linkedEmailOf(linkedEmail)?.let { setEmail(email, it) }
    }
    Box(Modifier.fillMaxSize().testTag("pro_screen"), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.hydra_background_official),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A dark scrim at 78% opacity over the cropped background image, drawn beneath the text.
        Box(Modifier.fillMaxSize().background(Color(0xFF020814).copy(alpha = 0.78f)))
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TextButton(onClick = onClose, Modifier.testTag("pro_close")) { Text(stringResource(R.string.action_back)) }
            Text(stringResource(R.string.pro_title), color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Text(
                if (entitlement == EntitlementState.PRO_ACTIVE && linkedEmailOf(linkedEmail) != null) {
                    stringResource(R.string.supernova_active, linkedEmailOf(linkedEmail).orEmpty())
                } else {
                    stringResource(R.string.supernova_body)
                },
                color = Color(0xFFD5E9F5),
            )
            OutlinedTextField(
                value = emailOf(email),
                onValueChange = {
                    setEmail(email, it)
                    setEmptyFieldWarning(emptyFieldWarning, false)
                },
                modifier = Modifier.fillMaxWidth().testTag("supernova_email"),
                label = { Text(stringResource(R.string.supernova_email_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            HydraPremiumButton({
                val currentEmail = emailOf(email)
                // isBlank treats whitespace-only input as empty, so no request is sent. The
                // address format is not checked here; an invalid address shows up later as
                // INVALID_EMAIL.
                if (currentEmail.isBlank()) {
                    setEmptyFieldWarning(emptyFieldWarning, true)
                } else {
                    setEmptyFieldWarning(emptyFieldWarning, false)
                    scope.launch { verifyEmail(gateway, email) }
                }
            }, modifier = Modifier.fillMaxWidth().testTag("supernova_verify"), enabled = verificationStateOf(verification) != PublisherVerificationState.CHECKING) {
                Text(
                    if (linkedEmailOf(linkedEmail) == null) {
                        stringResource(R.string.supernova_verify_button)
                    } else {
                        stringResource(R.string.supernova_recheck_button)
                    },
                )
            }
            if (verificationStateOf(verification) == PublisherVerificationState.CHECKING) {
                CircularProgressIndicator(Modifier.testTag("pro_loading"))
            }
            // Order matters: the blank-field warning outranks every verification state, and the
            // fallback branch covers any state not listed here.
            val message = when {
                emptyFieldWarningOf(emptyFieldWarning) -> stringResource(R.string.supernova_email_empty)
                verificationStateOf(verification) == PublisherVerificationState.CHECKING -> stringResource(R.string.supernova_checking)
                // Unlike the header, this branch does not check the linked address. A null address
                // is formatted as an empty string.
                verificationStateOf(verification) == PublisherVerificationState.ACTIVE -> stringResource(R.string.supernova_active, linkedEmailOf(linkedEmail).orEmpty())
                verificationStateOf(verification) == PublisherVerificationState.INACTIVE -> stringResource(R.string.supernova_inactive)
                verificationStateOf(verification) == PublisherVerificationState.INVALID_EMAIL -> stringResource(R.string.supernova_email_invalid)
                verificationStateOf(verification) == PublisherVerificationState.OFFLINE -> stringResource(R.string.supernova_offline)
                verificationStateOf(verification) == PublisherVerificationState.ERROR -> stringResource(R.string.supernova_error)
                verificationStateOf(verification) == PublisherVerificationState.UNLINKED -> stringResource(R.string.supernova_unlinked)
                else -> stringResource(R.string.supernova_not_linked)
            }
            // Only these failure states use the error colour. CHECKING, ACTIVE, UNLINKED and the
            // fallback message stay white.
            val isError = emptyFieldWarningOf(emptyFieldWarning) ||
                verificationStateOf(verification) == PublisherVerificationState.INACTIVE ||
                verificationStateOf(verification) == PublisherVerificationState.INVALID_EMAIL ||
                verificationStateOf(verification) == PublisherVerificationState.OFFLINE ||
                verificationStateOf(verification) == PublisherVerificationState.ERROR
            Text(
                message,
                modifier = Modifier.testTag("supernova_feedback"),
                color = if (isError) MaterialTheme.colorScheme.error else Color.White,
            )
            // Shown only while an address is linked. It runs in the same composition-bound scope
            // as verification.
            if (linkedEmailOf(linkedEmail) != null) TextButton(onClick = { scope.launch { unlinkEmail(gateway, email) } }, Modifier.testTag("supernova_unlink")) {
                Text(stringResource(R.string.supernova_unlink_button))
            }
            Text(stringResource(R.string.supernova_where_to_buy), color = Color(0xFF9FC4D8), style = MaterialTheme.typography.bodySmall)
        }
    }
}

internal fun emailOf(state: MutableState<String>): String {
    return state.value
}

private fun emptyFieldWarningOf(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEmptyFieldWarning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
