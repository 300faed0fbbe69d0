package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Default listener used when none is supplied; cancelled progress tokens are ignored.
 */
data object NoOpCancellationListener : CancellationListener {
    override fun requestCancelled(progressToken: Either<String, Int>) {
        // This is a no-op function that does nothing
    }
}
