/*
 * Presents an lsp4j TextDocumentService as a suspending service by forwarding every text-document
 * notification and request to the wrapped delegate through the notify and get helpers.
 * Notifications (open, change, close, save, willSave) go through notify with a block that calls
 * the delegate directly. Requests go through get, and the block's result becomes the suspending
 * method's return value. Each call passes the incoming params and a CoroutineName matching the
 * Kotlin method name. The adapter keeps no state of its own; the delegate, scope, cancellation
 * listener and dispatcher are all handed to the base class.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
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
 * All four constructor arguments go straight to AbstractSuspendingService, and none is kept as a
 * field here, so scheduling, cancellation and dispatch are decided there. This class only picks
 * notify or get for each method and supplies the name and the forwarding block.
 */
class TextDocumentServiceAdapter(
    delegate: TextDocumentService,
    scope: CoroutineScope,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : SuspendingTextDocumentService,
    AbstractSuspendingService<TextDocumentService>(delegate, scope, cancellationListener, dispatcher) {

    /**
     * The block names delegate explicitly, so didOpen resolves to the wrapped service's void
     * method and not to this suspending override; every notify call in this class follows the same
     * pattern.
     */
    override suspend fun didOpen(params: DidOpenTextDocumentParams) =
        notify(params, CoroutineName("didOpen")) { delegate.didOpen(params) }

    override suspend fun didChange(params: DidChangeTextDocumentParams) =
        notify(params, CoroutineName("didChange")) { delegate.didChange(params) }

    override suspend fun didClose(params: DidCloseTextDocumentParams) =
        notify(params, CoroutineName("didClose")) { delegate.didClose(params) }

    override suspend fun didSave(params: DidSaveTextDocumentParams) =
        notify(params, CoroutineName("didSave")) { delegate.didSave(params) }

    /**
     * Request blocks call the method without naming a receiver, so the call resolves against the
     * receiver that get gives its block. That receiver must stay the wrapped service, otherwise
     * the name would bind to this suspending override. The parameter is named position although it
     * holds the full CompletionParams. The result is either a bare item list or a CompletionList,
     * the two shapes an LSP completion response may take.
     */
    override suspend fun completion(position: CompletionParams): Either<MutableList<CompletionItem>, CompletionList>? =
        get(position, CoroutineName("completion")) { completion(position) }

    /**
     * Unlike completion, the return type here is non-null, so the value get yields is typed as a
     * present CompletionItem; resolveCodeLens, documentLinkResolve, resolveInlayHint and
     * diagnostic are declared the same way.
     */
    override suspend fun resolveCompletionItem(unresolved: CompletionItem): CompletionItem =
        get(unresolved, CoroutineName("resolveCompletionItem")) { resolveCompletionItem(unresolved) }

    override suspend fun hover(params: HoverParams): Hover? =
        get(params, CoroutineName("hover")) { hover(params) }

    override suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp? =
        get(params, CoroutineName("signatureHelp")) { signatureHelp(params) }

    /**
     * declaration, definition, typeDefinition and implementation share one result shape: either
     * plain Locations or LocationLinks, which also carry an origin selection range, or null.
     */
    override suspend fun declaration(params: DeclarationParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("declaration")) { declaration(params) }

    override suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("definition")) { definition(params) }

    override suspend fun typeDefinition(params: TypeDefinitionParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("typeDefinition")) { typeDefinition(params) }

    override suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("implementation")) { implementation(params) }

    /**
     * Lists are typed MutableList<out T>, as in the lsp4j interface, so callers can read elements
     * as Location but cannot add to the list through this type.
     */
    override suspend fun references(params: ReferenceParams): MutableList<out Location>? =
        get(params, CoroutineName("references")) { references(params) }

    override suspend fun documentHighlight(params: DocumentHighlightParams): MutableList<out DocumentHighlight>? =
        get(params, CoroutineName("documentHighlight")) { documentHighlight(params) }

    /**
     * Each element is either a flat SymbolInformation or a hierarchical DocumentSymbol.
     */
    override suspend fun documentSymbol(params: DocumentSymbolParams): MutableList<out Either<SymbolInformation, DocumentSymbol>>? =
        get(params, CoroutineName("documentSymbol")) { documentSymbol(params) }

    /**
     * Elements are either a bare Command or a CodeAction; a CodeAction returned here may later be
     * passed back through resolveCodeAction to fill in properties left out of the first answer.
     */
    override suspend fun codeAction(params: CodeActionParams): MutableList<out Either<Command, CodeAction>>? =
        get(params, CoroutineName("codeAction")) { codeAction(params) }

    /**
     * Takes the whole CodeAction rather than a params object, and forwards that same object as the
     * first argument to get. Unlike the other resolve wrappers, its result may be null.
     */
    override suspend fun resolveCodeAction(unresolved: CodeAction): CodeAction? =
        get(unresolved, CoroutineName("resolveCodeAction")) { resolveCodeAction(unresolved) }

    override suspend fun codeLens(params: CodeLensParams): MutableList<out CodeLens>? =
        get(params, CoroutineName("codeLens")) { codeLens(params) }

    override suspend fun resolveCodeLens(unresolved: CodeLens): CodeLens =
        get(unresolved, CoroutineName("resolveCodeLens")) { resolveCodeLens(unresolved) }

    override suspend fun formatting(params: DocumentFormattingParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("formatting")) { formatting(params) }

    override suspend fun rangeFormatting(params: DocumentRangeFormattingParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("rangeFormatting")) { rangeFormatting(params) }

    override suspend fun onTypeFormatting(params: DocumentOnTypeFormattingParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("onTypeFormatting")) { onTypeFormatting(params) }

    override suspend fun rename(params: RenameParams): WorkspaceEdit? =
        get(params, CoroutineName("rename")) { rename(params) }

    override suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
        get(params, CoroutineName("linkedEditingRange")) { linkedEditingRange(params) }

    /**
     * willSave is an LSP notification, so it goes through notify even though it sits among
     * requests. willSaveWaitUntil, below, takes the same params type but is a request whose
     * returned TextEdits the client applies before saving.
     */
    override suspend fun willSave(params: WillSaveTextDocumentParams) =
        notify(params, CoroutineName("willSave")) { delegate.willSave(params) }

    override suspend fun willSaveWaitUntil(params: WillSaveTextDocumentParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("willSaveWaitUntil")) { willSaveWaitUntil(params) }

    override suspend fun documentLink(params: DocumentLinkParams): MutableList<out DocumentLink>? =
        get(params, CoroutineName("documentLink")) { documentLink(params) }

    /**
     * The parameter is named params but holds the DocumentLink to resolve, not a params object.
     */
    override suspend fun documentLinkResolve(params: DocumentLink): DocumentLink =
        get(params, CoroutineName("documentLinkResolve")) { documentLinkResolve(params) }

    override suspend fun documentColor(params: DocumentColorParams): MutableList<out ColorInformation>? =
        get(params, CoroutineName("documentColor")) { documentColor(params) }

    override suspend fun colorPresentation(params: ColorPresentationParams): MutableList<out ColorPresentation>? =
        get(params, CoroutineName("colorPresentation")) { colorPresentation(params) }

    override suspend fun foldingRange(params: FoldingRangeRequestParams): MutableList<out FoldingRange>? =
        get(params, CoroutineName("foldingRange")) { foldingRange(params) }

    /**
     * The three-way result follows the LSP prepareRename response: a Range to rename, a range with
     * placeholder text, or a flag asking the client to use its default behavior. Null means rename
     * is not offered at the position.
     */
    override suspend fun prepareRename(
        params: PrepareRenameParams
    ): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        get(params, CoroutineName("prepareRename")) { prepareRename(params) }

    /**
     * The type and call hierarchy wrappers work in two steps. The prepare call returns items for
     * the symbol at a position, and those items are then sent back inside the supertypes,
     * subtypes, incoming or outgoing params.
     */
    override suspend fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): MutableList<out TypeHierarchyItem>? =
        get(params, CoroutineName("prepareTypeHierarchy")) { prepareTypeHierarchy(params) }

    override suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): MutableList<out TypeHierarchyItem>? =
        get(params, CoroutineName("typeHierarchySupertypes")) { typeHierarchySupertypes(params) }

    override suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): MutableList<out TypeHierarchyItem>? =
        get(params, CoroutineName("typeHierarchySubtypes")) { typeHierarchySubtypes(params) }

    override suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): MutableList<out CallHierarchyItem>? =
        get(params, CoroutineName("prepareCallHierarchy")) { prepareCallHierarchy(params) }

    override suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): MutableList<out CallHierarchyIncomingCall>? =
        get(params, CoroutineName("callHierarchyIncomingCalls")) { callHierarchyIncomingCalls(params) }

    override suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): MutableList<out CallHierarchyOutgoingCall>? =
        get(params, CoroutineName("callHierarchyOutgoingCalls")) { callHierarchyOutgoingCalls(params) }

    override suspend fun selectionRange(params: SelectionRangeParams): MutableList<out SelectionRange>? =
        get(params, CoroutineName("selectionRange")) { selectionRange(params) }

    /**
     * semanticTokensFull, semanticTokensFullDelta and semanticTokensRange differ only in scope:
     * the whole document, the changes since an earlier result, or a given range.
     */
    override suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens? =
        get(params, CoroutineName("semanticTokensFull")) { semanticTokensFull(params) }

    /**
     * The delta request may answer with full SemanticTokens instead of a SemanticTokensDelta, so
     * callers must handle both sides of the Either.
     */
    override suspend fun semanticTokensFullDelta(
        params: SemanticTokensDeltaParams
    ): Either<SemanticTokens, SemanticTokensDelta>? =
        get(params, CoroutineName("semanticTokensFullDelta")) { semanticTokensFullDelta(params) }

    override suspend fun semanticTokensRange(params: SemanticTokensRangeParams): SemanticTokens? =
        get(params, CoroutineName("semanticTokensRange")) { semanticTokensRange(params) }

    override suspend fun moniker(params: MonikerParams): MutableList<out Moniker>? =
        get(params, CoroutineName("moniker")) { moniker(params) }

    override suspend fun inlayHint(params: InlayHintParams): MutableList<out InlayHint>? =
        get(params, CoroutineName("inlayHint")) { inlayHint(params) }

    override suspend fun resolveInlayHint(unresolved: InlayHint): InlayHint =
        get(unresolved, CoroutineName("resolveInlayHint")) { resolveInlayHint(unresolved) }

    override suspend fun inlineValue(params: InlineValueParams): MutableList<out InlineValue>? =
        get(params, CoroutineName("inlineValue")) { inlineValue(params) }

    /**
     * The return type is non-null, and the report itself distinguishes a full diagnostic list from
     * an unchanged result.
     */
    override suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport =
        get(params, CoroutineName("diagnostic")) { diagnostic(params) }

}
