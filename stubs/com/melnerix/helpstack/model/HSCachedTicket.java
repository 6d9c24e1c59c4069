// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack.model;

public class HSCachedTicket {
    private HSTicket[] tickets = new HSTicket[0];

    public HSTicket[] getTickets() {
        return tickets != null ? tickets : new HSTicket[0];
    }
}
