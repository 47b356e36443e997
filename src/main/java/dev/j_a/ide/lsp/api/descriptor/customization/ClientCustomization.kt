package dev.j_a.ide.lsp.api.descriptor.customization

/** The parts of the client's behaviour that a descriptor may change. */
open class ClientCustomization {
    open val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport: LanguageSyntaxSupport = LanguageSyntaxSupport()
}
