/*
 * Describes how often Rive renders a scene, either with no limit or capped at a frame rate whose
 * frame period is derived once.
 */
package app.rive

import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/**
 * The frame rate at which Rive renders a scene.
 */
public sealed interface RiveFrameRate {
    public object Unbounded : RiveFrameRate

    /**
     * Render at a frame rate capped at [framesPerSecond].
     *
     * @throws IllegalArgumentException if [framesPerSecond] is not finite or is not greater than
     *   zero.
     */
    public data class Capped(val framesPerSecond: Float) : RiveFrameRate {
        init {
            require(framesPerSecond.isFinite() && framesPerSecond > 0) {
                "framesPerSecond must be finite and greater than zero."
            }
        }

        // Declared outside the primary constructor, so it takes no part in equality or copy.
        internal val period: Duration = (1_000_000_000.0 / framesPerSecond).roundToLong()
            .coerceAtLeast(1L).nanoseconds
    }
}
