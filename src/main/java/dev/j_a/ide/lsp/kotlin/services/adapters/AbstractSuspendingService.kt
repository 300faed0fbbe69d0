/*
 * Bridges CompletableFuture-based LSP4J calls into coroutines. get suspends until a request future
 * finishes, while notify starts the notification in a new coroutine on the shared scope. Both run
 * on the dispatcher combined with the caller's context. Both report the work-done token of a
 * cancelled call to the listener. Both wrap other failures with the coroutine's name when one is
 * set. Equality and hashing cover all four constructor values.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingServiceAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.WorkDoneProgressParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public abstract class AbstractSuspendingService<S : Any>(
    override val delegate: S,
    protected val scope: CoroutineScope,
    public val cancellationListener: CancellationListener,
    protected val dispatcher: CoroutineDispatcher,
) : SuspendingServiceAdapter<S> {

    override suspend fun <T> get(
        params: Any?,
        coroutineContext: CoroutineContext,
        serverRequest: S.() -> CompletableFuture<T>,
    ): T {
        // The passed context is added after the dispatcher, so a dispatcher inside it replaces the
        // one given here.
        return withContext(dispatcher + coroutineContext) {
            try {
                delegate.serverRequest().await()
            } catch (ex: CancellationException) {
                (params as? WorkDoneProgressParams)?.workDoneToken?.let {
                    cancellationListener.requestCancelled(it)
                }
                // Rethrown unchanged so cancellation keeps propagating to the caller.
                throw ex
            } catch (ex: Exception) {
                // the name is taken from the running coroutine, not from the passed context
                val name = currentCoroutineContext()[CoroutineName]?.name
                // Without a CoroutineName the original exception is rethrown as is. For example, a
                // ResponseErrorException in a coroutine named "hover" becomes a
                // DetailedResponseErrorException whose message starts with "Error handling
                // [hover]".
                if (name != null) {
                    when (ex) {
                        is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", ex)
                        is CompletionException -> throw CompletionException("Error handling [$name]", ex)
                        else -> throw RuntimeException("Error in $name", ex)
                    }
                }
                throw ex
            }
        }
    }

    /**
     * Returns at once, so failures go to the scope's exception handling, not to the caller.
     */
    override fun notify(
        params: Any?,
        coroutineContext: CoroutineContext,
        serverNotification: S.() -> Unit,
    ) {
        // The notification runs directly on the delegate, with no future to await.
        scope.launch(dispatcher + coroutineContext) {
            try {
                delegate.serverNotification()
            } catch (ex: CancellationException) {
                (params as? WorkDoneProgressParams)?.workDoneToken?.let {
                    // NonCancellable gives the listener call an active context even though this
                    // coroutine is already cancelled.
                    withContext(NonCancellable) {
                        cancellationListener.requestCancelled(it)
                    }
                }
                throw ex
            } catch (ex: Exception) {
                val name = currentCoroutineContext()[CoroutineName]?.name
                if (name != null) {
                    when (ex) {
                        is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", ex)
                        is CompletionException -> throw CompletionException("Error handling [$name]", ex)
                        else -> throw RuntimeException("Error in $name", ex)
                    }
                }
                throw ex
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AbstractSuspendingService<*>

        // Compares the same four values that hashCode combines, keeping the two consistent.
        if (delegate != other.delegate) return false
        if (scope != other.scope) return false
        if (cancellationListener != other.cancellationListener) return false
        if (dispatcher != other.dispatcher) return false

        return true
    }

    override fun hashCode(): Int {
        var result = delegate.hashCode()
        result = 31 * result + scope.hashCode()
        result = 31 * result + cancellationListener.hashCode()
        result = 31 * result + dispatcher.hashCode()
        return result
    }
}
