package dev.j_a.ide.lsp.kotlin.services

import dev.j_a.ide.lsp.kotlin.Encodable
import java.util.concurrent.CompletableFuture

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Suspending wrapper around an [org.eclipse.lsp4j.services.Endpoint], i.e. the language server or language client API provided by LSP4J.
 * The purpose of this interface is to provide less wordy function signatures for transforming [java.util.concurrent.CompletableFuture] into suspend functions.
 */
interface SuspendingServiceAdapter<S> {
    /**
     * The wrapped LSP4J service; calls through get and notify are applied to this instance.
     */
    val delegate: S

    /**
     * This method applies [serverRequest] to the wrapped service and awaits the returned [java.util.concurrent.CompletableFuture].
     * It can be called directly as `myServer.get { someServerCall() }`.
     */
    suspend fun <T> get(params: Encodable? = null, coroutineContext: CoroutineContext = EmptyCoroutineContext, serverRequest: S.() -> CompletableFuture<T>): T

    /**
     * Notification counterpart of get: runs serverNotification on the wrapped service without
     * awaiting a reply, so no error from the other side reaches the caller.
     */
    fun notify(params: Encodable? = null, coroutineContext: CoroutineContext = EmptyCoroutineContext, serverNotification: S.() -> Unit)
}
