/*
 * Exposes an lsp4j notebook document service as suspend calls. Each of its four notebook events is
 * passed through the base class's notify helper with a coroutine name and forwarded unchanged to
 * the wrapped service. None of the events returns a result.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingNotebookDocumentService

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.DidChangeNotebookDocumentParams
import org.eclipse.lsp4j.DidCloseNotebookDocumentParams
import org.eclipse.lsp4j.DidOpenNotebookDocumentParams
import org.eclipse.lsp4j.DidSaveNotebookDocumentParams
import org.eclipse.lsp4j.services.NotebookDocumentService

/**
 * LanguageServerAdapter builds this with its own scope, listener and dispatcher, so notebook
 * events share that dispatcher with the server's other services.
 */
class NotebookDocumentServiceAdapter(
    delegate: NotebookDocumentService,
    scope: CoroutineScope,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher
) : AbstractSuspendingService<NotebookDocumentService>(delegate, scope, cancellationListener, dispatcher),
    SuspendingNotebookDocumentService {
    /**
     * The coroutine name matches the event, so each notify call can be told apart by name.
     */
    override suspend fun didOpen(params: DidOpenNotebookDocumentParams) {
        notify(params, CoroutineName("didOpen")) { delegate.didOpen(params) }
    }

    override suspend fun didChange(params: DidChangeNotebookDocumentParams) {
        notify(params, CoroutineName("didChange")) { delegate.didChange(params) }
    }

    override suspend fun didSave(params: DidSaveNotebookDocumentParams) {
        notify(params, CoroutineName("didSave")) { delegate.didSave(params) }
    }

    override suspend fun didClose(params: DidCloseNotebookDocumentParams) {
        notify(params, CoroutineName("didClose")) { delegate.didClose(params) }
    }
}
