/*
 * Shows a small floating window over other apps that displays the current download speed and
 * today's data usage, and lets the user start, pause, resume or stop AutoDownloadService from it.
 * onCreate checks the overlay permission, inflates the view, wires the drag and click handlers,
 * adds the window, and then starts a coroutine that follows the download service's state flows.
 * The drag handler and addView share one LayoutParams object, and dragging moves the window by
 * changing its x and y. Companion flags outlive the service: one tells toggle() whether the
 * overlay is showing, and the other keeps the turbo setting between openings.
 */
package com.pririren.simplatform

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class FloatingSpeedOverlayService : Service() {

    private var windowManager: WindowManager? = null
    private var overlayView: View? = null
    /**
     * Created once in initOverlayView and changed in place by the drag handler, so its x and y
     * always give the window's current position.
     */
    private var params: WindowManager.LayoutParams? = null
    lateinit var simHelper: SIMHelper
    /**
     * Uses the Main dispatcher, so the collector below can write to views directly; it is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        // Process-wide flags that live as long as the process, not the service. toggle() reads
        // this one to decide between start and stop, and turbo state carries over when the overlay
        // is reopened. The active flag is snapshot state, so a screen that reads it follows it.
        private var _isOverlayActive by mutableStateOf(false)
        fun isRunning(): Boolean = _isOverlayActive
        val isOverlayActive: Boolean get() = _isOverlayActive

        // Plain field, not snapshot state, so only the overlay's own turbo button shows its
        // changes.
        private var _isTurboActive = false
        val isTurboActive: Boolean get() = _isTurboActive

        fun start(context: Context) {
            val intent = Intent(context, FloatingSpeedOverlayService::class.java)
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, FloatingSpeedOverlayService::class.java)
            context.stopService(intent)
        }

        // The active flag is set only after addView succeeds, so if a start was refused for lack
        // of permission, toggle() will try to start again.
        fun toggle(context: Context) {
            if (_isOverlayActive) stop(context) else start(context)
        }
    }

    override fun onCreate() {
        super.onCreate()
        simHelper = SIMHelper(this)
        // If the permission is missing, the view is never built or observed, and onDestroy then
        // skips removal because overlayView is still null.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return }
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        initOverlayView()
        observeData()
    }

    private fun initOverlayView() {
        overlayView = LayoutInflater.from(this).inflate(R.layout.floating_speed_overlay, null)
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

        // FLAG_NOT_FOCUSABLE lets key input go to the app underneath; with TOP|START gravity,
        // x=100 and y=200 are pixel offsets from the top-left corner.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START; x = 100; y = 200 }

        setupDrag(overlayView!!)
        setupClicks(overlayView!!)

        // Set initial turbo state from companion
        val btnTurbo = overlayView!!.findViewById<TextView>(R.id.overlay_turbo_btn)
        // Brings back a turbo state left over from an earlier opening of the overlay.
        updateTurboButton(btnTurbo)

        windowManager?.addView(overlayView, params)
        // Set after addView, so the flag is true only while a window is actually attached.
        _isOverlayActive = true
    }

    private fun setupDrag(view: View) {
        // If the layout has no overlay_root, the whole inflated view is used as the drag handle.
        val root = view.findViewById<View>(R.id.overlay_root) ?: view
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop.toFloat()
        // These locals are captured by the listener and keep their values from one touch event to
        // the next; ACTION_DOWN resets them.
        var startX = 0f; var startY = 0f; var offX = 0; var offY = 0; var lx = 0; var ly = 0
        var movedEnough = false

        root.setOnTouchListener { v, ev ->
            val p = params ?: return@setOnTouchListener false
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = ev.rawX; startY = ev.rawY; offX = p.x; offY = p.y; lx = p.x; ly = p.y
                    movedEnough = false; true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - startX; val dy = ev.rawY - startY
                    // Dragging starts only once either axis passes the slop. For example, with a
                    // slop of 8 px, a 5 px move does nothing, while a 10 px move starts the drag
                    // and the window jumps the full 10 px.
                    if (!movedEnough && (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop)) movedEnough = true
                    if (movedEnough) {
                        // The position is the start position plus the finger's total travel. For
                        // example, offX=100 and dx=37.6 give nx=137.
                        val nx = (offX + dx).toInt(); val ny = (offY + dy).toInt()
                        // Skips updateViewLayout when the whole-pixel position is unchanged, which
                        // avoids a layout pass on sub-pixel moves.
                        if (nx != lx || ny != ly) { p.x = nx; p.y = ny; lx = nx; ly = ny
                            try { windowManager?.updateViewLayout(overlayView, p) } catch (_: Exception) {}
                        }
                    }; true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A touch that never passed the slop is passed on as a click on the root view.
                    if (!movedEnough) v.performClick(); movedEnough = false; true
                }
                else -> false
            }
        }
    }

    private fun setupClicks(view: View) {
        val btnAction = view.findViewById<TextView>(R.id.overlay_action_btn)
        val btnTurbo = view.findViewById<TextView>(R.id.overlay_turbo_btn)
        val btnClose = view.findViewById<View>(R.id.overlay_close_btn)

        btnAction.setOnClickListener {
            SoundHapticHelper.triggerHaptic(this)
            // Goes through three states: when not running, it starts with a limit of 1024³ =
            // 1,073,741,824 bytes; when paused, it resumes; when running, it pauses.
            if (!AutoDownloadService.isRunning.value) {
                AutoDownloadService.start(this, 1024L * 1024L * 1024L)
            } else if (AutoDownloadService.isPaused.value) {
                AutoDownloadService.resume(this)
            } else {
                AutoDownloadService.pause(this)
            }
        }

        // Returns false when nothing is running, so the long press is not consumed.
        btnAction.setOnLongClickListener {
            SoundHapticHelper.triggerHaptic(this)
            if (AutoDownloadService.isRunning.value) {
                AutoDownloadService.stop(this)
                true
            } else false
        }

        btnTurbo.setOnClickListener {
            SoundHapticHelper.triggerHaptic(this)
            _isTurboActive = !_isTurboActive
            updateTurboButton(btnTurbo)
        }

        btnClose.setOnClickListener {
            SoundHapticHelper.triggerHaptic(this)
            // stopSelf leads to onDestroy, which removes the window and clears the active flag.
            stopSelf()
        }
    }

    /**
     * Sets the text, one of two fixed ARGB text colours and the background drawable from the
     * shared turbo flag.
     */
    private fun updateTurboButton(btnTurbo: TextView) {
        if (_isTurboActive) {
            btnTurbo.text = "⚡ TURBO"
            btnTurbo.setTextColor(0xFFFBBF24.toInt())
            btnTurbo.setBackgroundResource(R.drawable.overlay_badge_active_bg)
        } else {
            btnTurbo.text = "TURBO"
            btnTurbo.setTextColor(0xFF94A3B8.toInt())
            btnTurbo.setBackgroundResource(R.drawable.overlay_badge_bg)
        }
    }

    private fun observeData() {
        val view = overlayView ?: return
        val speedTv = view.findViewById<TextView>(R.id.overlay_speed_tv)
        val usageTv = view.findViewById<TextView>(R.id.overlay_usage_tv)
        val actionBtn = view.findViewById<TextView>(R.id.overlay_action_btn)
        val turboBtn = view.findViewById<TextView>(R.id.overlay_turbo_btn)

        updateTurboButton(turboBtn)

        serviceScope.launch {
            // sessionDownloadedBytes is dropped from the result, but each change to it still
            // re-runs the block, which refreshes today's usage as bytes arrive.
            combine(
                AutoDownloadService.isRunning,
                AutoDownloadService.isPaused,
                AutoDownloadService.downloadSpeedBps,
                AutoDownloadService.sessionDownloadedBytes
            ) { r, p, s, d -> Triple(r, p, s) }.collect { (r, p, s) ->
                val speed = if (r && !p) s else 0L
                speedTv.text = "${formatBytes(speed)}/s"

                // The label follows the same three states as the click handler, so it names what a
                // tap will do next.
                if (!r) {
                    actionBtn.text = getString(R.string.floating_overlay_start)
                    actionBtn.setBackgroundResource(R.drawable.overlay_btn_green_bg)
                }
                else if (p) {
                    actionBtn.text = getString(R.string.floating_overlay_resume)
                    actionBtn.setBackgroundResource(R.drawable.overlay_btn_green_bg)
                }
                else {
                    actionBtn.text = getString(R.string.floating_overlay_pause)
                    actionBtn.setBackgroundResource(R.drawable.overlay_btn_orange_bg)
                }

                try {
                    // Local midnight today. Milliseconds are not cleared, so the start can fall up
                    // to 999 ms after midnight.
                    val todayStart = java.util.Calendar.getInstance().apply {
                        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0)
                    }.timeInMillis
                    val now = System.currentTimeMillis()
                    val allSims = simHelper.getActiveSims()
                    val activeDataSubId = simHelper.getActiveDataSubscriptionId()
                    // Chooses the SIM in this order: the one matching the active data
                    // subscription, then one marked data-active, then the first SIM.
                    val activeSim = allSims.find { it.subscriptionId == activeDataSubId }
                        ?: allSims.firstOrNull { it.isDataActive } ?: allSims.firstOrNull()
                    // Adds the receive and transmit bytes of both parts of the pair; with no SIM,
                    // today's Wi-Fi traffic is used instead.
                    val usage = if (activeSim != null) {
                        val su = simHelper.getSimUsage(activeSim.subscriptionId, todayStart, now)
                        su.first.rxBytes + su.first.txBytes + su.second.rxBytes + su.second.txBytes
                    } else { val w = simHelper.getWifiTraffic(todayStart, now); w.rxBytes + w.txBytes }
                    usageTv.text = getString(R.string.floating_overlay_today, formatBytes(usage))
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * The service is only started and stopped, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Clearing the flag and cancelling the scope first stops the collector from writing to
        // views while the window is being removed.
        _isOverlayActive = false
        serviceScope.cancel()
        overlayView?.let { try { windowManager?.removeView(it) } catch (_: Exception) {}; overlayView = null }
        super.onDestroy()
    }
}
