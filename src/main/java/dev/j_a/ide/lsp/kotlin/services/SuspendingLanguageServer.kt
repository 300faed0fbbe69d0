/*
 * Describes an LSP server driven by suspend functions. Lifecycle, tracing and progress
 * cancellation are declared here, and document, workspace and notebook work goes through separate
 * service objects.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.SetTraceParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.services.LanguageServer

@Suppress("FunctionName")
interface SuspendingLanguageServer<T : LanguageServer> : SuspendingServiceAdapter<T> {
    /**
     * Narrows the adapter's delegate to the concrete LanguageServer type T.
     */
    override val delegate: T
    val serverScope: CoroutineScope
    val textDocumentService: SuspendingTextDocumentService
    val workspaceService: SuspendingWorkspaceService
    /**
     * Nullable, so callers must check it before sending notebook notifications.
     */
    val notebookDocumentService: SuspendingNotebookDocumentService?

    suspend fun initialize(params: InitializeParams): InitializeResult

    /**
     * Under LSP, initialized follows the initialize result, and shutdown must precede exit.
     */
    suspend fun initialized(params: InitializedParams)

    suspend fun shutdown(): Any?

    suspend fun exit()

    suspend fun cancelProgress(params: WorkDoneProgressCancelParams)

    suspend fun setTrace(params: SetTraceParams)
}
