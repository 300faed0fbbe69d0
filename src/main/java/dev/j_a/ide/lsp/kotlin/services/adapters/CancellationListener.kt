/*
 * Callback that receives the work-done progress token of a cancelled request.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

public fun interface CancellationListener {
    public fun requestCancelled(progressToken: Either<String, Int>)
}
