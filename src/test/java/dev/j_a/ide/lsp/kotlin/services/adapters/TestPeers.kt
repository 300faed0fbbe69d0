/*
 * Peers and helpers for the adapter tests. eventually polls a condition for up to five seconds.
 * TestServer is a plain LSP4J server and TestClient a suspending client; each computes its answers
 * from the params and appends each recorded notification to a thread-safe received list.
 * Connection joins them with two one-way NIO pipes: the client launcher writes into toServer,
 * which the server launcher reads, and the server writes into toClient. adapter wraps the client
 * launcher's proxy to the server, and clientProxy is the server launcher's proxy to the client
 * side; close cancels the shared scope, the listening tasks and all four pipe ends.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.Encodable
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.NotebookDocumentService
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CopyOnWriteArrayList

/** Waits at most five seconds for [condition]. */
fun eventually(condition: () -> Boolean) {
    // Deadline is five seconds from now; the condition is polled every 5 ms.
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(5)
    // Checks once more after the loop, so a condition met right at the deadline still passes;
    // otherwise an IllegalStateException is thrown.
    check(condition()) { "condition not met in time" }
}

/** A small LSP4J server: answers computed from the params, notifications recorded in order. */
class TestServer : LanguageServer {
    /**
     * Thread-safe because LSP4J's threads append while the test thread reads and clears.
     */
    val received = CopyOnWriteArrayList<String>()
    /**
     * A plain set, so both its uses lock on the set itself.
     */
    val openDocuments = mutableSetOf<String>()
    /**
     * Completed with the future that references returns, so a test can later see whether that
     * future was cancelled; only the first call's future is kept.
     */
    val pendingReferences = CompletableFuture<CompletableFuture<MutableList<out Location>>>()
    /**
     * Mutable so a test can set it to null, which getNotebookDocumentService then returns.
     */
    var notebook: NotebookDocumentService? = object : NotebookDocumentService {
        override fun didOpen(params: DidOpenNotebookDocumentParams) { received += "notebook didOpen ${params.notebookDocument.uri}" }
        override fun didChange(params: DidChangeNotebookDocumentParams) {}
        override fun didSave(params: DidSaveNotebookDocumentParams) {}
        override fun didClose(params: DidCloseNotebookDocumentParams) {}
    }

    override fun initialize(params: InitializeParams) =
        completedFuture(InitializeResult(ServerCapabilities().apply { hoverProvider = Either.forLeft(true) }))
    override fun initialized(params: InitializedParams) { received += "initialized" }
    override fun shutdown(): CompletableFuture<Any> = completedFuture(null)
    override fun exit() { received += "exit" }
    override fun setTrace(params: SetTraceParams) { received += "setTrace ${params.value}" }
    /**
     * Only the left, string form of the token is printed; a numeric token would print as null.
     */
    override fun cancelProgress(params: WorkDoneProgressCancelParams) { received += "cancelProgress ${params.token.left}" }
    override fun getNotebookDocumentService() = notebook

    private val text = object : TextDocumentService {
        override fun didOpen(params: DidOpenTextDocumentParams) {
            // The uri is recorded before the notification is logged, so a hover sent after didOpen
            // finds the document.
            synchronized(openDocuments) { openDocuments += params.textDocument.uri }
            received += "didOpen ${params.textDocument.uri}"
        }
        override fun didChange(params: DidChangeTextDocumentParams) { received += "didChange ${params.textDocument.version}" }
        override fun didClose(params: DidCloseTextDocumentParams) { received += "didClose ${params.textDocument.uri}" }
        override fun didSave(params: DidSaveTextDocumentParams) { received += "didSave ${params.textDocument.uri}" }
        override fun willSave(params: WillSaveTextDocumentParams) { received += "willSave ${params.reason}" }

        override fun hover(params: HoverParams): CompletableFuture<Hover> {
            val uri = params.textDocument.uri
            // Thrown at once rather than as a failed future, with the InvalidParams code.
            if (uri.endsWith("fail")) throw ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, "no $uri", null))
            if (synchronized(openDocuments) { uri !in openDocuments }) return completedFuture(null)
            return completedFuture(Hover(MarkupContent("plaintext", "$uri ${params.position.line}:${params.position.character}")))
        }

        override fun definition(params: DefinitionParams): CompletableFuture<Either<MutableList<out Location>, MutableList<out LocationLink>>> =
            completedFuture(if (params.position.line == 0) null else
                Either.forLeft(mutableListOf(Location(params.textDocument.uri, Range(Position(0, 0), params.position)))))

        // One insertion at the start made of tabSize spaces, so tab size 2 gives "  ".
        override fun formatting(params: DocumentFormattingParams): CompletableFuture<MutableList<out TextEdit>> =
            completedFuture(mutableListOf(TextEdit(Range(Position(0, 0), Position(0, 0)), " ".repeat(params.options.tabSize))))

        // The returned future is never completed here; it is only handed to pendingReferences.
        override fun references(params: ReferenceParams): CompletableFuture<MutableList<out Location>> =
            CompletableFuture<MutableList<out Location>>().also { pendingReferences.complete(it) }
    }

    private val workspace = object : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) { received += "didChangeConfiguration ${params.settings}" }
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
        override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any> =
            completedFuture("${params.command}(${params.arguments.joinToString()})")
        override fun willCreateFiles(params: CreateFilesParams): CompletableFuture<WorkspaceEdit> = completedFuture(null)
    }

    override fun getTextDocumentService(): TextDocumentService = text
    override fun getWorkspaceService(): WorkspaceService = workspace
}

