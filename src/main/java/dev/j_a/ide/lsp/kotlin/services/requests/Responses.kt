package dev.j_a.ide.lsp.kotlin.services.requests
