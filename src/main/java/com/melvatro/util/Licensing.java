/*
 * LicenseInfo turns a licence text into fixed capability flags read through accessors. Its
 * constructor never reads the text. Whatever the argument, every instance reports invalid, not
 * corrupted, no owner, version 0 and every capability off. versionNumber and buildTimestamp are
 * compile-time constants, copied into classes compiled against them.
 */
package com.melvatro.util;

/**
 * Licence handling.
 */
public final class Licensing {

    private Licensing() {
    }

    /**
     * The capabilities a licence text grants. A licence is valid only when its signature verifies
     * under the issuer's key. This build holds no such key, so every text given to it (null,
     * empty, a location or licence data) is invalid: the output carries the demo watermark and
     * every capability is off.
     */
    public static class LicenseInfo {

        /** the library version */
        public static final String versionNumber = "0.0.1";
        /** the build time, yyyyMMdd-HHmm in GMT */
        public static final String buildTimestamp = "20261215-0230";

        /** true when the text is not a verified licence */
        public final boolean invalid;
        /** true when licence data was found damaged inside the library itself */
        public final boolean corrupted;
        /** the licensee of a valid licence */
        public final String owner;

        /**
         * Capability fields, fixed in the constructor and exposed only through the accessors
         * below.
         */
        private final int version;
        private final boolean images;
        private final boolean production;
        private final boolean pdfa;
        private final boolean pdfb;
        private final boolean pro;
        private final boolean rtf;

        /**
         * text may be null or anything else: it is ignored.
         */
        public LicenseInfo(String text) {
            // no verification key: nothing can be verified, so nothing is granted
            invalid = true;
            corrupted = false;
            owner = null;
            version = 0;
            images = false;
            production = false;
            pdfa = false;
            pdfb = false;
            pro = false;
            rtf = false;
        }

        public int licenseVersion() {
            // Always 0 for instances this constructor builds, just as the accessors that follow
            // always return false.
            return version;
        }

        public boolean allowsImages() {
            return images;
        }

        public boolean isProduction() {
            return production;
        }

        public boolean pdfaEnabled() {
            return pdfa;
        }

        /** PDF/UA output */
        public boolean pdfbEnabled() {
            return pdfb;
        }

        public boolean proEnabled() {
            return pro;
        }

        public boolean rtfEnabled() {
            return rtf;
        }
    }
}
