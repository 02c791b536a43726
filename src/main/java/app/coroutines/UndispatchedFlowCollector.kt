/*
 * Forwards each emitted value to a downstream collector through withContextUndispatched, using the
 * given context and its thread context state. The Suppress annotation allows use of internal
 * kotlinx.coroutines declarations such as threadContextElements.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

/**
 * Collector that emits each value to the downstream collector in [context] without dispatching.
 */
internal class UndispatchedFlowCollector<in T>(
    collector: FlowCollector<T>,
    context: CoroutineContext
) : FlowCollector<T> {

    private val context = context
    private val emitRef: suspend (T) -> Unit = { value -> collector.emit(value) }
    /**
     * Computed once here rather than on every emit.
     */
    private val threadContextState = threadContextElements(context)

    override suspend fun emit(value: T) {
        withContextUndispatched(context, value, threadContextState, emitRef)
    }
}
