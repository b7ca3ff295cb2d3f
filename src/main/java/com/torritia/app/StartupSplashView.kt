/*
 * Builds a white full-screen splash with a muted, looping video above a tagline and a version
 * line, and calls onMinimumDisplayComplete once the artwork has been shown long enough. A white
 * cover hides the video until its first frame renders; revealVideo then removes the cover and
 * restarts the minimum time in SplashDisplayTime. start, pause and the window hooks all route
 * through playIfVisible, pauseVideo and updateMinimumDisplay, which check canShowArtwork, so time
 * counts only while the view is active, attached and shown. Any media error switches to
 * showFallback, which keeps the white cover up while the timer keeps running. release runs on
 * detach, and after it, start and the window hooks do nothing.
 */
package com.torritia.app

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

class StartupSplashView(context: Context) : FrameLayout(context) {
    /**
     * Posted with the remaining time; it re-runs the check, which either fires the callback or
     * posts itself again.
     */
    private val checkMinimumDisplay = Runnable { updateMinimumDisplay() }
    private val video = VideoView(context)
    private val videoCover = View(context)
    private val displayTime = SplashDisplayTime()
    /**
     * This can fire more than once, for example on a later start or a visibility change after the
     * time has already run out; release clears it.
     */
    var onMinimumDisplayComplete: (() -> Unit)? = null

    private var active = false
    private var initialized = false
    private var released = false
    private var prepared = false
    private var frameRendered = false
    /**
     * After the first load, later plays start the prepared player instead of setting the source
     * again.
     */
    private var sourceSet = false
    /**
     * This is never cleared, so canPlay stays false and only the cover shows from then on.
     */
    private var videoFailed = false

