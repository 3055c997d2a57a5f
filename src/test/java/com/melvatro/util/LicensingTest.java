/*
 * Checks that a LicenseInfo built from null, empty, file: or java: references, or unverifiable
 * JSON is invalid but not corrupted, has no owner, and allows no feature.
 */
package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicensingTest {

    @Test
    void absentOrUnverifiableLicencesAreRefused() {
        for (String text : new String[]{null, "", "file:melvatro.lic", "java:melvatro.lic",
                "{\"owner\":\"ACME\",\"pro\":true,\"pdfa\":true,\"signature\":\"AAAA\"}"}) {
            Licensing.LicenseInfo l = new Licensing.LicenseInfo(text);
            assertTrue(l.invalid, "" + text);
            assertFalse(l.corrupted);
            assertNull(l.owner);
            assertFalse(l.allowsImages() || l.isProduction() || l.pdfaEnabled() || l.pdfbEnabled()
                    || l.proEnabled() || l.rtfEnabled());
        }
    }
}
