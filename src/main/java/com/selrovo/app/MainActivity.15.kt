package com.selrovo.app

import androidx.appcompat.app.AppCompatActivity
import com.selrovo.app.audio.KaraokePlayer
import com.selrovo.app.data.SongQueueManager
import com.selrovo.app.media.BackgroundManager

/**
 * Acts as the listener for player, MTV background and queue callbacks.
 */
class MainActivity : AppCompatActivity(), KaraokePlayer.Listener, BackgroundManager.MtvListener, SongQueueManager.QueueListener {
}
