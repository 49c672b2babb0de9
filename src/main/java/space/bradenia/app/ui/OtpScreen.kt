/*
 * A Compose screen takes a six-digit one-time code that was sent to an email address and checks it
 * through AuthRepository, using login or signup verification depending on purpose. The typed code,
 * loading flag, error text and resend status are remembered state owned by the screen. Submit
 * starts a coroutine on the composition's scope and calls the repository. It then either passes
 * needsUsername to onVerified or turns the error code into a message through friendlyOtpError. On
 * login only, a resend link asks for a new code and shows the outcome below the field, using the
 * same error mapping.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.R
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.AuthResult
import space.bradenia.app.data.SimpleResult
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * onVerified is called only from the submit coroutine after a successful verification. onBack is
 * wired only to the app bar's back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OtpScreen(
    email: String,
    purpose: OtpPurpose,
    onVerified: (needsUsername: Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // The context goes to both verify calls. The resend call takes only the email.
    val context: Context = LocalContext.current
    // This scope is tied to the composition, so a pending verify or resend coroutine is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // This holds at most six characters, all digits, because the field's onValueChange filter
    // rejects anything else.
    var otp by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Null hides the error row. Each submit clears it before the request starts, so an old message
    // is not shown next to a new attempt.
    var errorText by remember { mutableStateOf<String?>(null) }
    // This is set only by the resend path and is never cleared. A later resend replaces the
    // earlier line.
    var resendStatus by remember { mutableStateOf<String?>(null) }

    // loading is set synchronously before the launch, so the button disables on the next
    // recomposition. A second tap therefore cannot start a parallel verification once that
    // happens.
    val submit: () -> Unit = {
        loading = true
        errorText = null
        scope.launch {
            val result = when (purpose) {
                OtpPurpose.LOGIN -> AuthRepository.verifyLoginOtp(context, email, otp.trim())
                OtpPurpose.SIGNUP -> AuthRepository.signupVerifyCode(context, email, otp.trim())
            }
            // On success, needsUsername is passed through unchanged. On failure, the raw error
            // code is mapped to a message for the error row.
            when (result) {
                is AuthResult.Success -> onVerified(result.needsUsername)
                is AuthResult.Failure -> errorText = friendlyOtpError(result.error)
            }
            // This runs after either outcome, so the button becomes usable again for a retry after
            // a failed code.
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.brand_header),
                        style = MaterialTheme.typography.titleMedium,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BradeniaColors.ChatBg,
                ),
            )
        },
        containerColor = BradeniaColors.ChatBg,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "We sent a 6-digit code to $email")
            Spacer(modifier = Modifier.height(20.dp))
            // The filter accepts or rejects the whole new value instead of trimming it. Pasting
            // "1234567" or "12 34" leaves the previous value in place, while "123456" is accepted.
            OutlinedTextField(
                value = otp,
                onValueChange = { newValue ->
                    // 6-digit code: accept digits only, max 6 (paste safe).
                    if (newValue.length <= 6 && newValue.all { ch -> ch.isDigit() }) {
                        otp = newValue
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.otp_label)) },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The spacer sits inside the let, so extra gap appears only when there is a message.
            errorText?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            // The resend outcome sits under any error text and above the button.
            resendStatus?.let {
                Text(text = it, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(12.dp))
            }
            Button(
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading && otp.length == 6,
            ) {
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.otp_verify))
                }
            }
            // Resend link, offered for login only.
            if (purpose == OtpPurpose.LOGIN) {
                Spacer(modifier = Modifier.height(8.dp))
                // Resend does not touch loading, so the verify button's state does not depend on a
                // pending resend request.
                TextButton(
                    onClick = {
                        scope.launch {
                            resendOtpCode(email) { resendStatus = it }
                        }
                    },
                ) {
                    Text(stringResource(R.string.resend_link))
                }
            }
        }
    }
}

/**
 * Asks the server for a new login code through [AuthRepository.requestLoginOtp] and reports the
 * outcome as one status line.
 */
private suspend fun resendOtpCode(email: String, onStatus: (String) -> Unit) {
    // A success message repeats the email address. Failure codes go through the same mapping as
    // verification failures, so an unrecognised code is shown in parentheses after a generic
    // message.
    when (val result = AuthRepository.requestLoginOtp(email)) {
        is SimpleResult.Success -> onStatus("A new code is on its way to $email.")
        is SimpleResult.Failure -> onStatus(friendlyOtpError(result.error))
    }
}

/**
 * Maps a raw error code from [AuthResult.Failure] to a user-friendly string.
 */
private fun friendlyOtpError(code: String): String = when (code) {
    "invalid_or_expired_otp" -> "That code is wrong or has expired."
    "invalid_or_expired_code" -> "That code is wrong or has expired."
    "too_many_attempts" -> "Too many attempts — try again in a bit."
    "missing_device_id" -> "Something went wrong on this device — try again."
    else -> "Something went wrong ($code)."
}
