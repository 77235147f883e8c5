/*
 * Reads stored preferences from a file as a hand-driven coroutine, and an AtomicBoolean stops new
 * reads once the source is closed. The first attempt opens and parses the file. A
 * FileNotFoundException from that attempt drops to an existence check, which reads the file again
 * if it exists and otherwise returns empty preferences. The frame's label records which read is
 * pending. Its first and second fields carry the owner and the open stream across a suspension, so
 * the resumed branch can close the right stream.
 */
package unnamed

import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.emptyPreferences
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean
import okio.buffer
import okio.source

open class FileSource(@JvmField val file: File?) : androidx.datastore.core.Closeable {

    /**
     * Set only by close and never cleared. read checks it only when starting at label 0, so a read
     * that is being resumed still finishes.
     */
    @JvmField
    val closed: AtomicBoolean = AtomicBoolean(false)

    final override fun close() {
        closed.set(true)
    }

    companion object {
        /**
         * Reads the file. If it cannot be opened, it is read again when it exists;
         * otherwise an empty value is returned.
         */
        @JvmStatic
        fun read(source: FileSource?, continuation: Continuation?): Any? {
            val frame: FileReadFrame
            // A set high bit in label marks a frame being resumed: the bit is removed and the
            // saved frame is reused. Otherwise a new frame wraps the caller's continuation.
            if (continuation is FileReadFrame && (continuation.label and Int.MIN_VALUE) != 0) {
                continuation.label = continuation.label - Int.MIN_VALUE
                frame = continuation
            } else {
                frame = FileReadFrame(source, continuation)
            }
            val result = frame.result
            val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
            var owner = source
            when (frame.label) {
                0 -> {
                    ResultKt.throwOnFailure(result)
                    if (owner!!.closed.get()) {
                        error("This scope has already been closed.")
                    }
                    try {
                        val stream = FileInputStream(owner.file)
                        val value: Any?
                        try {
                            frame.first = owner
                            frame.second = stream
                            // Label 1 is stored before the parse so that a resume closes this
                            // stream and returns the parsed value rather than reopening the file.
                            frame.label = 1
                            value = callSuspending(frame) { PreferencesSerializer.readFrom(stream.source().buffer()) }
                        } catch (e: Throwable) {
                            // Any read failure closes the stream before it propagates. Only a
                            // FileNotFoundException is then absorbed, by the outer catch.
                            CloseableKt.closeFinally(stream, e)
                            throw e
                        }
                        if (value === suspended) {
                            return suspended
                        }
                        CloseableKt.closeFinally(stream, null)
                        return value
                    } catch (e: FileNotFoundException) {
                        // handled by the existence check below
                    }
                }
                1 -> {
                    val stream = frame.second
                    // The owner is taken back from the frame so the existence fallback below still
                    // has a file to check.
                    owner = frame.first as FileSource?
                    try {
                        try {
                            ResultKt.throwOnFailure(result)
                        } catch (e: Throwable) {
                            CloseableKt.closeFinally(stream, e)
                            throw e
                        }
                        CloseableKt.closeFinally(stream, null)
                        return result
                    } catch (e: FileNotFoundException) {
                        // handled by the existence check below
                    }
                }
                2 -> {
                    // This second read has no fallback: a failure closes the stream and
                    // propagates.
                    val closeable = frame.first as Closeable?
                    try {
                        ResultKt.throwOnFailure(result)
                    } catch (e: Throwable) {
                        CloseableKt.closeFinally(closeable, e)
                        throw e
                    }
                    CloseableKt.closeFinally(closeable, null)
                    return result
                }
                else -> {
                    error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Reached only after a FileNotFoundException at label 0 or 1. A file that is still
            // missing yields empty preferences instead of an error.
            if (owner!!.file!!.exists()) {
                val stream = FileInputStream(owner.file)
                val value: Any?
                try {
                    frame.first = stream
                    // Label 2 needs only the stream, so second is cleared.
                    frame.second = null
                    frame.label = 2
                    value = callSuspending(frame) { PreferencesSerializer.readFrom(stream.source().buffer()) }
                } catch (e: Throwable) {
                    CloseableKt.closeFinally(stream, e)
                    throw e
                }
                if (value === suspended) {
                    return suspended
                }
                CloseableKt.closeFinally(stream, null)
                return value
            }
            return emptyPreferences()
        }
    }
}
