/*
 * Calls the stored suspend block with the adapter's delegate client when invoked and returns
 * nothing; the coroutine scope it receives is ignored.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient

import kotlinx.coroutines.CoroutineScope

class LanguageClientAdapterNotifyClosure(
    private val block: suspend (SuspendingLanguageClient) -> Unit,
    private val adapter: LanguageClientAdapter<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block(adapter.delegate)
    }
}
