/*
 * Declares the four notebook lifecycle notifications as suspend functions over LSP4J's
 * NotebookDocumentService.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.DidChangeNotebookDocumentParams
import org.eclipse.lsp4j.DidCloseNotebookDocumentParams
import org.eclipse.lsp4j.DidOpenNotebookDocumentParams
import org.eclipse.lsp4j.DidSaveNotebookDocumentParams
import org.eclipse.lsp4j.services.NotebookDocumentService

@Suppress("FunctionName")
interface SuspendingNotebookDocumentService : SuspendingServiceAdapter<NotebookDocumentService> {
    /**
     * Under LSP, open comes first for a notebook, then changes and saves, and close ends that
     * sequence.
     */
    suspend fun didOpen(params: DidOpenNotebookDocumentParams)

    suspend fun didChange(params: DidChangeNotebookDocumentParams)

    suspend fun didSave(params: DidSaveNotebookDocumentParams)

    suspend fun didClose(params: DidCloseNotebookDocumentParams)
}
