/*
 * Checks User.isNRICFIN on well-formed ids of each prefix, in either case, and on ones with a
 * wrong check letter, a login id, a short id and an empty string.
 */
package com.quamera.vcc.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserTest {

    @Test
    public void isNRICFINAcceptsOnlyWellFormedIdsWithTheirCheckLetter() {
        assertTrue(User.isNRICFIN("S1234567D"));
        assertTrue(User.isNRICFIN("t1234567j"));
        assertTrue(User.isNRICFIN("F1234567N"));
        assertTrue(User.isNRICFIN("G1234567X"));

        // These reuse the digits of the accepted ids but give a wrong letter, or give a G id the
        // letter that F accepts.
        assertFalse(User.isNRICFIN("S1234567A"));
        assertFalse(User.isNRICFIN("G1234567N"));
        assertFalse(User.isNRICFIN("JOHNTAN88"));
        assertFalse(User.isNRICFIN("S123456D"));
        assertFalse(User.isNRICFIN(""));
    }
}
