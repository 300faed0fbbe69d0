/*
 * Declares Encodable as another name for Any, so every value type-checks.
 */
package dev.j_a.ide.lsp.kotlin

typealias Encodable = Any
