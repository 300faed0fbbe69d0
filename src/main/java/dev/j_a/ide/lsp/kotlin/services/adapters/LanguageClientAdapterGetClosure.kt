/*
 * When invoked, calls the stored suspend block with the adapter's delegate client and returns the
 * block's T result; the given coroutine scope goes unused.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient

import kotlinx.coroutines.CoroutineScope

class LanguageClientAdapterGetClosure<T>(
    private val block: suspend (SuspendingLanguageClient) -> T,
    private val adapter: LanguageClientAdapter<*>
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        return block(adapter.delegate)
    }
}
