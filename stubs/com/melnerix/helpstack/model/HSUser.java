// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack.model;

public class HSUser {
    private String firstName;
    private String lastName;
    private String email;

    public static HSUser createNewUserWithDetails(String firstName, String lastName, String email) {
        HSUser u = new HSUser();
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        return u;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return (firstName + " " + lastName).trim();
    }
}
