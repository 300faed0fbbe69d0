/*
 * Declares the client side of LSP as Kotlin functions: edits, capability registration,
 * diagnostics, messages, shown documents, configuration, progress and refresh requests. Most are
 * suspend functions, while telemetryEvent, notifyProgress and logTrace are plain ones that can be
 * called outside a coroutine.
 */
package dev.j_a.ide.lsp.kotlin.services

import dev.j_a.ide.lsp.kotlin.Encodable
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

@Suppress("FunctionName")
interface SuspendingLanguageClient {
  suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse?
  suspend fun registerCapability(params: RegistrationParams)
  suspend fun unregisterCapability(params: UnregistrationParams)
  /**
   * Backticks let the Kotlin keyword object serve as the parameter name, and since Encodable is
   * Any, any value is accepted.
   */
  fun telemetryEvent(`object`: Encodable)

  suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams)
  suspend fun showMessage(messageParams: MessageParams)
  /**
   * Under LSP, null means the user closed the message without picking an action.
   */
  suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem?

  suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult?

  suspend fun logMessage(message: MessageParams)
  /**
   * Under LSP, null means no workspace is open, while an empty list means a workspace with no
   * folders.
   */
  suspend fun workspaceFolders(): List<WorkspaceFolder>?

  suspend fun configuration(configurationParams: ConfigurationParams): List<Any>?

  suspend fun createProgress(params: WorkDoneProgressCreateParams)

  /**
   * Under LSP, a token the server makes itself must first be set up through createProgress before
   * progress is reported on it.
   */
  fun notifyProgress(params: ProgressParams)

  fun logTrace(params: LogTraceParams)

    /**
     * Each refresh asks the client to request that data again, and none takes parameters or
     * returns a value.
     */
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlineValues()
    suspend fun refreshDiagnostics()
}
