/*
 * Runs a language server given as a command line against one file and prints what it answers:
 * document symbols, a hover on the first symbol, formatting edits and any diagnostics. main starts
 * the process and joins it to LSP4J's client launcher over the process's stdin and stdout. The
 * adapters wrap both ends with one coroutine scope, so the server calls below return their answers
 * directly inside runBlocking. PrintingClient receives the server's notifications, and its
 * diagnosticsArrived signal lets main wait for diagnostics before the shutdown, exit, cancel and
 * executor-shutdown steps at the end.
 */
package dev.j_a.ide.lsp.kotlin.example

import dev.j_a.ide.lsp.kotlin.Encodable
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageServerAdapter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.launch.LSPLauncher
import java.io.File
import java.util.concurrent.Executors

/** The example's client: prints what the server tells it and answers the rest with null or nothing. */
class PrintingClient : SuspendingLanguageClient {
    /**
     * Completed by the first publishDiagnostics call; later calls find it already complete and
     * change nothing.
     */
    val diagnosticsArrived = CompletableDeferred<Unit>()

    override suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        for (d in diagnostics.diagnostics) println("diagnostic ${d.range.start.line + 1}:${d.range.start.character + 1}: ${d.message}")
        diagnosticsArrived.complete(Unit)
    }
    override suspend fun showMessage(messageParams: MessageParams) = println("message: ${messageParams.message}")
    override suspend fun logMessage(message: MessageParams) = println("log: ${message.message}")
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse? = null
    override suspend fun registerCapability(params: RegistrationParams) {}
    override suspend fun unregisterCapability(params: UnregistrationParams) {}
    override fun telemetryEvent(`object`: Encodable) {}
    override suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem? = null
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult? = null
    override suspend fun workspaceFolders(): List<WorkspaceFolder>? = null
    override suspend fun configuration(configurationParams: ConfigurationParams): List<Any>? = null
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {}
    override fun notifyProgress(params: ProgressParams) {}
    override fun logTrace(params: LogTraceParams) {}
    override suspend fun refreshSemanticTokens() {}
    override suspend fun refreshCodeLenses() {}
    override suspend fun refreshInlayHints() {}
    override suspend fun refreshInlineValues() {}
    override suspend fun refreshDiagnostics() {}
}

/**
 * Turns a zero-based position into one-based line:column text, so Position(2, 0) becomes "3:1".
 */
private fun Position.text() = "${line + 1}:${character + 1}"

/**
 * Prints each symbol, then recurses into its children with two more spaces of indent per level; a
 * null children list counts as empty.
 */
private fun printSymbols(symbols: List<DocumentSymbol>, indent: String = "  ") {
    for (s in symbols) {
        println("$indent${s.name} (${s.kind}) at ${s.selectionRange.start.text()}")
        printSymbols(s.children.orEmpty(), "$indent  ")
    }
}

/** Usage: FILE COMMAND...; the command starts a language server that speaks LSP over stdio. */
fun main(args: Array<String>) = runBlocking {
    // absoluteFile makes parentFile non-null, so rootUri works even for a bare relative name such
    // as "a.kt".
    val file = File(args[0]).absoluteFile
    val uri = file.toURI().toString()
    // Every argument after the file forms the server command; stderr is inherited so the server's
    // errors reach the console while stdin and stdout carry the protocol.
    val process = ProcessBuilder(args.drop(1)).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val scope = CoroutineScope(SupervisorJob())
    val client = PrintingClient()
    val executor = Executors.newCachedThreadPool()
    // The launcher reads the server's stdout and writes to its stdin; calls that arrive from the
    // server go to the adapter around PrintingClient.
    val launcher = LSPLauncher.createClientLauncher(
        LanguageClientAdapter(client, scope), process.inputStream, process.outputStream, executor, null)
    // Listening has to start before any request is sent, or no response would ever be read.
    launcher.startListening()
    val server = LanguageServerAdapter(launcher.remoteProxy, scope)

    // Asking for hierarchical symbols lets the server answer with DocumentSymbol trees, which
    // arrive as the right side of each Either.
    val capabilities = ClientCapabilities().apply {
        textDocument = TextDocumentClientCapabilities().apply {
            documentSymbol = DocumentSymbolCapabilities().apply { hierarchicalDocumentSymbolSupport = true }
        }
    }
    val result = server.initialize(InitializeParams().apply {
        processId = ProcessHandle.current().pid().toInt()
        rootUri = file.parentFile.toURI().toString()
        this.capabilities = capabilities
    })
    println("server: ${result.serverInfo?.name ?: "unnamed"}")
    // LSP expects the initialized notification after initialize returns and before any other
    // request.
    server.initialized(InitializedParams())
    val text = server.textDocumentService
    // The language id is the file extension, such as "kt" for Main.kt, and the document starts at
    // version 1.
    text.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, file.extension, 1, file.readText())))
    val document = TextDocumentIdentifier(uri)

    // A null answer becomes an empty list; each entry is either flat SymbolInformation (left) or a
    // DocumentSymbol tree (right), and both kinds are printed below.
    val symbols = text.documentSymbol(DocumentSymbolParams(document)).orEmpty()
    println("symbols:")
    printSymbols(symbols.mapNotNull { it.right })
    symbols.mapNotNull { it.left }.forEach { println("  ${it.name} (${it.kind}) at ${it.location.range.start.text()}") }

    // Start of the first symbol's selection range, or of its location for a flat symbol; it is
    // null when there are no symbols, and then no hover is sent.
    val first = symbols.firstOrNull()?.let { it.right?.selectionRange?.start ?: it.left.location.range.start }
    val hover = first?.let { text.hover(HoverParams(document, it)) }
    // Markup contents print their value; the other form, a list of strings or marked strings, is
    // printed with toString.
    println("hover: ${hover?.contents?.let { it.right?.value ?: it.left.toString() } ?: "none"}")

    // Tab size 2, with spaces in place of tabs.
    val edits = text.formatting(DocumentFormattingParams(document, FormattingOptions(2, true)))
    println("formatting:" + if (edits.isNullOrEmpty()) " none" else "")
    // Newlines in the new text are escaped so each edit prints on one line.
    edits?.forEach { println("  ${it.range.start.text()}-${it.range.end.text()} -> \"${it.newText.replace("\n", "\\n")}\"") }

    // Waits at most 5000 ms; on a timeout the null result is ignored, so a server that never
    // publishes diagnostics only holds up the exit by five seconds.
    withTimeoutOrNull(5000) { client.diagnosticsArrived.await() }
    // LSP requires shutdown to be answered before exit is sent.
    server.shutdown()
    server.exit()
    // waitFor blocks until the server process ends, then prints its exit code.
    println("server exited with ${process.waitFor()}")
    // Cancelling the scope and shutting down the executor stop the remaining coroutines and
    // threads, so the JVM can end.
    scope.cancel()
    executor.shutdown()
}
