package com.selrovo.app.audio

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Scores the singer from the microphone against the song's timed syllables.
 *
 * A syllable counts as sung when the microphone level (RMS of a buffer) during its time window
 * rises above a silence threshold. The score runs from 50 (nothing heard) to 100 (every
 * syllable heard). Songs without lyrics fall back to the share of voiced microphone buffers.
 * Without the RECORD_AUDIO permission nothing is heard, so the score stays at the floor.
 */
class KaraokeScoreEngine(private val activity: Activity) {

    data class ScoreResult(
        val totalScore: Int,
        val comment: String
    )

    private val lock = Any()
    private var syllables: List<TimedSyllable> = emptyList()
    private var heard = BooleanArray(0)
    private var nextIndex = 0
    private var judgedCount = 0
    private var sungCount = 0
    private var lastPositionMs = 0L

    // Written by the microphone thread, read and reset under lock.
    private var peakLevel = 0.0
    private var buffersTotal = 0
    private var buffersVoiced = 0

    @Volatile private var recording = false
    private var micThread: Thread? = null

    fun startSong(song: ParsedKaraokeSong) {
        stopMic()
        syllables = song.lines.flatMap { it.syllables }.filter { it.text.isNotBlank() }.sortedBy { it.startMs }
        heard = BooleanArray(syllables.size)
        nextIndex = 0
        judgedCount = 0
        sungCount = 0
        lastPositionMs = 0L
        synchronized(lock) {
            peakLevel = 0.0
            buffersTotal = 0
            buffersVoiced = 0
        }
        startMic()
    }

    fun updatePosition(positionMs: Long) {
        // The loudest level since the previous update belongs to the interval (from, positionMs].
        val level = synchronized(lock) { peakLevel.also { peakLevel = 0.0 } }
        val from = lastPositionMs
        lastPositionMs = positionMs
        if (positionMs < from) return

        if (level > SILENCE_RMS) {
            var i = nextIndex
            while (i < syllables.size && syllables[i].startMs <= positionMs) {
                if (syllables[i].endMs >= from) heard[i] = true
                i++
            }
        }
        // Every syllable whose window the position has passed is judged once.
        while (nextIndex < syllables.size && syllables[nextIndex].endMs <= positionMs) {
            judgedCount++
            if (heard[nextIndex]) sungCount++
            nextIndex++
        }
    }

    fun stopSong(): ScoreResult {
        stopMic()
        val share = if (judgedCount > 0) {
            sungCount.toDouble() / judgedCount
        } else synchronized(lock) {
            if (buffersTotal > 0) buffersVoiced.toDouble() / buffersTotal else 0.0
        }
        val totalScore = (MIN_SCORE + share * (100 - MIN_SCORE)).roundToInt().coerceIn(MIN_SCORE, 100)
        val comment = when {
            totalScore >= 90 -> "Excellent! Superstar ka!"
            totalScore >= 75 -> "Great job! Ang galing!"
            else -> "Keep practicing! Kaya mo 'yan!"
        }
        return ScoreResult(totalScore, comment)
    }

    private fun startMic() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return
        val chunk = SAMPLE_RATE / 20 // 50 ms of samples per level reading
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, chunk * 2 * 4))
        } catch (e: Exception) {
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return
        }
        try {
            rec.startRecording()
        } catch (e: Exception) {
            rec.release()
            return
        }
        recording = true
        micThread = Thread {
            val buf = ShortArray(chunk)
            // The microphone is let go when the song stops or the activity is destroyed.
            while (recording && !activity.isDestroyed) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0) continue
                var sum = 0.0
                for (i in 0 until n) {
                    val s = buf[i] / 32768.0
                    sum += s * s
                }
                val rms = sqrt(sum / n)
                synchronized(lock) {
                    if (rms > peakLevel) peakLevel = rms
                    buffersTotal++
                    if (rms > SILENCE_RMS) buffersVoiced++
                }
            }
            try {
                rec.stop()
            } catch (e: Exception) {
                // already stopped
            }
            rec.release()
        }.apply {
            isDaemon = true
            start()
        }
    }

    private fun stopMic() {
        recording = false
        // Each read returns within one 50 ms chunk, then the thread stops and releases the recorder.
        micThread?.join(500)
        micThread = null
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val MIN_SCORE = 50
        // RMS of full scale; about -34 dBFS, above a quiet room and below a singing voice.
        private const val SILENCE_RMS = 0.02
    }
}
