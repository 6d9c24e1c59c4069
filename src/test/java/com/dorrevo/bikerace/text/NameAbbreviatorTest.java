package com.dorrevo.bikerace.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NameAbbreviatorTest {

    @Test
    public void keepsFirstNameAndInitialOfLast() {
        assertEquals("Ana S.", NameAbbreviator.abbreviate("Ana Maria Silva"));
        assertEquals("Ana", NameAbbreviator.abbreviate("Ana"));
        assertNull(NameAbbreviator.abbreviate(null));
    }
}
