/*
 * Tests LanguageServerAdapter and LanguageClientAdapter as a caller uses them, through a
 * Connection that joins TestServer and TestClient with LSP4J launchers over pipes. Requests made
 * on the adapter travel as JSON-RPC to TestServer, and calls made on connection.clientProxy travel
 * back to the suspending TestClient. Notifications return before the other side has handled them,
 * so tests poll the peers' received lists with eventually rather than checking right away. JUnit
 * makes a new instance for each test, so every test gets its own Connection, which close shuts
 * down afterwards.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CompletionException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class AdaptersTest {
    /**
     * Tokens handed to the cancellation listener, kept in a thread-safe list because the listener
     * may run on a thread other than the test's.
     */
    private val tokens = CopyOnWriteArrayList<String>()
    /**
     * The listener records the left, string side of each token it receives.
     */
    private val connection = Connection { tokens += it.left }
    private val server = connection.server
    private val adapter = connection.adapter

    /**
     * Cancels the connection's scope and closes its pipes, so no listening thread outlives the
     * test.
     */
    @AfterEach
    fun close() = connection.close()

    private fun doc(uri: String) = TextDocumentIdentifier(uri)

    @Test
    fun `server lifecycle reaches the server and returns its answers`() = runBlocking {
        val result = adapter.initialize(InitializeParams())
        assertEquals(Either.forLeft<Boolean, HoverOptions>(true), result.capabilities.hoverProvider)
        adapter.initialized(InitializedParams())
        adapter.setTrace(SetTraceParams("verbose"))
        adapter.cancelProgress(WorkDoneProgressCancelParams(Either.forLeft("p1")))
        assertNull(adapter.shutdown())
        adapter.exit()
        // Comparing the whole list checks both order and that initialize and shutdown, being
        // requests, add no entries.
        eventually { server.received == listOf("initialized", "setTrace verbose", "cancelProgress p1", "exit") }
    }

    @Test
    fun `text document requests answer as the server does and calls arrive in order`() = runBlocking {
        val text = adapter.textDocumentService
        // Nothing is open yet, so TestServer answers this hover with null.
        assertNull(text.hover(HoverParams(doc("file:///unknown"), Position(1, 2))))
        text.didOpen(DidOpenTextDocumentParams(TextDocumentItem("file:///a", "txt", 1, "x")))
        assertEquals("file:///a 1:2", text.hover(HoverParams(doc("file:///a"), Position(1, 2)))!!.contents.right.value)
        assertEquals(Range(Position(0, 0), Position(3, 4)), text.definition(DefinitionParams(doc("file:///a"), Position(3, 4)))!!.left[0].range)
        assertNull(text.definition(DefinitionParams(doc("file:///a"), Position(0, 4))))
        assertEquals("  ", text.formatting(DocumentFormattingParams(doc("file:///a"), FormattingOptions(2, true)))!![0].newText)
        text.didSave(DidSaveTextDocumentParams(doc("file:///a")))
        text.willSave(WillSaveTextDocumentParams(doc("file:///a"), TextDocumentSaveReason.Manual))
        text.didClose(DidCloseTextDocumentParams(doc("file:///a")))
        // Only the four notifications are recorded; hover, definition and formatting leave no
        // entry.
        eventually { server.received.size == 4 }
        assertEquals(listOf("didOpen file:///a", "didSave file:///a", "willSave Manual", "didClose file:///a"), server.received)

        server.received.clear()
        // Each hover follows its didOpen at once, so a hover handled before its didOpen would find
        // the document unopened, return null and fail.
        for (i in 1..200) {
            text.didOpen(DidOpenTextDocumentParams(TextDocumentItem("file:///d$i", "txt", 1, "x")))
            assertNotNull(text.hover(HoverParams(doc("file:///d$i"), Position(0, 0))), "hover overtook didOpen of d$i")
        }
        server.received.clear()
        // Two hundred versions sent in a row must arrive as 1 to 200 in order.
        for (v in 1..200) text.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier("file:///a", v), listOf()))
        eventually { server.received.size == 200 }
        assertEquals((1..200).map { "didChange $it" }, server.received)
    }

    @Test
    fun `workspace requests answer as the server does and notifications reach it`() = runBlocking {
        val workspace = adapter.workspaceService
        // TestServer joins the arguments into "sum(1, 2)".
        assertEquals("sum(1, 2)", workspace.executeCommand(ExecuteCommandParams("sum", listOf(1, 2))).toString())
        assertNull(workspace.willCreateFiles(CreateFilesParams(listOf(FileCreate("file:///new")))))
        workspace.didChangeConfiguration(DidChangeConfigurationParams("tabs"))
        // The quotes come from the setting reaching the server as JSON rather than as a Kotlin
        // string.
        eventually { server.received == listOf("didChangeConfiguration \"tabs\"") }
    }

    @Test
    fun `notebook calls reach the server's notebook service, which may be absent`() = runBlocking {
        adapter.notebookDocumentService!!.didOpen(DidOpenNotebookDocumentParams(NotebookDocument("file:///n", "nb", 1, listOf()), listOf()))
        eventually { server.received == listOf("notebook didOpen file:///n") }
        // This adapter wraps TestServer directly, without a connection; with its notebook service
        // set to null, the adapter offers none either.
        assertNull(LanguageServerAdapter(TestServer().apply { notebook = null }, connection.scope).notebookDocumentService)
    }

    @Test
    fun `cancelling a request cancels the server's future and hands its token to the listener`() = runBlocking {
        val params = ReferenceParams(doc("file:///a"), Position(0, 0), ReferenceContext(true)).apply { workDoneToken = Either.forLeft("t1") }
        val request = launch(Dispatchers.Default) { adapter.textDocumentService.references(params) }
        // Gives the future TestServer returned for references, waiting at most five seconds for
        // the call to arrive.
        val serverFuture = server.pendingReferences.get(5, TimeUnit.SECONDS)
        request.cancelAndJoin()
        // The test expects cancelling the coroutine to reach the server's future and the listener
        // to get the request's work-done token "t1".
        eventually { serverFuture.isCancelled }
        assertEquals(listOf("t1"), tokens)
    }

    @Test
    fun `a failed request is rethrown with the coroutine's name`() = runBlocking {
        // A uri ending in "fail" makes TestServer throw InvalidParams, code -32602.
        val error = assertThrows<DetailedResponseErrorException> {
            adapter.textDocumentService.hover(HoverParams(doc("file:///fail"), Position(0, 0)))
        }
        assertTrue(error.message.startsWith("Error handling [hover]"), error.message)
        assertEquals(-32602, error.responseError.code)

        // Calls get directly: with a coroutine name, a CompletionException is expected to carry
        // "Error handling [custom]", any other exception a RuntimeException with "Error in
        // custom", and without the name the exception is expected unchanged.
        val direct = LanguageServerAdapter(TestServer(), connection.scope)
        val named = CoroutineName("custom")
        val completion = assertThrows<CompletionException> { direct.get<Any>(null, named) { throw CompletionException(IllegalStateException()) } }
        assertEquals("Error handling [custom]", completion.message)
        val other = assertThrows<RuntimeException> { direct.get<Any>(null, named) { throw IllegalStateException("broken") } }
        assertEquals("Error in custom", other.message)
        assertEquals("broken", assertThrows<IllegalStateException> { direct.get<Any> { throw IllegalStateException("broken") } }.message)
    }

    @Test
    fun `the server's client calls run the suspending client and answer with its results`() {
        val proxy = connection.clientProxy
        val client = connection.client
        assertTrue(proxy.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(), "apply")).get(5, TimeUnit.SECONDS).isApplied)
        val items = listOf(ConfigurationItem().apply { section = "format" })
        // TestClient maps section "format" to "format=on", and the result prints as a JSON array.
        assertEquals("[\"format=on\"]", proxy.configuration(ConfigurationParams(items)).get(5, TimeUnit.SECONDS).toString())
        assertNull(proxy.showMessageRequest(ShowMessageRequestParams()).get(5, TimeUnit.SECONDS))
        assertNull(proxy.registerCapability(RegistrationParams(listOf(Registration("1", "textDocument/hover")))).get(5, TimeUnit.SECONDS))
        proxy.publishDiagnostics(PublishDiagnosticsParams("file:///a", listOf()))
        for (i in 1..300) proxy.logMessage(MessageParams(MessageType.Log, "log $i"))
        // 302 is one registration, one diagnostics entry and 300 log lines; the requests above
        // record nothing.
        eventually { client.received.size == 302 }
        assertEquals(listOf("register textDocument/hover", "diagnostics file:///a") + (1..300).map { "log $it" }, client.received)

        // The scope's Job is cancelled before use, so the request's future is expected to end
        // cancelled.
        val cancelled = LanguageClientAdapter(client, CoroutineScope(Job().apply { cancel() }))
        val answer = cancelled.showMessageRequest(ShowMessageRequestParams())
        eventually { answer.isCancelled }
        assertNull(LanguageClientAdapter(client, connection.scope).createProgress(WorkDoneProgressCreateParams(Either.forLeft("p"))).get(5, TimeUnit.SECONDS))
    }

    @Test
    fun `client call closures run their block against the adapter's delegate`() = runBlocking {
        // The adapter uses runBlocking's own scope, so the closures run as children of this test.
        val client = TestClient()
        val clientAdapter = LanguageClientAdapter(client, this)
        val params = ConfigurationParams(listOf(ConfigurationItem().apply { section = "x" }))
        assertEquals(listOf("x=on"), async(block = LanguageClientAdapterGetClosure({ it.configuration(params) }, clientAdapter)).await())
        async(block = LanguageClientAdapterExecuteClosure({ it.logMessage(MessageParams(MessageType.Info, "executed")) }, clientAdapter)).await()
        async(block = LanguageClientAdapterNotifyClosure({ it.logMessage(MessageParams(MessageType.Info, "notified")) }, clientAdapter)).await()
        assertEquals(listOf("executed", "notified"), client.received)
    }

    @Test
    fun `adapters are equal only when made of the same delegate, scope, listener and dispatcher`() {
        val listener = CancellationListener { }
        fun make(l: CancellationListener) = LanguageServerAdapter(server, connection.scope, l, Dispatchers.IO)
        assertEquals(make(listener), make(listener))
        assertEquals(make(listener).hashCode(), make(listener).hashCode())
        assertNotEquals(make(listener), make(NoOpCancellationListener))
    }
}
