/*
 * Buffers the HTML produced inside a JSP body and hands it, or a URL, to a MELVATRO renderer along
 * with options gathered from tag attributes, then returns the resulting PDF, RTF, PNG or TIFF
 * bytes to the client. Attribute setters write into a PD4SavedRequest held by the tag. doStartTag
 * resets the response, sets content type and disposition headers and asks for a buffered body.
 * doEndTag copies the body into that saved request, calls the static render method, and writes the
 * bytes to the response or to a file prepared by setSaveFile, optionally followed by a redirect or
 * forward. With a forward URL set, the saved request is stored in the session and the client is
 * redirected there instead; because containers reuse tag instances, release and doStartTag clear
 * the per-use fields.
 */
package com.melvatro.taglib;

import com.melvatro.Dimensions;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.wellarel.melvatro.PD4PageMark;

/**
 * JSP html-to-pdf transformer tag handler
 */
@SuppressWarnings("all")
public class MELVATROTransformerTag extends BodyTagSupport {

    private static final long serialVersionUID = -2959199397920243777L;

    /**
     * Query parameter names used to build the redirect query string on the forward path: the
     * session attribute key of the stored request, the inline/attachment disposition and the file
     * name.
     */
    public static final String CACHED_PARAM = "pd4cached", DISPOSITION_PARAM = "pd4disposition", FILENAME_PARAM = "pd4filename";

    /**
     * Holds every rendering option set through the tag attributes, plus the body content and
     * session id filled in by doEndTag; render takes all its options from this object, which is
     * also what gets stored in the session on the forward path.
     */
    private PD4SavedRequest savedRequest = new PD4SavedRequest();

    /**
     * A non-null value skips the content headers in doStartTag and replaces the direct write in
     * doEndTag with a session store and redirect; setForward turns blank values into null.
     */
    private String forward = null;

    /**
     * When false, doStartTag lets the body pass straight to the output and doEndTag stops the page
     * without rendering anything.
     */
    private boolean enabled = true;

    /**
     * The value "noheader" in any case stops doStartTag from setting content type and disposition
     * headers; any other value, null included, keeps them.
     */
    public String http;
    /**
     * Chosen by setSaveFile; when non-null, doEndTag writes the rendered bytes here before any
     * redirect or response output.
     */
    private File file;
    /**
     * Set by setSaveFile; a non-null redirectUrl makes doEndTag finish with a forward (forwardMode
     * "forward") or a client redirect instead of writing the document to the response.
     */
    private String redirectUrl, forwardMode;
    public boolean dirty = false;

