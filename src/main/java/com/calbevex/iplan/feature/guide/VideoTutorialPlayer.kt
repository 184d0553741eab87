/*
 * Plays a raw video resource on a TextureView, muted and looping, and reports through onWatched,
 * at most once, that it has been watched. attach makes this the view's surface listener and
 * prepares a MediaPlayer once a SurfaceTexture exists. Preparation is asynchronous and ends in
 * finishPreparation. pause and resume record their intent in resumed and act only when ready.
 * Releasing keeps the position for the next surface, while failed stays set and blocks further
 * preparation.
 */
package com.calbevex.iplan.feature.guide

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Playback position, in milliseconds, from which the video counts as watched.
 */
private const val WatchedThresholdMs = 1_000

class VideoTutorialPlayer(
    private val video: Int,
    private val onWatched: () -> Unit
) : TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var view: TextureView? = null
    private var ready = false
    /**
     * Saved by releasePlayback; for example, 4200 makes the next preparation seek to 4.2 s before
     * starting.
     */
    private var resumePositionMs = 0
    private var resumed = false
    private var reachedThreshold = false
    /**
     * Compose state, so observers redraw; it turns true when the first frame is rendered.
     */
    var hasFrame by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    fun attach(textureView: TextureView) {
        view = textureView
        textureView.surfaceTextureListener = this
        if (textureView.isAvailable) {
            textureView.surfaceTexture?.let { prepare(textureView, it) }
        }
    }

    fun detach(textureView: TextureView) {
        // A detach from a view other than the attached one is ignored, so it cannot release the
        // current playback.
        if (view !== textureView) return
        textureView.surfaceTextureListener = null
        view = null
        releasePlayback()
    }

    fun resume() {
        resumed = true
        if (ready) player?.start()
    }

    fun pause() {
        resumed = false
        if (ready) player?.pause()
    }

    /**
     * Returns true once nothing more can change: the threshold was reached or playback failed.
     * Progress only counts when the player is prepared and resumed, shows a frame, has a known
     * duration and has played at least 1000 ms.
     */
    fun recordProgress(): Boolean {
        if (reachedThreshold || failed) return true
        val current = player ?: return false
        if (ready && resumed && hasFrame && current.duration > 0 && current.currentPosition >= WatchedThresholdMs) {
            reachedThreshold = true
            onWatched()
            return true
        }
        return false
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        view?.let { prepare(it, texture) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    /**
     * Returning true lets the TextureView release the SurfaceTexture; the player and Surface are
     * released here.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        releasePlayback()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        hasFrame = true
    }

    private fun prepare(textureView: TextureView, texture: SurfaceTexture) {
        // Stops a second player when attach and onSurfaceTextureAvailable both fire, and stops any
        // retry after a failure.
        if (player != null || failed) return
        val videoSurface = Surface(texture).also { surface = it }
        val mediaPlayer = MediaPlayer().also { player = it }
        val configured = runCatching {
            mediaPlayer.setSurface(videoSurface)
            textureView.resources.openRawResourceFd(video).use { descriptor ->
                mediaPlayer.setDataSource(descriptor)
            }
            // Each callback checks that it comes from the current player, because releasePlayback
            // clears player.
            mediaPlayer.setOnErrorListener { failedPlayer, _, _ ->
                if (player === failedPlayer) failPlayback()
                true
            }
            mediaPlayer.setOnSeekCompleteListener { preparedPlayer ->
                if (player === preparedPlayer) finishPreparation(preparedPlayer)
            }
            mediaPlayer.setOnPreparedListener { preparedPlayer ->
                if (player !== preparedPlayer) return@setOnPreparedListener
                preparedPlayer.isLooping = true
                preparedPlayer.setVolume(0f, 0f)
                // Restore the earlier position first; playback starts once the seek completes
                if (resumePositionMs > 0) preparedPlayer.seekTo(resumePositionMs.toLong(), MediaPlayer.SEEK_CLOSEST)
                else finishPreparation(preparedPlayer)
            }
            mediaPlayer.prepareAsync()
        }
        if (configured.isFailure) failPlayback()
    }

    private fun finishPreparation(media: MediaPlayer) {
        ready = true
        if (resumed) media.start()
    }

    private fun failPlayback() {
        failed = true
        releasePlayback()
    }

    private fun releasePlayback() {
        val currentPlayer = player
        // The position is kept only from a prepared player that has not failed. failPlayback sets
        // failed first, so the earlier value stays.
        if (currentPlayer != null && ready && !failed) resumePositionMs = currentPlayer.currentPosition
        player = null
        ready = false
        hasFrame = false
        currentPlayer?.release()
        surface?.release()
        surface = null
    }
}
