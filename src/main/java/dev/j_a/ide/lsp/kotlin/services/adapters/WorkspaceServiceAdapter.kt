/*
 * Adapts an lsp4j WorkspaceService to the suspending SuspendingWorkspaceService interface. Each
 * notification goes through notify, and its block calls the delegate directly. Each request goes
 * through get, and its block supplies the answer. Every call also passes its params and a
 * CoroutineName equal to the LSP method name. The delegate, scope, cancellation listener and
 * dispatcher all go to AbstractSuspendingService, and this class keeps no state of its own.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * The four constructor arguments pass unchanged to the base class. This subclass only maps each
 * workspace method onto notify or get.
 */
class WorkspaceServiceAdapter(
    delegate: WorkspaceService,
    scope: CoroutineScope,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : AbstractSuspendingService<WorkspaceService>(delegate, scope, cancellationListener, dispatcher), SuspendingWorkspaceService {
    /**
     * As a notification this returns Unit, so nothing the delegate produces reaches the caller.
     */
    override suspend fun didChangeConfiguration(params: DidChangeConfigurationParams): Unit =
        notify(params, CoroutineName("didChangeConfiguration")) { delegate.didChangeConfiguration(params) }

    override suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit =
        notify(params, CoroutineName("didChangeWatchedFiles")) { delegate.didChangeWatchedFiles(params) }

    /**
     * Unlike the notify blocks, this block calls executeCommand without delegate, so the call
     * resolves against the receiver that get gives the block. The result is Any? because a command
     * may return any value or none.
     */
    override suspend fun executeCommand(params: ExecuteCommandParams): Any? = get(params, CoroutineName("executeCommand")) {
        executeCommand(params)
    }

    /**
     * The whole answer is nullable, so a delegate may answer with no symbols at all.
     */
    override suspend fun symbol(params: WorkspaceSymbolParams): Either<List<SymbolInformation>, List<WorkspaceSymbol>>? = get(params, CoroutineName("symbol")) {
        symbol(params)
    }

    /**
     * The symbol itself is passed to get in the params position, since this request has no
     * separate params wrapper.
     */
    override suspend fun resolveWorkspaceSymbol(workspaceSymbol: WorkspaceSymbol): WorkspaceSymbol? = get(workspaceSymbol, CoroutineName("resolveWorkspaceSymbol")) {
        resolveWorkspaceSymbol(workspaceSymbol)
    }

    override suspend fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit =
        notify(params, CoroutineName("didChangeWorkspaceFolders")) { delegate.didChangeWorkspaceFolders(params) }

    /**
     * Each will* request answers with an optional WorkspaceEdit for the coming file operation, and
     * the matching did* notification below reports that the operation happened.
     */
    override suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit? = get(params, CoroutineName("willCreateFiles")) {
        willCreateFiles(params)
    }

    override suspend fun didCreateFiles(params: CreateFilesParams): Unit =
        notify(params, CoroutineName("didCreateFiles")) { delegate.didCreateFiles(params) }

    override suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit? = get(params, CoroutineName("willRenameFiles")) {
        willRenameFiles(params)
    }

    override suspend fun didRenameFiles(params: RenameFilesParams): Unit =
        notify(params, CoroutineName("didRenameFiles")) { delegate.didRenameFiles(params) }

    override suspend fun willDeleteFiles(params: DeleteFilesParams): WorkspaceEdit? = get(params, CoroutineName("willDeleteFiles")) {
        willDeleteFiles(params)
    }

    override suspend fun didDeleteFiles(params: DeleteFilesParams): Unit =
        notify(params, CoroutineName("didDeleteFiles")) { delegate.didDeleteFiles(params) }

    /**
     * The workspace-wide diagnostic report is nullable like the other request results.
     */
    override suspend fun diagnostic(params: WorkspaceDiagnosticParams): WorkspaceDiagnosticReport? = get(params, CoroutineName("diagnostic")) {
        diagnostic(params)
    }
}
