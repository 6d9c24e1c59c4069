// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack.model;

public class HSTicket {
    private String ticketId;
    private String subject;
    private String description;

    public static HSTicket createATicket(String ticketId, String subject, String description) {
        HSTicket t = new HSTicket();
        t.ticketId = ticketId;
        t.subject = subject;
        t.description = description;
        return t;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getSubject() {
        return subject;
    }
}