    init {
        setBackgroundColor(Color.WHITE)
        isClickable = true
        isFocusable = true
        layoutDirection = LAYOUT_DIRECTION_RTL

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(24), dp(24), dp(28))
        }

        val videoFrame = FrameLayout(context)
        // The video is decorative: no audio focus, no screen lock, hidden from accessibility.
        video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        video.keepScreenOn = false
        video.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        videoFrame.addView(video, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ))

        // Keeps the video surface out of sight until a frame has rendered.
        videoCover.setBackgroundColor(Color.WHITE)
        videoCover.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        videoFrame.addView(
            videoCover,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        content.addView(
            videoFrame,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        content.addView(
            TextView(context).apply {
                text = context.getString(R.string.splash_tagline)
                textSize = 19f
                gravity = Gravity.CENTER
                textDirection = View.TEXT_DIRECTION_RTL
                setTextColor(Color.rgb(67, 64, 90))
                setPadding(0, dp(16), 0, 0)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        content.addView(
            TextView(context).apply {
                // The version is wrapped in left-to-right isolate marks so its digits and dots
                // keep their order inside right-to-left text.
                text = context.getString(
                    R.string.splash_version,
                    "\u2066${BuildConfig.VERSION_NAME}\u2069"
                )
                textSize = 13f
                gravity = Gravity.CENTER
                textDirection = View.TEXT_DIRECTION_RTL
                setTextColor(Color.rgb(107, 114, 128))
                setPadding(0, dp(12), 0, 0)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Preparing only mutes the player, loops it and marks it ready; playback starts only if
        // playIfVisible still allows it.
        video.setOnPreparedListener { player ->
            if (released) return@setOnPreparedListener
            try {
                player.setVolume(0f, 0f)
                player.setScreenOnWhilePlaying(false)
                player.isLooping = true
                prepared = true
                playIfVisible()
            } catch (_: RuntimeException) {
                showFallback()
            }
        }
        video.setOnInfoListener { _, what, _ ->
            if (!released && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // frameRendered stays true, so if the view cannot play now, a later playIfVisible
                // reveals the video.
                frameRendered = true
                if (canPlay()) revealVideo()
            }
            false
        }
        video.setOnErrorListener { _, _, _ ->
            if (!released) showFallback()
            // Returning true marks the error as handled, so VideoView takes no further action on
            // it.
            true
        }
        initialized = true
    }

    fun start() {
        if (released) return
        active = true
        playIfVisible()
        updateMinimumDisplay()
    }

    fun pause() {
        active = false
        updateMinimumDisplay()
        pauseVideo()
    }

    fun hasMetMinimumDisplay(): Boolean =
        canShowArtwork() && displayTime.remainingAt(SystemClock.uptimeMillis()) == 0L

    fun release() {
        if (released) return
        released = true
        // The pending check and the callback are cleared first, so no completion can fire after
        // release.
        removeCallbacks(checkMinimumDisplay)
        onMinimumDisplayComplete = null
        active = false
        prepared = false
        // Listeners are detached before stopping, so no prepared, info or error callback touches
        // the released view.
        video.setOnPreparedListener(null)
        video.setOnInfoListener(null)
        video.setOnErrorListener(null)
        try {
            video.stopPlayback()
        } catch (_: RuntimeException) {
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (initialized) {
            playIfVisible()
            updateMinimumDisplay()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (initialized && !released) {
            if (visibility == VISIBLE) playIfVisible() else pauseVideo()
            updateMinimumDisplay()
        }
    }

    override fun onDetachedFromWindow() {
        // Detaching is final; if the view is re-attached, it neither plays nor counts time.
        release()
        super.onDetachedFromWindow()
    }

    /**
     * isShown also covers hidden ancestors, while windowVisibility covers the window itself.
     */
    private fun canShowArtwork(): Boolean = active &&
        !released &&
        isAttachedToWindow &&
        isShown &&
        windowVisibility == VISIBLE

    private fun canPlay(): Boolean = canShowArtwork() && !videoFailed

    private fun revealVideo() {
        // Only the first reveal restarts the timer; later calls return here.
        if (videoCover.visibility == GONE) return
        videoCover.visibility = GONE
        // The minimum display time starts over once the first video frame is shown.
        displayTime.startVideo(SystemClock.uptimeMillis())
        updateMinimumDisplay()
    }

    private fun updateMinimumDisplay() {
        // The pending check is dropped first, so at most one is ever posted.
        removeCallbacks(checkMinimumDisplay)
        if (released) return
        val now = SystemClock.uptimeMillis()
        val shouldAdvance = canShowArtwork()
        // This runs on every call: it banks elapsed time when the artwork hides and starts the
        // clock when it appears; for example, hiding 3000 ms after the reveal leaves 1000 ms.
        displayTime.setVisible(shouldAdvance, now)
        if (!shouldAdvance) return

        val remaining = displayTime.remainingAt(now)
        if (remaining == 0L) {
            onMinimumDisplayComplete?.invoke()
            return
        }
        postDelayed(checkMinimumDisplay, remaining)
    }

    private fun playIfVisible() {
        if (!canPlay()) return
        try {
            // The first allowed play only loads the source; the prepared listener then calls back
            // here to start playback.
            if (!sourceSet) {
                sourceSet = true
                video.setVideoURI(
                    Uri.parse("android.resource://${context.packageName}/${R.raw.splash}")
                )
            } else if (prepared) {
                video.start()
                if (frameRendered) revealVideo()
            }
        } catch (_: RuntimeException) {
            showFallback()
        }
    }

    private fun pauseVideo() {
        if (released) return
        try {
            video.pause()
        } catch (_: RuntimeException) {
        }
    }

    private fun showFallback() {
        videoFailed = true
        prepared = false
        // With the cover visible and playback stopped, the minimum time keeps counting on the
        // plain white background.
        videoCover.visibility = VISIBLE
        video.visibility = GONE
        try {
            video.stopPlayback()
        } catch (_: RuntimeException) {
        }
    }

    private fun dp(value: Int): Int {
        // The result is truncated, for example 24 dp at density 2.625 gives 63 px.
        return (value * resources.displayMetrics.density).toInt()
    }
}
