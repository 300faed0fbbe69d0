/*
 * Declares LSP text document requests and notifications as suspend functions, each matching a
 * method of LSP4J's TextDocumentService, which also serves as the adapter's delegate. Requests
 * return the protocol's result types, mostly nullable. Either or Either3 appears where LSP allows
 * several shapes, so callers check which side is set before reading. The open, change, save and
 * close notifications return Unit. Most list results are typed MutableList<out X>, so callers can
 * read their elements but cannot add to them.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.CallHierarchyIncomingCall
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCall
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DeclarationParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeRequestParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.InlineValue
import org.eclipse.lsp4j.InlineValueParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Moniker
import org.eclipse.lsp4j.MonikerParams
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensRangeParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Five calls have non-null results: resolveCompletionItem, resolveCodeLens, documentLinkResolve,
 * resolveInlayHint and diagnostic. Among the resolve calls, only resolveCodeAction may return
 * null. documentHighlight also allows null elements inside its list. Calls not declared here can
 * still reach the delegate through the inherited get and notify.
 */
interface SuspendingTextDocumentService : SuspendingServiceAdapter<TextDocumentService> {
    /**
     * The left side of the Either is a plain item list, and the right side is a CompletionList.
     * Unlike most list results here, this list is not out-projected, so items can be added to it.
     * Under LSP, null means no result.
     */
    suspend fun completion(position: CompletionParams): Either<MutableList<CompletionItem>, CompletionList>?

    suspend fun resolveCompletionItem(unresolved: CompletionItem): CompletionItem

    /**
     * Null when the server has nothing to show at the position.
     */
    suspend fun hover(params: HoverParams): Hover?

    /**
     * Null when there is no signature to show, like hover.
     */
    suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp?

    suspend fun declaration(params: DeclarationParams): Either<List<Location>, List<LocationLink>>?

    suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>?

    suspend fun typeDefinition(params: TypeDefinitionParams): Either<List<Location>, List<LocationLink>>?

    suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>>?

    suspend fun references(params: ReferenceParams): MutableList<out Location>?

    suspend fun documentHighlight(params: DocumentHighlightParams): MutableList<out DocumentHighlight?>?

    suspend fun documentSymbol(params: DocumentSymbolParams): MutableList<out Either<SymbolInformation, DocumentSymbol>>?

    suspend fun codeAction(params: CodeActionParams): MutableList<out Either<Command, CodeAction>>?

    suspend fun resolveCodeAction(unresolved: CodeAction): CodeAction?

    suspend fun codeLens(params: CodeLensParams): MutableList<out CodeLens>?

    suspend fun resolveCodeLens(unresolved: CodeLens): CodeLens

    /**
     * The result is a set of edits for the client to apply, and under LSP, null and an empty list
     * both mean nothing changes. rangeFormatting limits the work to a range, and onTypeFormatting
     * is triggered by a typed character.
     */
    suspend fun formatting(params: DocumentFormattingParams): MutableList<out TextEdit>?

    suspend fun rangeFormatting(params: DocumentRangeFormattingParams): MutableList<out TextEdit>?

    suspend fun onTypeFormatting(params: DocumentOnTypeFormattingParams): MutableList<out TextEdit>?

    suspend fun rename(params: RenameParams): WorkspaceEdit?

    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges?

    suspend fun didOpen(params: DidOpenTextDocumentParams)

    /**
     * Under LSP, change events in one notification are applied in order, each range resolved
     * against the text left by the previous event. The document version must rise with each
     * change.
     */
    suspend fun didChange(params: DidChangeTextDocumentParams)

    /**
     * Ends the sequence that didOpen began for that document, and a later didOpen for the same URI
     * starts a new one.
     */
    suspend fun didClose(params: DidCloseTextDocumentParams)

    /**
     * Sent after the save. Under LSP, its params carry the saved text only when the client's
     * registration asked for it.
     */
    suspend fun didSave(params: DidSaveTextDocumentParams)

    /**
     * Sent before the save as a notification, so the save does not wait on it.
     */
    suspend fun willSave(params: WillSaveTextDocumentParams)

    /**
     * Unlike willSave, this is a request: the client waits for the reply and applies the returned
     * edits before saving.
     */
    suspend fun willSaveWaitUntil(params: WillSaveTextDocumentParams): MutableList<out TextEdit>?

    suspend fun documentLink(params: DocumentLinkParams): MutableList<out DocumentLink>?

    suspend fun documentLinkResolve(params: DocumentLink): DocumentLink

    /**
     * Returns the colour spans found in the document, and colorPresentation then turns one of them
     * into labels and edits.
     */
    suspend fun documentColor(params: DocumentColorParams): MutableList<out ColorInformation>?

    suspend fun colorPresentation(params: ColorPresentationParams): MutableList<out ColorPresentation>?

    suspend fun foldingRange(params: FoldingRangeRequestParams): MutableList<out FoldingRange>?

    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?

    suspend fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): MutableList<out TypeHierarchyItem>?

    suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): MutableList<out TypeHierarchyItem>?

    suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): MutableList<out TypeHierarchyItem>?

    suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): MutableList<out CallHierarchyItem>?

    suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): MutableList<out CallHierarchyIncomingCall>?

    suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): MutableList<out CallHierarchyOutgoingCall>?

    suspend fun selectionRange(params: SelectionRangeParams): MutableList<out SelectionRange>?

    suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens?

    suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): Either<SemanticTokens, SemanticTokensDelta>?

    suspend fun semanticTokensRange(params: SemanticTokensRangeParams): SemanticTokens?

    suspend fun moniker(params: MonikerParams): MutableList<out Moniker>?

    suspend fun inlayHint(params: InlayHintParams): MutableList<out InlayHint>?

    suspend fun resolveInlayHint(unresolved: InlayHint): InlayHint

    /**
     * Null when there are no inline values, like most of the list results above.
     */
    suspend fun inlineValue(params: InlineValueParams): MutableList<out InlineValue>?

    suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport

}
