package androidx.lifecycle

import android.text.InputType
import android.widget.EditText
import kotlin.coroutines.Continuation

/**
 * Helpers for strings and edit fields
 */
object g0_2 {

    @JvmField
    val b = y1.g_2(1, "UNDEFINED")

    /**
     * Resumes the continuation with Unit, running it in place when no dispatch is needed
     */
    @JvmStatic
    fun b(
            continuation: Continuation<Unit>,
            onCancellation: ((Throwable) -> Unit)?) {
        // Only this continuation type gets dispatcher and event-loop handling; any other is
        // resumed directly with Unit.
        if (continuation is b6.c_2<Unit>) {
            val exception = Result.success(Unit).exceptionOrNull()
            // With a cancellation handler the state pairs Unit with it; otherwise the state is
            // Unit.
            val state: Any = if (exception == null) {
                if (onCancellation != null) y5.k_2(Unit, onCancellation) else Unit
            } else {
                y5.j_2(exception)
            }
            val dispatcher = continuation.f
            // When the dispatcher asks for dispatch, the state is stored, e set to 1, and the
            // continuation handed to it.
            if (dispatcher.x()) {
                continuation.h = state
                continuation.e = 1
                continuation.f.w(continuation.context, continuation)
            } else {
                val threadLocal = y5.b1_2.a
                // One event loop per thread, created on first use.
                var eventLoop: y5.g0_2? = threadLocal.get()
                if (eventLoop == null) {
                    eventLoop = y5.b_2(Thread.currentThread())
                    threadLocal.set(eventLoop)
                }
                val useCount = eventLoop.d_4
                // A count at or above 4294967296 (1 shl 32) means an earlier call on this thread
                // added it and is still running, so this continuation is queued rather than run
                // recursively.
                if (useCount >= 4294967296L) {
                    // Already inside an unconfined loop: queue the continuation
                    continuation.h = state
                    continuation.e = 1
                    eventLoop.z(continuation)
                } else {
                    // Every exit path below, including a rethrown fatal error, ends with
                    // eventLoop.y().
                    eventLoop.d_4 = 4294967296L + useCount
                    try {
                        var cancelled = true
                        val job = continuation.context[y5.p0_2.a_2]
                        // A job in the context reporting a() false makes the continuation resume
                        // with the failure from m() instead of Unit.
                        if (job != null && !job.a()) {
                            val cause = job.m()
                            continuation.a(state, cause)
                            continuation.resumeWith(Result.failure(cause))
                        } else {
                            cancelled = false
                        }
                        if (!cancelled) {
                            val delegate = continuation.g
                            val countOrElement = continuation.i
                            val context = delegate.context
                            val oldValue = b6.q_2.c(context, countOrElement)
                            val undispatched: y5.d1_2? = if (oldValue !== b6.q_2.a_5) {
                                e2.x.c(delegate, context)
                            } else {
                                null
                            }
                            try {
                                // The resume runs on the current thread; the finally block
                                // restores the context value even when it throws.
                                continuation.g.resumeWith(Result.success(Unit))
                            } finally {
                                if (undispatched != null) {
                                    throw NullPointerException()
                                }
                                b6.q_2.a(context, oldValue)
                            }
                        }
                        // Runs A() until it returns false.
                        while (eventLoop.A()) {
                        }
                    } catch (e: Throwable) {
                        try {
                            // Errors from the resume go to continuation.h; only an error thrown by
                            // that handler propagates.
                            continuation.h(e, null)
                        } catch (fatal: Throwable) {
                            eventLoop.y()
                            throw fatal
                        }
                    }
                    eventLoop.y()
                }
            }
        } else {
            continuation.resumeWith(Result.success(Unit))
        }
    }

    /**
     * Returns true for null or blank strings
     */
    @JvmStatic
    fun a(value: String?): Boolean {
        // Null and whitespace-only strings both give true because the value is trimmed first.
        return c(value).isNullOrEmpty()
    }

    /**
     * Trims whitespace from a string, or returns null
     * if the string is null
     */
    @JvmStatic
    fun c(value: String?): String? {
        var trimmed: String? = null
        if (value != null)
            trimmed = value.trim()
        return trimmed
    }

    /**
     * Sets the input type for an edit field
     *
     * @param target    The target field
     * @param type      The field type as ordinal + 1
     */
    @JvmStatic
    fun d(target: EditText?, type: Int) {
        r5.f_2.a(type, "type")

        // The field must exist
        if (target == null) {
            // A null field leaves nothing to change.
            return
        }

        // Remove the existing input type to change the field type
        target.inputType = InputType.TYPE_NULL

        // Example: type 16 gives ordinal 15, text class plus password variation, no capitals,
        // NO_SUGGESTIONS and no auto-complete.
        val ordinal = type - 1

        // Add the class and variation for the specific type
        target.inputType = target.inputType or when (ordinal) {

            // Multi-line text
            2 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

            // URI
            3 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

            // Postal address
            4 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS

            // Email
            8 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

            // Name types
            9, 10, 11, 12 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME

            // Telephone
            14 -> InputType.TYPE_CLASS_PHONE

            // Number
            18 -> InputType.TYPE_CLASS_NUMBER

            // Fall back to text
            else -> InputType.TYPE_CLASS_TEXT
        }

        // Hide password entries
        target.inputType = target.inputType or
                (if (ordinal == 15 || ordinal == 16) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0)

        // Capitalization, auto-correct and completion only apply to free text
        target.inputType = target.inputType or
                (if (ordinal != 0 && ordinal != 3 && ordinal != 8 && ordinal != 18
                        && ordinal != 15 && ordinal != 16)
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                else 0)
        // Ordinals 0, 3, 8, 15, 16 and 18 get NO_SUGGESTIONS instead of auto-correct.
        target.inputType = target.inputType or
                (if (ordinal != 0 && ordinal != 3 && ordinal != 8 && ordinal != 18
                        && ordinal != 15 && ordinal != 16)
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        target.inputType = target.inputType or
                (if (ordinal != 0 && ordinal != 3 && ordinal != 8 && ordinal != 18
                        && ordinal != 15 && ordinal != 16)
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                else 0)
    }
}
