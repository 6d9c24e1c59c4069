// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack;

/** Told what the player does on the help screens. */
public abstract class HelpStackListener {
    public void onOpenHelp(String source) {
    }

    public void onCloseHelp() {
    }

    public void onViewArticle(String articleId) {
    }

    public void onCloseArticle(String articleId) {
    }

    public void onReviewArticle(String articleId, boolean wasHelpful) {
    }

    public void onTicketSubmitted(String ticketId) {
    }

    public void onFailedToSubmitTicket(Exception e) {
    }
}
