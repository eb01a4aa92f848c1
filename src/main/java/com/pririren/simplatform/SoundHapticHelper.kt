/*
 * Plays short vibration patterns and ToneGenerator beeps for UI events, each gated by its own flag
 * in the PririrenSimPlatformPrefs preferences. A missing flag counts as on. Each effect gets a
 * vibrator from getVibrator, uses the richest API the OS level allows and steps down to simpler
 * calls when one throws. Exceptions from vibrator and tone calls are swallowed rather than passed
 * to the caller. Tones are created on each call and handed to releaseAfter, which frees them on
 * the main looper once they have had time to play. Several public methods only forward to
 * triggerHaptic or triggerSuccess.
 */
package com.pririren.simplatform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object SoundHapticHelper {
    /**
     * Built once on first use and passed with vibrations from API 26 up, marking them as UI
     * sonification feedback.
     */
    private val audioAttributes by lazy {
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .build()
    }

    private fun isHapticEnabled(context: Context): Boolean {
        // A missing key reads as true, so haptics stay on until the user turns them off.
        return context.getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE).getBoolean("enable_haptic", true)
    }

    private fun isSoundEnabled(context: Context): Boolean {
        // Same default as the haptic flag: sound is on unless the user has stored false.
        return context.getSharedPreferences("PririrenSimPlatformPrefs", Context.MODE_PRIVATE).getBoolean("enable_sound", true)
    }

    private fun getVibrator(context: Context): Vibrator? {
        return try {
            // From API 31 the vibrator comes from VibratorManager, with the older service used
            // when the manager is unavailable; any exception yields null and callers then skip
            // haptics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator ?: context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            null
        }
    }

    fun triggerHaptic(context: Context) {
        if (!isHapticEnabled(context)) return
        try {
            val vibrator = getVibrator(context) ?: return
            // API 29 and up tries the predefined click, then a 40 ms one-shot if that throws; API
            // 26 to 28 uses the one-shot with attributes, then without; older devices use the
            // deprecated millisecond call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK), audioAttributes)
                } catch (e: Exception) {
                    vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes)
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes)
                } catch (e: Exception) {
                    vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
                }
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(40)
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    fun triggerKeyClick(context: Context) {
        // Same effect as triggerHaptic, including the haptic preference check.
        triggerHaptic(context)
    }

    fun triggerSuccess(context: Context) {
        if (isHapticEnabled(context)) {
            try {
                val vibrator = getVibrator(context)
                if (vibrator != null) {
                    // The waveform is 0 ms off, then 75 ms at amplitude 220 of 255; repeat index
                    // -1 plays it once. Without amplitude control, a 75 ms one-shot at default
                    // strength is used instead.
                    val timings = longArrayOf(0L, 75L)
                    val amplitudes = intArrayOf(0, 220)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            if (vibrator.hasAmplitudeControl()) {
                                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1), audioAttributes)
                            } else {
                                vibrator.vibrate(VibrationEffect.createOneShot(75, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes)
                            }
                        } catch (e: Exception) {
                            vibrator.vibrate(VibrationEffect.createOneShot(75, VibrationEffect.DEFAULT_AMPLITUDE))
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(75)
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
        // Sound is checked on its own, so with haptics off the 250 ms ACK tone still plays.
        if (isSoundEnabled(context)) {
            try {
                // A new ToneGenerator is created on every call at volume 85 of 100 and released
                // once its tone has played.
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
                tone.startTone(ToneGenerator.TONE_PROP_ACK, 250)
                releaseAfter(tone, 250)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    fun triggerSuccessHaptic(context: Context) {
        // Also plays the success tone when sound is enabled, not only the vibration.
        triggerSuccess(context)
    }

    fun triggerError(context: Context) {
        if (isHapticEnabled(context)) {
            try {
                val vibrator = getVibrator(context)
                if (vibrator != null) {
                    // Three full-strength pulses of 100, 100 and 150 ms separated by 60 ms gaps,
                    // 470 ms in all; even indexes are off-times and odd indexes on-times.
                    val timings = longArrayOf(0L, 100L, 60L, 100L, 60L, 150L)
                    val amplitudes = intArrayOf(0, 255, 0, 255, 0, 255)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            if (vibrator.hasAmplitudeControl()) {
                                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1), audioAttributes)
                            } else {
                                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1), audioAttributes)
                            }
                        } catch (e: Exception) {
                            // Falls back to the same timings without attributes, then to a single
                            // 200 ms pulse; a failure at that last step is dropped.
                            try {
                                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
                            } catch (e2: Exception) {
                                try {
                                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                                } catch (e3: Exception) {}
                            }
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        try {
                            // The pre-O pattern call reads the same off/on timing array but has no
                            // amplitudes.
                            vibrator.vibrate(timings, -1)
                        } catch (e: Exception) {}
                    }
                }
            } catch (e: Exception) {
            }
        }
        if (isSoundEnabled(context)) {
            try {
                // Louder and longer than the success tone: volume 95 against 85, and 350 ms
                // against 250.
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 95)
                tone.startTone(ToneGenerator.TONE_PROP_NACK, 350)
                releaseAfter(tone, 350)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Sound-only cue: it does not read the haptic flag and never vibrates.
     */
    fun playTargetTone(context: Context) {
        if (isSoundEnabled(context)) {
            try {
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 350)
                releaseAfter(tone, 350)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    fun triggerCarrierSwitchAlert(context: Context) {
        if (isHapticEnabled(context)) {
            try {
                val vibrator = getVibrator(context)
                if (vibrator != null) {
                    // Two full-strength pulses of 250 and 350 ms with a 100 ms gap, 700 ms in all;
                    // the last-resort single pulse lasts 350 ms.
                    val timings = longArrayOf(0L, 250L, 100L, 350L)
                    val amplitudes = intArrayOf(0, 255, 0, 255)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            if (vibrator.hasAmplitudeControl()) {
                                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1), audioAttributes)
                            } else {
                                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1), audioAttributes)
                            }
                        } catch (e: Exception) {
                            try {
                                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
                            } catch (e2: Exception) {
                                try {
                                    vibrator.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE))
                                } catch (e3: Exception) {}
                            }
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        try {
                            vibrator.vibrate(timings, -1)
                        } catch (e: Exception) {}
                    }
                }
            } catch (e: Exception) {
            }
        }
        if (isSoundEnabled(context)) {
            try {
                // The loudest and longest tone in this helper: volume 100 for 500 ms.
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
                // If creating or starting the tone throws, a NACK on the alarm stream is tried
                // instead.
                tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 500)
                releaseAfter(tone, 500)
            } catch (e: Exception) {
                try {
                    val tone = ToneGenerator(AudioManager.STREAM_ALARM, 90)
                    tone.startTone(ToneGenerator.TONE_PROP_NACK, 400)
                    releaseAfter(tone, 400)
                } catch (e2: Exception) {
                }
            }
        }
    }

    // A ToneGenerator holds a native audio track until it is released.
    private fun releaseAfter(tone: ToneGenerator, toneMs: Long) {
        // The release runs 100 ms after the tone's length, so a 250 ms tone is freed at 350 ms and
        // is not cut off; posting to the main looper means callers need no looper of their own.
        Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, toneMs + 100)
    }

    fun triggerAccountLoginSound(context: Context) {
        // Same vibration and tone as triggerSuccess.
        triggerSuccess(context)
    }
}
