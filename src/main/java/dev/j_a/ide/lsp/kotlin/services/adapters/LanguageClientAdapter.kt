/*
 * Adapts lsp4j's future-based LanguageClient callbacks to a SuspendingLanguageClient delegate by
 * running each delegate call as a coroutine in cs. Every override sends its work through one of
 * three private helpers. get is for requests that answer a value, execute is for requests that
 * answer Void, and notify is for notifications that answer nothing. Each helper runs on dispatcher
 * plus a CoroutineName that matches the LSP method. This makes the coroutines identifiable in
 * debugging and logs. With the default dispatcher, at most one delegate call executes at a time,
 * though a suspended call lets the next queued one proceed.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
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
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * T keeps the delegate's concrete type visible to subclasses and callers through the public
 * delegate property, while the helpers only need the SuspendingLanguageClient view. Passing
 * another dispatcher changes the one-at-a-time default for every method at once.
 */
open class LanguageClientAdapter<T : SuspendingLanguageClient>(
    val delegate: T,
    private val cs: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
) : LanguageClient {

    /**
     * The future completes with block's result, or completes exceptionally if block throws. That
     * is how delegate errors reach lsp4j as request failures. In dispatcher + coroutineContext,
     * elements on the right win for equal keys. So a dispatcher placed in coroutineContext would
     * replace the adapter's dispatcher for that call only.
     */
    private inline fun <R> get(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        crossinline block: suspend (SuspendingLanguageClient) -> R,
    ): CompletableFuture<R> = cs.async(dispatcher + coroutineContext) {
        block(delegate)
    }.asCompletableFuture()

    /**
     * Used for requests that answer nothing: the future completes with null once block returns.
     * The unchecked cast only matches the Void signature through generic erasure.
     */
    private inline fun execute(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        crossinline block: suspend (SuspendingLanguageClient) -> Unit,
    ): CompletableFuture<Void> = cs.async(dispatcher + coroutineContext) {
        block(delegate)
        null
    }.asCompletableFuture() as CompletableFuture<Void>

    /**
     * Fire-and-forget: nothing is returned to lsp4j, so a failure in block goes to cs's exception
     * handling instead of to the caller. The default dispatcher runs one call at a time, so
     * notifications reach the delegate in the order sent.
     */
    private inline fun notify(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        crossinline block: suspend (SuspendingLanguageClient) -> Unit,
    ) {
        // The returned Job is dropped, so callers cannot wait for or cancel a single notification.
        cs.launch(dispatcher + coroutineContext) {
            block(delegate)
        }
    }

    /**
     * A null from the delegate completes the future with null, which the nullable result type
     * allows.
     */
    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse?> {
        return get(CoroutineName("applyEdit")) { it.applyEdit(params) }
    }

    /**
     * Capability registration and unregistration only report completion, so they go through
     * execute and lsp4j gets a Void future.
     */
    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> {
        return execute(CoroutineName("registerCapability")) { it.registerCapability(params) }
    }

    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void> {
        return execute(CoroutineName("unregisterCapability")) { it.unregisterCapability(params) }
    }

    /**
     * Notifications return immediately to lsp4j, before the delegate has handled them.
     */
    override fun telemetryEvent(obj: Any) {
        notify(CoroutineName("telemetryEvent")) { it.telemetryEvent(obj) }
    }

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        notify(CoroutineName("publishDiagnostics")) { it.publishDiagnostics(diagnostics) }
    }

    override fun showMessage(messageParams: MessageParams) {
        notify(CoroutineName("showMessage")) { it.showMessage(messageParams) }
    }

    /**
     * The future stays pending for as long as the delegate suspends, for example while waiting for
     * the user to pick an action.
     */
    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> {
        return get(CoroutineName("showMessageRequest")) { it.showMessageRequest(requestParams) }
    }

    override fun showDocument(params: ShowDocumentParams): CompletableFuture<ShowDocumentResult?> {
        return get(CoroutineName("showDocument")) { it.showDocument(params) }
    }

    override fun logMessage(message: MessageParams) {
        notify(CoroutineName("logMessage")) { it.logMessage(message) }
    }

    /**
     * Like configuration below, a null list from the delegate passes straight through to lsp4j.
     */
    override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>?> {
        return get(CoroutineName("workspaceFolders")) { it.workspaceFolders() }
    }

    override fun configuration(configurationParams: ConfigurationParams): CompletableFuture<List<Any>?> {
        return get(CoroutineName("configuration")) { it.configuration(configurationParams) }
    }

    /**
     * The progress token only counts as created once this future completes, so a slow delegate
     * delays that confirmation.
     */
    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> {
        return execute(CoroutineName("createProgress")) { it.createProgress(params) }
    }

    /**
     * Progress updates share the dispatcher with createProgress, so they queue behind it instead
     * of running alongside it.
     */
    override fun notifyProgress(params: ProgressParams) {
        notify(CoroutineName("notifyProgress")) { it.notifyProgress(params) }
    }

    override fun logTrace(params: LogTraceParams) {
        notify(CoroutineName("logTrace")) { it.logTrace(params) }
    }

    /**
     * Each refresh request carries no parameters and only signals completion, so the five refresh
     * methods from here on all use execute.
     */
    override fun refreshSemanticTokens(): CompletableFuture<Void> {
        return execute(CoroutineName("refreshSemanticTokens")) { it.refreshSemanticTokens() }
    }

    override fun refreshCodeLenses(): CompletableFuture<Void> {
        return execute(CoroutineName("refreshCodeLenses")) { it.refreshCodeLenses() }
    }

    override fun refreshInlayHints(): CompletableFuture<Void> {
        return execute(CoroutineName("refreshInlayHints")) { it.refreshInlayHints() }
    }

    override fun refreshInlineValues(): CompletableFuture<Void> {
        return execute(CoroutineName("refreshInlineValues")) { it.refreshInlineValues() }
    }

    override fun refreshDiagnostics(): CompletableFuture<Void> {
        return execute(CoroutineName("refreshDiagnostics")) { it.refreshDiagnostics() }
    }
}
