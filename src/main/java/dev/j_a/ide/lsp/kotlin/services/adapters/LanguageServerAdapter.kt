/*
 * Presents an lsp4j language server through suspend methods. Each lifecycle call is tagged with a
 * coroutine name and forwarded to the wrapped server. Calls that yield a value go through the base
 * class's get helper, and calls that don't go through its notify helper. The workspace, text
 * document and optional notebook services are each wrapped in their own adapter, built from this
 * adapter's scope, cancellation listener and dispatcher.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingNotebookDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.SetTraceParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Wraps a blocking lsp4j server as suspend calls run on the given dispatcher, by default a view of
 * the IO dispatcher that runs one call at a time, so calls reach the server in the order made.
 */
open class LanguageServerAdapter<T : LanguageServer>(
    delegate: T,
    final override val serverScope: CoroutineScope,
    cancellationListener: CancellationListener = NoOpCancellationListener,
    dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
) : AbstractSuspendingService<T>(delegate, serverScope, cancellationListener, dispatcher), SuspendingLanguageServer<T> {
    /**
     * Each service adapter gets the same dispatcher instance instead of a new one. With the
     * default one-at-a-time dispatcher, this keeps calls to every service in one shared order
     * rather than a separate order per service.
     */
    override val workspaceService: SuspendingWorkspaceService =
        WorkspaceServiceAdapter(delegate.workspaceService, serverScope, cancellationListener, dispatcher)

    override val textDocumentService: SuspendingTextDocumentService =
        TextDocumentServiceAdapter(delegate.textDocumentService, serverScope, cancellationListener, dispatcher)

    /**
     * This stays null when the wrapped server returns no notebook service, so callers must handle
     * its absence instead of expecting an adapter.
     */
    override val notebookDocumentService: SuspendingNotebookDocumentService? =
        delegate.notebookDocumentService?.let {
            NotebookDocumentServiceAdapter(it, serverScope, cancellationListener, dispatcher)
        }

    /**
     * The call goes through get because the server answers with an InitializeResult, which is
     * handed back to the caller unchanged.
     */
    override suspend fun initialize(params: InitializeParams): InitializeResult =
        get(params, CoroutineName("initialize")) { delegate.initialize(params) }

    override suspend fun initialized(params: InitializedParams) {
        notify(params, CoroutineName("initialized")) { delegate.initialized(params) }
    }

    /**
     * Shutdown has no parameters, so null fills the params slot; whatever the server replies, even
     * null, is returned as is.
     */
    override suspend fun shutdown(): Any? =
        get(null, CoroutineName("shutdown")) { delegate.shutdown() }

    override suspend fun exit() {
        // Exit is sent through notify, so the server returns nothing here.
        notify(null, CoroutineName("exit")) { delegate.exit() }
    }

    override suspend fun cancelProgress(params: WorkDoneProgressCancelParams) {
        notify(params, CoroutineName("cancelProgress")) { delegate.cancelProgress(params) }
    }

    override suspend fun setTrace(params: SetTraceParams) {
        notify(params, CoroutineName("setTrace")) { delegate.setTrace(params) }
    }
}
