package com.dorrevo.bikerace.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameAbbreviatorTest {

    @Test
    public void keepsFirstNameAndInitialOfLast() {
        assertEquals("Ana S.", NameAbbreviator.abbreviate("Ana Maria Silva"));
        assertEquals("Ana", NameAbbreviator.abbreviate("Ana"));
        assertNull(NameAbbreviator.abbreviate(null));
    }

    /** Random ghost names ("Ana L.") take the initial from the last names: none of the first names starts with P or F. */
    @Test
    public void randomFullNameTakesTheInitialFromTheLastNames() {
        RandomNames.seed(7);
        boolean lastNameInitial = false;
        for (int i = 0; i < 200; i++) {
            String name = RandomNames.fullName();
            char initial = name.charAt(name.length() - 2);
            lastNameInitial |= initial == 'P' || initial == 'F';
        }
        assertTrue(lastNameInitial);
    }
}
