// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack.logic;

import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUser;

public interface OnNewTicketFetchedSuccessListener {
    void onSuccess(HSUser updatedUserDetail, HSTicket ticket);
}