/** The caller's client: answers computed from the params, notifications recorded in order. */
class TestClient : SuspendingLanguageClient {
    val received = CopyOnWriteArrayList<String>()

    /**
     * Applied only when the edit's label is "apply".
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams) = ApplyWorkspaceEditResponse(params.label == "apply")
    /**
     * Only the first registration's method is recorded; an empty list throws
     * IndexOutOfBoundsException.
     */
    override suspend fun registerCapability(params: RegistrationParams) { received += "register ${params.registrations[0].method}" }
    override suspend fun unregisterCapability(params: UnregistrationParams) {}
    override fun telemetryEvent(`object`: Encodable) {}
    override suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) { received += "diagnostics ${diagnostics.uri}" }
    override suspend fun showMessage(messageParams: MessageParams) {}
    override suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem? = null
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult? = null
    override suspend fun logMessage(message: MessageParams) { received += message.message }
    override suspend fun workspaceFolders(): List<WorkspaceFolder>? = null
    /**
     * Each item becomes "section=on", so a null section gives "null=on".
     */
    override suspend fun configuration(configurationParams: ConfigurationParams) = configurationParams.items.map { "${it.section}=on" }
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {}
    override fun notifyProgress(params: ProgressParams) {}
    override fun logTrace(params: LogTraceParams) {}
    override suspend fun refreshSemanticTokens() {}
    override suspend fun refreshCodeLenses() {}
    override suspend fun refreshInlayHints() {}
    override suspend fun refreshInlineValues() {}
    override suspend fun refreshDiagnostics() {}
}

/** The two peers joined as a caller joins them: LSP4J's launchers over piped streams. */
class Connection(listener: CancellationListener = NoOpCancellationListener) : AutoCloseable {
    /**
     * The scope is shared by the client adapter and the server adapter, and is cancelled in close.
     */
    val scope = CoroutineScope(SupervisorJob())
    val server = TestServer()
    val client = TestClient()
    /**
     * toServer carries client-to-server messages and toClient the reverse.
     */
    private val toServer = Pipe.open()
    private val toClient = Pipe.open()
    private val serverLauncher = LSPLauncher.createServerLauncher(
        server, Channels.newInputStream(toServer.source()), Channels.newOutputStream(toClient.sink()))
    private val clientLauncher = LSPLauncher.createClientLauncher(
        LanguageClientAdapter(client, scope), Channels.newInputStream(toClient.source()), Channels.newOutputStream(toServer.sink()))
    /**
     * startListening gives futures for the listening tasks, kept so close can cancel them.
     */
    private val listening = listOf(serverLauncher.startListening(), clientLauncher.startListening())
    /**
     * Calls on this adapter go through the client launcher and the pipes to TestServer.
     */
    val adapter = LanguageServerAdapter(clientLauncher.remoteProxy, scope, listener)
    /**
     * Lets a test act as the server, reaching TestClient through the LanguageClientAdapter made
     * above.
     */
    val clientProxy: LanguageClient = serverLauncher.remoteProxy

    override fun close() {
        // The scope is cancelled first, then the listening tasks, then all four pipe ends are
        // closed so threads blocked on them can stop.
        scope.cancel()
        listening.forEach { it.cancel(true) }
        listOf(toServer.sink(), toServer.source(), toClient.sink(), toClient.source()).forEach { it.close() }
    }
}
