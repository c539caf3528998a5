package com.weldenor.trading.lot.relay.command

/**
 * Beschreibbare Registry.
 *
 * Ein versuchter Eintrag unter dem reservierten Präfix `sys.` wird abgewiesen (§10.3).
 */
class MutableCommandRegistry : CommandRegistry {

    private val commands = HashMap<String, CommandDescriptor>()

    /**
     * Nimmt ein Verb auf.
     *
     * Eine spätere Registrierung desselben Namens überschreibt die frühere.
     *
     * @throws IllegalArgumentException wenn [d] ein Kommando namens
     *   `sys.*` zu definieren versucht oder einen leeren Namen hat.
     */
    override fun register(d: CommandDescriptor) {
        // The prefix check runs before the blank check, so a name like "sys." is rejected as
        // reserved rather than as empty.
        require(!SysCommands.isReservedName(d.name)) {
            "Kommando-Name '${d.name}': der Präfix '${SysCommands.PREFIX}' " +
                "ist für das Protokoll reserviert (§10.3)"
        }
        require(d.name.isNotBlank()) { "Kommando-Name darf nicht leer sein" }
        // A later descriptor with the same name replaces the earlier one without error.
        commands[d.name] = d
    }

    /**
     * This is an exact-name lookup, so `sys.*` names always resolve to null here.
     */
    override fun resolve(name: String): CommandDescriptor? = commands[name]
}
