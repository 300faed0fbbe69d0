/*
 * Keeps the original response error while prefixing its message with request details, giving
 * "details originalMessage".
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public class DetailedResponseErrorException(
    private val requestDetails: String,
    public override val cause: ResponseErrorException,
) : ResponseErrorException(cause.responseError) {
    override val message: String
        get() = "$requestDetails ${cause.message}"
}
