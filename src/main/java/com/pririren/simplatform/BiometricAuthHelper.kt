package com.pririren.simplatform

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/**
 * Biometric unlock through the framework BiometricManager / BiometricPrompt. The prompt's negative
 * button, an error or a prompt that cannot be shown all lead to the fallback (the PIN prompt).
 */
object BiometricAuthHelper {

    /** True when a strong or weak biometric is enrolled and usable (API 29+; earlier: false). */
    fun isAuthAvailable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val manager = context.getSystemService(BiometricManager::class.java) ?: return false
        return try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK
                )
            } else {
                @Suppress("DEPRECATION")
                manager.canAuthenticate()
            }
            result == BiometricManager.BIOMETRIC_SUCCESS
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Shows the biometric prompt; exactly one of [onSuccess] and [onFallback] is called, on the
     * main thread. A single unrecognised attempt keeps the prompt open.
     */
    fun authenticate(
        context: Context,
        title: String,
        subtitle: String,
        negativeText: String,
        onSuccess: () -> Unit,
        onFallback: () -> Unit
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            onFallback()
            return
        }
        val executor = context.mainExecutor
        var finished = false
        val finish: (Boolean) -> Unit = { success ->
            if (!finished) {
                finished = true
                if (success) onSuccess() else onFallback()
            }
        }
        try {
            val builder = BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(negativeText, executor) { _, _ -> finish(false) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK
                )
            }
            builder.build().authenticate(
                CancellationSignal(),
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        finish(true)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        finish(false)
                    }
                }
            )
        } catch (e: Exception) {
            finish(false)
        }
    }
}