    /**
     * Gives a pooled instance a fresh PD4SavedRequest, which drops every option, and clears the
     * file, redirect and forward fields; enabled and http keep their last values.
     */
    @Override
    public void release() {
        super.release();
        // Taglib Instances are cached!
        file = null;
        forwardMode = null;
        redirectUrl = null;
        forward = null;
        savedRequest = new PD4SavedRequest();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
     */
    public int doStartTag() throws JspException {
        super.doStartTag();

        // Clearing these here means setSaveFile must run after this point, during the body, for
        // its file and redirect to take effect in doEndTag.
        file = null;
        forwardMode = null;
        redirectUrl = null;

        if (enabled) {
            ServletResponse response = pageContext.getResponse();
            // reset discards headers and buffered output written before the tag, so the response
            // carries only the document; on an already committed response the servlet API throws
            // IllegalStateException here.
            response.reset();

            // Headers are set only for the direct-output path; with a forward URL the response
            // becomes a redirect instead.
            if (forward == null) {
                if (!"noheader".equalsIgnoreCase(http)) {
                    // rtf and rtfwmf map to application/rtf, png8 and png24 to image/png, tiff and
                    // tiffcomp to image/tiff; anything else, null included, gets application/pdf.
                    if ("rtf".equalsIgnoreCase(savedRequest.outputFormat) ||
                            "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat)) {
                        response.setContentType("application/rtf");
                    } else if ("png8".equalsIgnoreCase(savedRequest.outputFormat) ||
                            "png24".equalsIgnoreCase(savedRequest.outputFormat)) {
                        response.setContentType("image/png");
                    } else if ("tiff".equalsIgnoreCase(savedRequest.outputFormat) ||
                            "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat)) {
                        response.setContentType("image/tiff");
                    } else {
                        response.setContentType("application/pdf");
                    }

                    // Example: inline true and fileName report.pdf give "inline;
                    // filename=report.pdf"; inline false gives "attachment; filename=report.pdf".
                    if (response instanceof HttpServletResponse) {
                        // inline or attachment?
                        String prologue = (savedRequest.inline ? "inline" : "attachment");
                        // sets the filename, used as default in any save/open dialogs
                        String contentDisposition = prologue + "; filename=" + savedRequest.fileName;
                        ((HttpServletResponse)response).setHeader("Content-disposition", contentDisposition);

                        ((HttpServletResponse)response).setHeader("Pragma", "cache");
                        ((HttpServletResponse)response).setHeader("Expires", "0");
                        ((HttpServletResponse)response).setHeader("Cache-control", "private");
                    }
                }
            }

            // Publishes this tag in request scope under this name, making it reachable from code
            // in the body before doEndTag runs.
            pageContext.setAttribute("melvatro.transformer.tag", this, PageContext.REQUEST_SCOPE);

            // Buffering lets doEndTag read the whole rendered HTML as one string; the disabled
            // case writes the body straight through instead.
            return BodyTagSupport.EVAL_BODY_BUFFERED;
        } else {
            return BodyTagSupport.EVAL_BODY_INCLUDE;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.BodyTagSupport#doEndTag()
     */
    public int doEndTag()
            throws JspException {

        // A disabled tag has already written its body directly, so it only stops the rest of the
        // page.
        if (!enabled) {
            return BodyTagSupport.SKIP_PAGE;
        }

        // The session id is passed to the renderer in render via setSessionID; with no session the
        // saved request keeps whatever id it already had.
        if (pageContext.getSession() != null) {
            this.savedRequest.sessionId = pageContext.getSession().getId();
        }

        // BODY RE-READ

        BodyContent bc = getBodyContent();
        // A missing body becomes an empty string so render never calls getBytes on null; the
        // message prints only when debugLevel is above zero.
        if (bc != null) {
            this.savedRequest.content = bc.getString();
        } else {
            this.savedRequest.content = "";
            logMessage("empty body");
        }

        // RE-READ DONE

        HttpServletRequest request = (HttpServletRequest) pageContext
                .getRequest();
        // Both casts assume an HTTP container; a non-HTTP request or response throws
        // ClassCastException here.
        HttpServletResponse response = (HttpServletResponse) pageContext
                .getResponse();

        if (enabled) {

            
            // Setting the header again picks up any fileName or inline change made during the
            // body, after doStartTag; unlike doStartTag, this runs even with a forward URL or http
            // "noheader".
            if (response instanceof HttpServletResponse) {
                // sets the filename, used as default in any save/open dialogs
                String contentDisposition = (this.savedRequest.inline ? "inline" : "attachment") + "; filename=" + this.savedRequest.fileName;
                response.setHeader("Content-disposition", contentDisposition);
            }

            // the real path to the file being processed
            this.savedRequest.realPath = pageContext.getServletContext()
                    .getRealPath(
                            ((HttpServletRequest) pageContext.getRequest())
                                    .getServletPath());

            // discovers server address when not supplied. 
            if (this.savedRequest.url != null) {
                if (this.savedRequest.url.startsWith("/")
                        && !this.savedRequest.url.toLowerCase().startsWith(
                                "http://")) {
                    String host = pageContext.getRequest().getServerName()
                            + ":" + pageContext.getRequest().getServerPort();
                    this.savedRequest.url = "http://" + host
                            + this.savedRequest.url;
                }
                String jsid = pageContext.getRequest().getParameter(
                        "pd4session");
                if (null != jsid) {
                    int i = this.savedRequest.url.indexOf("?");
                    if (i >= 0) {
                        this.savedRequest.url = this.savedRequest.url.substring(0, i)
                                + ";jsessionid=" + jsid
                                + this.savedRequest.url.substring(i);
                    } else {
                        this.savedRequest.url += ";jsessionid=" + jsid;
                    }
                }
                
            }

            // RENDERING

            Object jrexx = null;

            byte[] pdfData = null;
            try {
                // Any exception from render, including an invalid page format, inset, multicolumn
                // or screen width string, reaches the page as a JspException.
                pdfData = render(this.savedRequest, pageContext
                        .getServletContext(), request, response);
            } catch (Exception e) {
                throw new JspException(e);
            }

            // writes the document to a file, if required
            if (file != null) {
                // The file gets the same bytes as the response and is written before any redirect,
                // so it already exists when a redirect points at it.
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(pdfData);
                    fos.close();
                } catch (Exception e) {
                    throw new JspException(e);
                }
            }

            // redirects the request to an url, if required
            if (redirectUrl != null) {
                // append sessionid => responce is encoded!
                String encodedRedirectUrl = response.encodeRedirectURL(redirectUrl);
                // Only forwardMode "forward" in any case dispatches server-side; every other
                // value, null included, sends a client redirect. Both branches return SKIP_PAGE,
                // so the rendered bytes go only to the file.
                if (forwardMode != null
                        && "forward".equalsIgnoreCase(forwardMode)) {
                    if (this.savedRequest.debugLevel > 0) {
                        System.out.println("forwarding to [" + redirectUrl
                                + "]");
                    }
                    try {
                        // The dispatcher receives the encoded URL; on failure the stack trace is
                        // printed and the message names the unencoded URL.
                        pageContext.getRequest().getRequestDispatcher(
                                encodedRedirectUrl).forward(pageContext.getRequest(),
                                response);
                        return SKIP_PAGE;
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                        throw new JspException("can not forward to "
                                + redirectUrl);
                    }
                } else {
                    if (this.savedRequest.debugLevel > 0) {
                        System.out.println("sending redirect to ["
                                + redirectUrl + "]");
                    }
                    try {
                        response.sendRedirect(encodedRedirectUrl);
                        return SKIP_PAGE;
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                        throw new JspException("can not redirect to "
                                + redirectUrl);
                    }
                }
            }
            // /file/redirect/forward

            if (forward == null) {
                // pdfData is never null here because render returns baos.toByteArray(); an
                // IOException while writing, for example when the client has gone, is ignored, and
                // any other exception becomes a JspException.
                try {
                    response.setContentLength(pdfData.length);

                    ServletOutputStream ouputStream = response.getOutputStream();
                    // Only encoding "default" writes the raw bytes; otherwise, null included, the
                    // bytes are decoded as ISO-8859-1, which maps each byte to one char of the
                    // same value, and printed back out through the stream.
                    if (this.getEncoding() != null
                            && this.getEncoding().equals("default")) {
                        ouputStream.write(pdfData);
                    } else {
                        String out = new String(pdfData, "ISO8859_1");
                        ouputStream.print(out);
                    }

                    ouputStream.flush();
                    ouputStream.close();
                } catch (java.io.IOException e) {
                    // not notified
                } catch (Exception e) {
                    throw new JspException(e);
                }
            } else {
                // creates a name for our storage
                String cid = "PD4" + System.currentTimeMillis();

                // stores the incoming request
                pageContext.setAttribute(cid, this.savedRequest,
                        PageContext.SESSION_SCOPE);

                // if relative forwarding is requested
                String forwardUrl = forward;
                if (forward.startsWith("/")
                        && !forward.toLowerCase().startsWith("http://")) {
                    String host = pageContext.getRequest().getServerName()
                            + ":" + pageContext.getRequest().getServerPort();
                    forwardUrl = "http://" + host + forward;
                }

                String inline = (this.savedRequest.inline ? "inline"
                        : "attachment");

                // builds the query string
                StringBuilder qs = new StringBuilder("?");
                // Example: inline false and fileName a.pdf give
                // "?pd4cached=PD4<millis>&pd4disposition=attachment&pd4filename=a.pdf", where
                // PD4<millis> is the session attribute key stored above.
                qs.append(CACHED_PARAM).append('=').append(cid);
                qs.append('&');
                qs.append(DISPOSITION_PARAM).append('=').append(inline);
                qs.append('&');
                qs.append(FILENAME_PARAM).append('=').append(
                        this.savedRequest.fileName);

                // encodeRedirectURL may add the session id, which lets the redirected request
                // reach the session that holds the stored request.
                String redirectTo = response.encodeRedirectURL(forwardUrl
                        + qs);
                
                try {
                    response.sendRedirect(redirectTo);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                    throw new JspException("can not redirect to "
                            + forwardUrl);
                }

            }
        } else {
            response.setContentLength(this.savedRequest.content.length());
            try {
                response.getOutputStream().print(
                        this.savedRequest.content);
            } catch (java.io.IOException e) {
                // could not be pushed => no notification
            }
        }

        // SKIP_PAGE stops the rest of the JSP, since the response now holds the document or a
        // redirect.
        return BodyTagSupport.SKIP_PAGE;
    }

    /**
     * @param text
     */
    private void logMessage(String text) {
        // Debug output is tied to the saved request's level, so messages appear only when the
        // debug attribute is above zero.
        if (this.savedRequest.debugLevel > 0) {
            System.out.println(text);
        }
    }

    /**
     * The transformer is ready to take an html string and produce a PDF document
     *
     * @param savedRequest
     * @param context      ServletContext
     * @param request      HttpServletRequest
     * @param response     HttpServletResponse
     * @return byte[] pdf
     * @throws Exception
     */
    public static byte[] render(PD4SavedRequest savedRequest,
                                ServletContext context, HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
        byte[] ret = null;
        // A new renderer is built for each call, so no settings carry over between documents;
        // every option below is applied before the HTML is read, and the write comes last.
        MELVATRO melvatro = new MELVATRO();
        melvatro.useHttpRequest(request, response);
        melvatro.setSessionID(savedRequest.sessionId);

        try {
            PageSize pageSize = null;
            // Named formats are looked up as public fields of PageSize after mapping '-' to '_',
            // so "A5-L" looks up A5_L; an unknown name throws NoSuchFieldException and a null
            // format throws NullPointerException, both falling through to the dimension parser
            // below.
            String sizeString = savedRequest.pageFormat.replace('-', '_'); // there is no 'A5-L' constants.
            Field pageSizeField = PageSize.class.getField(sizeString); // should throw if is not defined.
            if (pageSizeField != null) {
                pageSize = (PageSize) pageSizeField.get(melvatro);
                // Landscape rotates the named size; the same rule applies to the parsed size
                // below.
                if (savedRequest.landscape) {
                    pageSize = pageSize.rotate();
                }
            }
            melvatro.setPageSize(pageSize);
        } catch (Exception ex) {
            int width, height;
            // Fallback format is WIDTHxHEIGHT in pixels: "800x600" gives width 800 and height 600,
            // and tokens past the second are ignored. Zero, negative, non-numeric, missing or null
            // parts all end in "Invalid page format".
            StringTokenizer st = new StringTokenizer(savedRequest.pageFormat, "x");
            try {
                width = Integer.parseInt(st.nextToken());
                height = Integer.parseInt(st.nextToken());
                if (height >= 1 && width >= 1) {
                    PageSize pageSize = new PageSize(width, height, Dimensions.Units.PX);
                    if (savedRequest.landscape) {
                        pageSize = pageSize.rotate();
                    }
                    melvatro.setPageSize(pageSize);
                } else {
                    throw new Exception("nop");
                }
            } catch (Exception ex2) {
                throw new Exception("Invalid page format: " + savedRequest.pageFormat);
            }
        }

        // Insets are "top,left,bottom,right,units" as integers: "10,20,10,20,mm" gives top 10,
        // left 20, bottom 10 and right 20 in millimetres. Any other units token means points, and
        // fewer than five tokens or a non-integer value throws.
        if (savedRequest.pageInsets != null) {
            StringTokenizer st = new StringTokenizer(savedRequest.pageInsets, ",");
            try {
                int top = Integer.parseInt(st.nextToken());
                int left = Integer.parseInt(st.nextToken());
                int bottom = Integer.parseInt(st.nextToken());
                int right = Integer.parseInt(st.nextToken());
                String units = st.nextToken();
                if ("mm".equalsIgnoreCase(units)) {
                    melvatro.setPageMargins(new PageMargins(left, top, right, bottom, Dimensions.Units.MM));
                } else {
                    melvatro.setPageMargins(new PageMargins(left, top, right, bottom, Dimensions.Units.PT));
                }
            } catch (Exception ex2) {
                throw new Exception("Invalid page insets (top, left, bottom, right, units): " + savedRequest.pageInsets);
            }
        }

        // Format is "columns,gap" with an optional two-letter unit: "3,10mm" gives 3 columns with
        // the "mm" stripped and isMm true, leaving gap 10; "2,25pt" strips "pt" with isMm false.
        // Without either suffix the gap must be a bare integer, so "2,25" gives gap 25 with isMm
        // false.
        if (savedRequest.multicolumn != null) {
            String value = savedRequest.multicolumn.trim();
            int comma = value.indexOf(',');
            try {
                if (comma < 0) {
                    throw new Exception();
                }

                int columns = Integer.parseInt(value.substring(0, comma));
                String units = value.substring(value.length() - 2);

                boolean isMm = false;

                if ("mm".equalsIgnoreCase(units)) {
                    isMm = true;
                    value = value.substring(0, value.length() - 2);
                }

                if ("pt".equalsIgnoreCase(units)) {
                    value = value.substring(0, value.length() - 2);
                }

                int gap = Integer.parseInt(value.substring(comma + 1));

                melvatro.generateMulticolumn(columns, gap, isMm);

            } catch (Exception e) {
                throw new Exception(
                        "Invalid multicolumn definition (columns,gap): "
                                + savedRequest.multicolumn
                                + "\nExample: '3,10mm' or '2,25pt'");
            }
        }

        try {
            // screenWidth must be an integer string; null or non-numeric text throws
            // NumberFormatException, which is turned into "Invalid screen width".
            melvatro.setHtmlWidth(Integer.parseInt(savedRequest.screenWidth));
        } catch (NumberFormatException e) {
            throw new Exception("Invalid screen width: "
                    + savedRequest.screenWidth);
        }

        if (savedRequest.adjustScreenWidth) {
            melvatro.adjustHtmlWidth(true);
        }

        if (savedRequest.dynamicParams != null) {
            melvatro.setDynamicData(savedRequest.dynamicParams);
        }

        melvatro.setAuthorName(savedRequest.authorName);

        if (savedRequest.debugLevel > 0) {
            melvatro.setLogLevel(savedRequest.debugLevel);
        }

        // Headings win if both flags are set; setOutline never leaves both true, so at most one
        // kind of bookmark is requested.
        if (savedRequest.outlineHeadings) {
            melvatro.generateBookmarksFromHeadings(true);
        } else if (savedRequest.outlineAnchors) {
            melvatro.generateBookmarksFromAnchors(true);
        }

        melvatro.enableHyperlinks(savedRequest.generateHyperlinks);

        if (savedRequest.outputRange != null) {
            melvatro.outputRange(savedRequest.outputRange);
        }

        if (savedRequest.fitPageVertically) {
            melvatro.fitPageVertically(2);
        }

        melvatro.generateForms(savedRequest.generatePdfForms, null);

        // Permissions are applied only when an owner password is present; the flags alone are
        // ignored.
        if (savedRequest.ownerPassword != null) {
            melvatro.setPermissions(savedRequest.ownerPassword, savedRequest.permissions);
        }
        
        // A font loading IOException is rethrown as a plain Exception carrying only its message,
        // so the original stack trace is not kept.
        if (savedRequest.fontPath != null) {
            try {
                melvatro.useTTF(savedRequest.fontPath, savedRequest.embedTtf);
            } catch (IOException e) {
                throw new Exception(e.getMessage());
            }
        }
        
        URL baseUrl = null;
        try {
            baseUrl = new URL("file:.");
        } catch (MalformedURLException ex) {
            ex.printStackTrace(System.err);
        }

        // This replaces the "file:." default whenever the real path forms a URL; baseUrl is not
        // passed on to melvatro afterwards.
        try {
            baseUrl = new URL("file:" + savedRequest.realPath);
        } catch (MalformedURLException ex) {
            ex.printStackTrace(System.err);
        }

        // The legacy marks are converted to HTML by the static legacyHeaderToHtml, called with
        // true for the header and false for the footer, and injected before the content is read.
        if (savedRequest.legacyHeader != null) {
            melvatro.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(savedRequest.legacyHeader, true), true);
        }
        if (savedRequest.legacyFooter != null) {
            melvatro.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(savedRequest.legacyFooter, false), true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The pdfa flag overrides any outputFormat and writes "pdfa" into the saved request
        // itself, so callers holding that request see the change too.
        if (savedRequest.pdfa) {
            savedRequest.outputFormat = "pdfa";
        }

        if (savedRequest.url != null) {
            if (savedRequest.debugLevel > 0) {
                System.err.println("request: " + savedRequest.url);
            }
            if (!savedRequest.url.toLowerCase().startsWith("http://")
                    && !savedRequest.url.toLowerCase().startsWith("https://")) {
                melvatro.readHTML(new ByteArrayInputStream(("invalid url: " + savedRequest.url).getBytes("UTF-8")));
            } else {
                melvatro.readHTML(new URL(savedRequest.url));
            }
        } else {
            // Without an encoding the body is both encoded and declared as UTF-8; otherwise the
            // named charset is used for both, and an unknown name throws
            // UnsupportedEncodingException out of render.
            if (savedRequest.encoding == null) {
                melvatro.readHTML(new ByteArrayInputStream(savedRequest.content
                        .getBytes("UTF-8")), null, "UTF-8");
            } else {
                melvatro.readHTML(new ByteArrayInputStream(savedRequest.content
                        .getBytes(savedRequest.encoding)), null, savedRequest.encoding);
            }
        }

        try {
            if (savedRequest.outputFormat != null) {
                // rtfwmf passes true to writeRTF and rtf passes false. The four image formats go
                // through renderAsImages, and any other non-null value, such as "pdfa", is handed
                // to writePDF as the format name.
                if ("rtf".equalsIgnoreCase(savedRequest.outputFormat) ||
                        "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat)) {
                    melvatro.writeRTF(baos, "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat));
                } else if ("png8".equalsIgnoreCase(savedRequest.outputFormat) ||
                        "png24".equalsIgnoreCase(savedRequest.outputFormat) ||
                        "tiff".equalsIgnoreCase(savedRequest.outputFormat) ||
                        "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat)) {
                    // Only the first page image is kept.
                    byte[] data = melvatro.renderAsImages(savedRequest.outputFormat)[0];
                    baos.write(data);
                } else {
                    melvatro.writePDF(baos, savedRequest.outputFormat);
                }
            } else {
                melvatro.writePDF(baos); // default.
            }
        } catch (InvalidParameterException ex) {
            // If writing rejects a parameter, the exception text is read as new HTML and written
            // as a default PDF, so the client gets a document describing the error. A second
            // failure only prints a stack trace, and whatever baos already holds is returned.
            melvatro.readHTML(new ByteArrayInputStream(ex.toString().getBytes("UTF-8")));
            try {
                melvatro.writePDF(baos);
            } catch (InvalidParameterException ex2) {
                ex2.printStackTrace(System.err);
            } catch (IOException ex2) {
                ex2.printStackTrace(System.err);
            }
        }

        // Never null: a stream that received nothing gives a zero-length array.
        ret = baos.toByteArray();

        return ret;
    }

    public String getHttp() {
        return http;
    }

    public void setHttp(String http) {
        this.http = http;
    }

    /**
     * @return this.outline
     */
    public String getOutline() {
        // Reports "anchors", "headings" or "none"; setOutline never leaves both flags true.
        if (this.savedRequest.outlineAnchors) {
            return "anchors";
        }

        if (this.savedRequest.outlineHeadings) {
            return "headings";
        }

        return "none";
    }

    /**
     * @return this.generateHyperlinks
     */
    public String getGenerateHyperlinks() {
        return this.savedRequest.generateHyperlinks ? "true" : "false";
    }

    /**
     * @return this.debug
     */
    public String getDebug() {
        // The debug level as decimal text, "0" when unset.
        return "" + this.savedRequest.debugLevel;
    }

    /**
     * @return this.useAFM
     */
    public String getUseAFM() {
        return this.savedRequest.useAFM ? "true" : "false";
    }

    /**
     * @return this.pdfa
     */
    public String getPdfa() {
        return this.savedRequest.pdfa ? "true" : "false";
    }

    /**
     * @return this.interpolateImages
     */
    public String getInterpolateImages() {
        return this.savedRequest.interpolateImages ? "true" : "false";
    }

    /**
     * @param dynamicParams the dynamicParams to set
     */
    public void setDynamicParams(Map dynamicParams) {
        savedRequest.dynamicParams = dynamicParams;
    }

    public String getEncoding() {
        return this.savedRequest.encoding;
    }

    public String getPageFormat() {
        return this.savedRequest.pageFormat;
    }

    public String getFileName() {
        return this.savedRequest.fileName;
    }

    public String getInline() {
        return this.savedRequest.inline ? "true" : "false";
    }

    public String getPageInsets() {
        return this.savedRequest.pageInsets;
    }

    public String getPageOrientation() {
        return this.savedRequest.landscape ? "landscape" : "portrait";
    }

    public String getScreenWidth() {
        return this.savedRequest.screenWidth;
    }

    public String getUrl() {
        return this.savedRequest.url;
    }

    public String getFroward() {
        return this.forward;
    }

    public String getEnableTableBreaks() {
        return "" + this.savedRequest.enableTableBreaks;
    }

    /**
     * @return adjustScreenWidth
     */
    public boolean isAdjustScreenWidth() {
        return savedRequest.adjustScreenWidth;
    }

    /**
     * @param adjustScreenWidth
     */
    public void setAdjustScreenWidth(boolean adjustScreenWidth) {
        savedRequest.adjustScreenWidth = adjustScreenWidth;
    }

    /*
     * ====================== setters ======================
     */

    /**
     * @param enableTableBreaks the enableTableBreaks to set
     */
    public void setEnableTableBreaks(String enableTableBreaks) {
        // Only "true" in any case enables table breaks; null or any other text disables them.
        if (enableTableBreaks != null
                && enableTableBreaks.equalsIgnoreCase("true")) {
            this.savedRequest.enableTableBreaks = true;
        } else {
            this.savedRequest.enableTableBreaks = false;
        }
    }

    /******************************************************************************
     * TAG ATTRIBUTES
     *****************************************************************************/

    /**
     * @param forward the forward url
     */
    public void setForward(String forward) {
        // Blank or whitespace-only values become null, so they do not switch doEndTag onto the
        // forward path.
        this.forward = forward;
        if (forward != null) {
            if (forward.trim().length() == 0) {
                this.forward = null;
            }
        }
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.savedRequest.url = url;
    }

    /**
     * @param pdfa the pdfa to set
     */
    public void setPdfa(String pdfa) {
        // Only "true" in any case enables pdfa, which render then turns into output format "pdfa".
        if (pdfa != null && pdfa.equalsIgnoreCase("true")) {
            this.savedRequest.pdfa = true;
        } else {
            this.savedRequest.pdfa = false;
        }
    }

    /**
     * @param debug the debug to set
     */
    public void setDebug(String debug) {
        // Parsed as int and narrowed to short, so 40000 becomes -25536; non-numeric or null text
        // throws NumberFormatException.
        this.savedRequest.debugLevel = (short)Integer.parseInt(debug);
    }

    /**
     * @param useAFM the useAFM to set
     */
    public void setUseAFM(String useAFM) {
        // useAFM defaults to on: only "false" in any case turns it off, while null or any other
        // text leaves it true.
        if (useAFM != null && useAFM.equalsIgnoreCase("false")) {
            this.savedRequest.useAFM = false;
        } else {
            this.savedRequest.useAFM = true;
        }
    }

    /**
     * @param fontPath the path for TTF fonts directory 
     * @param embedTtf if the TTF font is embed or not 
     */
    public void setEmbedTtfFrom(String fontPath, boolean embedTtf) {
        // render calls useTTF only when fontPath is non-null, passing embedTtf along with it.
        this.savedRequest.fontPath = fontPath;
        this.savedRequest.embedTtf = embedTtf;
    }

    /**
     * @param generateHyperlinks the generateHyperlinks to set
     */
    public void setGenerateHyperlinks(String generateHyperlinks) {
        // Only "true" in any case enables hyperlinks; render always passes this flag to
        // enableHyperlinks.
        if (generateHyperlinks != null
                && generateHyperlinks.equalsIgnoreCase("true")) {
            this.savedRequest.generateHyperlinks = true;
        } else {
            this.savedRequest.generateHyperlinks = false;
        }
    }

    /**
     * @param outline the outline to set
     */
    public void setOutline(String outline) {
        // Null, or any value other than "anchors" or "headings", leaves the current outline
        // unchanged; each accepted value clears the other flag.
        if (outline == null) {
            return;
        }

        if (outline.equalsIgnoreCase("anchors")) {
            this.savedRequest.outlineAnchors = true;
            this.savedRequest.outlineHeadings = false;
        } else if (outline.equalsIgnoreCase("headings")) {
            this.savedRequest.outlineHeadings = true;
            this.savedRequest.outlineAnchors = false;
        }
    }

    /**
     * @param interpolateImages the interpolateImages to set
     */
    public void setInterpolateImages(String interpolateImages) {
        // Only "true" in any case sets the flag; null or any other text clears it.
        if (interpolateImages != null
                && interpolateImages.equalsIgnoreCase("true")) {
            this.savedRequest.interpolateImages = true;
        } else {
            this.savedRequest.interpolateImages = false;
        }
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(java.lang.String encoding) {
        this.savedRequest.encoding = encoding;
    }

    /**
     * @param pageFormat the pageFormat to set
     */
    public void setPageFormat(java.lang.String pageFormat) {
        this.savedRequest.pageFormat = pageFormat;
    }

    /**
     * @param pageInsets the pageInsets to set
     */
    public void setPageInsets(String pageInsets) {
        this.savedRequest.pageInsets = pageInsets;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        // Spaces become underscores, so "my report.pdf" is sent as filename=my_report.pdf in the
        // Content-disposition header and the pd4filename parameter.
        this.savedRequest.fileName = fileName == null ? null : fileName.replace(' ', '_');
    }

    /**
     * @param inline the inline to set
     */
    public void setInline(String inline) {
        // Only "true" in any case gives an inline disposition; null or any other text gives
        // attachment.
        if (inline != null && inline.equalsIgnoreCase("true")) {
            this.savedRequest.inline = true;
        } else {
            this.savedRequest.inline = false;
        }
    }

    /**
     * @param pageOrientation the pageOrientation to set
     */
    public void setPageOrientation(String pageOrientation) {
        // Only "landscape" in any case rotates the page size in render; null or anything else
        // means portrait.
        if (pageOrientation != null
                && pageOrientation.equalsIgnoreCase("landscape")) {
            this.savedRequest.landscape = true;
        } else {
            this.savedRequest.landscape = false;
        }
    }

    /**
     * @param screenWidth the screenWidth to set
     */
    public void setScreenWidth(String screenWidth) {
        // Stored as text and parsed only in render, so an invalid width surfaces when doEndTag
        // renders.
        this.savedRequest.screenWidth = screenWidth;
    }

    /**
     * @return the authorName
     */
    public String getAuthorName() {
        return savedRequest.authorName;
    }

    /**
     * @param authorName the authorName to set
     */
    public void setAuthorName(String authorName) {
        savedRequest.authorName = authorName;
    }

    /**
     * @return generatePdfForms
     */
    public String getGeneratePdfForms() {
        return "" + savedRequest.generatePdfForms;
    }

    /**
     * @param generatePdfForms
     */
    public void setGeneratePdfForms(String generatePdfForms) {
        // Only "true" in any case enables form generation; render always passes this flag to
        // generateForms.
        if (generatePdfForms != null && generatePdfForms.equalsIgnoreCase("true")) {
            savedRequest.generatePdfForms = true;
        } else {
            savedRequest.generatePdfForms = false;
        }
    }

    /**
     * Encryption settings
     *
     * @param ownerPassword - owner password
     * @param permissions   - permission flags
     */
    public void setPermissions(String ownerPassword, int permissions) {
        // render applies these only when ownerPassword is non-null.
        savedRequest.ownerPassword = ownerPassword;
        savedRequest.permissions = permissions;
    }

    /**
     * @return enabled
     */
    public String getEnable() {
        return "" + this.enabled;
    }

    /**
     * @param enable 
     */
    public void setEnable(String enable) {
        // null or any text other than "true" disables the tag; if this is never called, enabled
        // keeps its initial true.
        this.enabled = "true".equalsIgnoreCase(enable);
    }

    /**
     * @return fitPageVertically
     */
    public boolean isFitPageVertically() {
        return savedRequest.fitPageVertically;
    }

    /**
     * @param fitPageVertically
     */
    public void setFitPageVertically(boolean fitPageVertically) {
        // When true, render calls fitPageVertically on the renderer.
        savedRequest.fitPageVertically = fitPageVertically;
    }

    /**
     * @return protectPhysicalUnits
     */
    public boolean isProtectPhysicalUnitDimensions() {
        return savedRequest.protectPhysicalUnits;
    }

    /**
     * @param protectPhysicalUnits
     */
    public void setProtectPhysicalUnitDimensions(boolean protectPhysicalUnits) {
        savedRequest.protectPhysicalUnits = protectPhysicalUnits;
    }

    /**
     * @return multicolumn
     */
    public String getMulticolumn() {
        return savedRequest.multicolumn;
    }

    /**
     * Multicolumn output definition
     *
     * @param multicolumn - string pattern '<number of columns>,<gap value><units>' e.g. '2,4pt'
     */
    public void setMulticolumn(String multicolumn) {
        // Parsed only in render; a value without a comma throws "Invalid multicolumn definition"
        // there.
        savedRequest.multicolumn = multicolumn;
    }

    /**
     * Range of pages to be printed
     *
     * @return outputRange
     */
    public String getOutputRange() {
        return savedRequest.outputRange;
    }

    /**
     * Range of pages to be printed
     *
     * @param outputRange - page range
     */
    public void setOutputRange(String outputRange) {
        // Passed to the renderer's outputRange only when non-null.
        savedRequest.outputRange = outputRange;
    }

    public String getOutputFormat() {
        return savedRequest.outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        // doStartTag picks the content type from this value, so it must be set before the tag
        // starts; render reads it again to choose the writer.
        savedRequest.outputFormat = outputFormat;
    }

    /**
     * Prepares file output and the follow-up redirect: it ensures saveDir exists, picks a file
     * that does not clash with an existing one, and derives redirectUrl. It must run after
     * doStartTag, which clears file, forwardMode and redirectUrl.
     */
    public void setSaveFile(String saveDir, String baseUrl, String fileName,
                            String redirectTo, String forwardMode, boolean verboseLogging)
            throws JspException {
        this.forwardMode = forwardMode;

        File dir = new File(saveDir);
        if (dir.exists()) {
            if (verboseLogging) {
                System.out.println("directory [" + saveDir + "] exists");
            }
        } else {
            if (verboseLogging) {
                System.out.println("directory [" + saveDir
                        + "] does not exist, creating...");
            }
            // mkdir creates only the last directory level, so a missing parent makes it return
            // false and this throws.
            if (!dir.mkdir()) {
                throw new JspException("can not open or create: [" + saveDir
                        + "]");
            }
        }

        try {
            // A null, empty, "." or ".." name gets no direct file and falls through to a generated
            // pd4*.pdf temp file.
            if (fileName != null && fileName.length() > 0 && !fileName.equals(".") && !fileName.equals("..")) {
                file = new File(dir, fileName);
            }

            // conflicts resolved
            if (file != null && file.exists()) {
                if (verboseLogging) {
                    System.out.println("[" + file.getPath()
                            + "] exists; adding random number to the name...");
                }
                // On a name clash a unique temp file is created instead, keeping base and
                // extension: "report.pdf" becomes report followed by random digits and ".pdf". A
                // base shorter than three characters is padded with underscores to the three that
                // createTempFile requires, so "a.txt" uses prefix "a__".
                if (fileName == null) {
                    fileName = "pd4";
                }
                // Only the first two dot-separated tokens count: "a.tar.gz" gives base "a" and
                // extension ".tar", and a name with no dot gets ".pdf".
                StringTokenizer st = new StringTokenizer(fileName, ".");
                String baseName = st.nextToken();
                String ext = ".pdf";
                if (st.hasMoreTokens()) {
                    ext = "." + st.nextToken();
                }
                file = File.createTempFile(baseName
                        + "___".substring(0, Math.max(0, 3 - baseName.length())),
                        ext, dir);
            }

            // new name created; new file created
            if (file == null) {
                // createTempFile creates the empty file on disk, which reserves the name before
                // doEndTag writes to it.
                file = File.createTempFile("pd4", ".pdf", dir);
            }
            if (verboseLogging) {
                System.out.println("[" + file.getPath() + "] created.");
            }
        } catch (IOException ex) {
            throw new JspException("can not create: [" + saveDir + "/"
                    + fileName + "]");
        }

        // A null, empty or "disabled" redirectTo leaves redirectUrl null, so doEndTag also sends
        // the document itself. "pdf" points at the saved file: baseUrl "/files" and file
        // report.pdf give "/files/report.pdf". Any other value gets the file name as a query
        // parameter: "/done.jsp?x=1" becomes "/done.jsp?x=1&filename=report.pdf".
        if (redirectTo != null && redirectTo.length() > 0) {
            if (!redirectTo.toLowerCase().equals("disabled")) {
                if (redirectTo.toLowerCase().equals("pdf")) {
                    redirectUrl = baseUrl + "/" + file.getName();
                } else {
                    redirectUrl = redirectTo + (redirectTo.indexOf("?") >= 0 ?
                                "&" : "?") + "filename=" + file.getName();
                }
            }
        }

        if (verboseLogging) {
            System.out.println("set redirect to [" + this.redirectUrl + "].");
        }
    }

    /**
     * Converted to HTML and injected by render only when non-null; the same holds for the footer
     * below.
     */
    public void setLegacyHeader(PD4PageMark header) {
        savedRequest.legacyHeader = header;
    }

    public void setLegacyFooter(PD4PageMark footer) {
        savedRequest.legacyFooter = footer;
    }

}
