/*
 * Declares the workspace side of a language server as suspend functions mirroring the LSP4J
 * WorkspaceService requests and notifications, typed as an adapter over that service. Request
 * methods return a result that may be null, while the did* notifications return nothing.
 */
package dev.j_a.ide.lsp.kotlin.services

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

public interface SuspendingWorkspaceService : SuspendingServiceAdapter<WorkspaceService> {

    public suspend fun executeCommand(params: ExecuteCommandParams): Any?

    public suspend fun symbol(params: WorkspaceSymbolParams): Either<List<SymbolInformation>, List<WorkspaceSymbol>>?

    public suspend fun resolveWorkspaceSymbol(workspaceSymbol: WorkspaceSymbol): WorkspaceSymbol?

    public suspend fun didChangeConfiguration(params: DidChangeConfigurationParams)

    public suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams)

    public suspend fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams)

    /**
     * Under the LSP, the will* calls come before the file operation and may return an edit to
     * apply first, and the matching did* calls report it afterwards.
     */
    public suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit?

    public suspend fun didCreateFiles(params: CreateFilesParams)

    public suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit?

    public suspend fun didRenameFiles(params: RenameFilesParams)

    public suspend fun willDeleteFiles(params: DeleteFilesParams): WorkspaceEdit?

    public suspend fun didDeleteFiles(params: DeleteFilesParams)

    public suspend fun diagnostic(params: WorkspaceDiagnosticParams): WorkspaceDiagnosticReport?

}
