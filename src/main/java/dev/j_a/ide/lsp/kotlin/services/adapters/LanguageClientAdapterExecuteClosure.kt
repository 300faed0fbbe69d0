/*
 * Runs the stored suspend block against the wrapped adapter's delegate client when invoked,
 * ignores the coroutine scope it is given, and returns nothing.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient

import kotlinx.coroutines.CoroutineScope

class LanguageClientAdapterExecuteClosure(
    private val block: suspend (SuspendingLanguageClient) -> Unit,
    private val adapter: LanguageClientAdapter<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block(adapter.delegate)
    }
}
