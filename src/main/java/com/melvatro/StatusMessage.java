/*
 * Builds the warnings collected during rendering. getMessage turns a numeric code into a message,
 * with the code as state and WARNING as retCode, and toString prints the three parts.
 */
package com.melvatro;

/**
 * A status note recorded while rendering (see getLastRenderInfo("melvatro.pdfa.status")).
 */
public class StatusMessage {

    /** retCode of a note on output that was produced with a restriction */
    public static final int WARNING = 1;

    /**
     * state holds the code passed to getMessage, and errCode holds the message text.
     */
    public final int state;
    public final int retCode;
    public final String errCode;

    public StatusMessage(int state, int retCode, String errCode) {
        this.state = state;
        this.retCode = retCode;
        this.errCode = errCode;
    }

    /**
     * @param code 0 permissions in PDF/A, 3 RTF not licensed, 4 PDF/A or PDF/UA not licensed,
     *             5 images not licensed, 6 merge needs a Pro license
     * @param detail text appended to the message, or null
     */
    public static StatusMessage getMessage(int code, String detail) {
        String text;
        switch (code) {
            case 0:
                text = "PDF/A does not allow encryption: the document permissions break PDF/A conformance";
                break;
            case 3:
                text = "RTF output is not enabled by the license";
                break;
            case 4:
                text = "PDF/A and PDF/UA output are not enabled by the license";
                break;
            case 5:
                text = "image output is not enabled by the license";
                break;
            case 6:
                text = "merge() needs a Pro license and takes no effect";
                break;
            default:
                // Codes 1 and 2, negative codes and codes above 6 are rejected.
                throw new IllegalArgumentException("unknown status code " + code);
        }
        if (detail != null) {
            text += " (" + detail + ")";
        }
        // e.g. getMessage(5, "png") gives errCode "image output is not enabled by the license
        // (png)" and toString "5:1: image output is not enabled by the license (png)".
        return new StatusMessage(code, WARNING, text);
    }

    @Override
    public String toString() {
        return state + ":" + retCode + ": " + errCode;
    }
}
