/*
 * Keeps one process-wide song queue and sends each listener a fresh copy of it after every change.
 * Songs join at the tail through reserve or at the head through firstReserve, and popNext takes
 * from the head, so a first-reserved song is the next one out.
 */
package com.selrovo.app.data

object SongQueueManager {

    internal val queue = mutableListOf<Song>()
    private val listeners = mutableListOf<QueueListener>()

    interface QueueListener {
        fun onQueueChanged(queue: List<Song>)
    }

    /**
     * A listener that is already registered is ignored. A new listener gets the current queue at
     * once, so it needs no separate first read.
     */
    fun addListener(listener: QueueListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            listener.onQueueChanged(getQueue())
        }
    }

    fun removeListener(listener: QueueListener) {
        listeners.remove(listener)
    }

    fun getQueue(): List<Song> = queue.toList()

    fun getCount(): Int = queue.size

    fun reserve(song: Song) {
        queue.add(song)
        notifyListeners()
    }

    fun firstReserve(song: Song) {
        queue.add(0, song)
        notifyListeners()
    }

    /**
     * An index out of range is ignored and sends no notification.
     */
    fun remove(index: Int) {
        if (index in queue.indices) {
            queue.removeAt(index)
            notifyListeners()
        }
    }

    fun clear() {
        queue.clear()
        notifyListeners()
    }

    fun popNext(): Song? {
        if (queue.isEmpty()) return null
        val next = queue.removeAt(0)
        notifyListeners()
        return next
    }

    private fun notifyListeners() {
        val current = getQueue()
        listeners.forEach { it.onQueueChanged(current) }
    }
}
