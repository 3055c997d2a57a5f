/*
 * Loads file-style resources by having the servlet container include them into an in-memory
 * response, and falls back to the parent file loading when that fails. Loading needs a request and
 * response stored on the FileCache. getResourceAsBytes calls includeResource, which rewrites the
 * path, dispatches through a BufferedHttpResponseWrapper and returns the captured body. A null
 * result from includeResource makes getResourceAsBytes use the inherited loader.
 */
package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class DispatchedResourceProvider extends FileResourceProvider {

    /**
     * Without both request and response no dispatch is possible, so these names are refused even
     * if the file loader would accept them.
     */
    public boolean canLoad(String srcName, FileCache cache) {
        if (cache.request == null || cache.response == null)
            return false;
        return super.canLoad(srcName, cache);
    }

    /**
     * The load time is logged only at log level 512 or above, and only for a successful include.
     */
    public byte[] getResourceAsBytes(String name, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        if (cache.request != null && cache.response != null) {
            long t = System.currentTimeMillis();
            byte[] b = null;
            if ((b = includeResource(name, cache)) != null) {
                if(logLevel >= 512) logLoadTime(name, t);
                return b;
            }
        }
        //falling back after no context found or any loading errors
        return super.getResourceAsBytes(name, cache);
    }

    /**
     * Dispatched output can differ per request, so results are marked as not cacheable.
     */
    public boolean dontCache() {
        return true;
    }

    protected byte[] includeResource(String szUri, FileCache cache) {
        byte[] includedBody = null;
        if (cache.request != null && cache.response != null) {
            // Example: with context path "/shop", "file:/shop/img/a.png" becomes "/img/a.png",
            // because request dispatchers take paths relative to the web application.
            if (szUri.startsWith("file:")) szUri = szUri.substring(5);
            log(128, "Loading via HTTP Request dispatcher: " + szUri);
            String webAppPath = cache.request.getContextPath();
            if (webAppPath.length() > 0 && szUri.startsWith(webAppPath)) {
                szUri = szUri.substring(webAppPath.length());
                log(128, "Using URL without web application name: " + szUri);
            }
            try {
                RequestDispatcher rd = cache.request.getRequestDispatcher(szUri);
                // The wrapper collects the included body in memory instead of writing it to the
                // real client response.
                BufferedHttpResponseWrapper bhrw = new BufferedHttpResponseWrapper(cache.response, logLevel > 0);
                rd.include(cache.request, bhrw);
                int sc = bhrw.getStatusCode();
                // A code is recorded only by sendError. Returning null then lets
                // getResourceAsBytes fall back rather than use an error page as content.
                if (sc > 0) {
                    log(128, "RequestDispatcher.include() returned code " + sc);
                    return null;
                }
                includedBody = bhrw.getBodyAsBytes();
                // Only the first 40 bytes at most are logged as a preview of the body.
                log(128, "RequestDispatcher.include() returned "
                        + includedBody.length + " bytes: "
                        + new String(includedBody, 0, Math.min(40, includedBody.length)));
                return includedBody;
            } catch (Exception e) {
                log(128, "RequestDispatcher.include() call failed. " + e.getMessage());
            }
        }
        log(256, "httpRequest: "+ cache.request + ", httpResponse: " + cache.response);
        return null;
    }

    /**
     * Header and status calls pass through to the wrapped response and are logged. Body output
     * from both getWriter and getOutputStream ends up in one byte buffer.
     */
    protected class BufferedHttpResponseWrapper extends HttpServletResponseWrapper {

        PrintWriter writer = null;
        BufferedServletOutputStream buffer = null;
        private boolean logging;
        private int statusCode;

        public BufferedHttpResponseWrapper(HttpServletResponse response, boolean logging) throws UnsupportedEncodingException {
            super(response);
            buffer = new BufferedServletOutputStream();
            // Characters written through the writer are encoded as ISO-8859-1 and reach the buffer
            // only when the writer is flushed.
            writer = new PrintWriter(new OutputStreamWriter(buffer, "ISO-8859-1"));
            statusCode = 0;
            this.logging = true;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public PrintWriter getWriter() throws IOException {
            return writer;
        }

        public String getBodyAsString() throws UnsupportedEncodingException {
            writer.flush();
            writer.close();
            return buffer.getBuffer().toString("ISO-8859-1");
        }

        /**
         * Flushes and closes the writer so pending characters are in the buffer. After this call
         * the writer can no longer be used.
         */
        public byte[] getBodyAsBytes() {
            writer.flush();
            writer.close();
            return buffer.getBuffer().toByteArray();
        }

        public void flushBuffer() throws IOException {
            writer.flush();
        }

        /**
         * Left empty, so output already captured is kept when an included resource asks to reset
         * the buffer.
         */
        public void resetBuffer() {
        }

        public ServletOutputStream getOutputStream() throws IOException {
            return buffer;
        }

        public ServletResponse getResponse() {
            return super.getResponse();
        }

        public void reset() {
            super.reset();
        }

        public void setResponse(ServletResponse response) {
            super.setResponse(response);
        }

        /**
         * Both sendError forms store the code that includeResource checks after the include.
         */
        public void sendError(int sc) throws IOException {
            super.sendError(sc);
            statusCode = sc;
        }

        public void sendError(int sc, String msg) throws IOException {
            super.sendError(sc, msg);
            statusCode = sc;
        }

        public void sendRedirect(String location) throws IOException {
            super.sendRedirect(location);
            log(256, "BufferedHttpResponseWrapper.sendRedirect(" + location + ")");
        }

        public void setDateHeader(String name, long date) {
            super.setDateHeader(name, date);
            if (logging) log(256, "BufferedHttpResponseWrapper.setDateHeader(" + name + ", " + date + ")");
        }

        public void addDateHeader(String name, long date) {
            super.addDateHeader(name, date);
            if (logging) log(256, "BufferedHttpResponseWrapper.addDateHeader(" + name + ", " + date + ")");
        }

        public void setHeader(String name, String value) {
            super.setHeader(name, value);
            if (logging) log(256, "BufferedHttpResponseWrapper.setHeader(" + name + ", " + value + ")");
        }

        public void addHeader(String name, String value) {
            super.addHeader(name, value);
            if (logging) log(256, "BufferedHttpResponseWrapper.addHeader(" + name + ", " + value + ")");
        }

        public void setIntHeader(String name, int value) {
            super.setIntHeader(name, value);
            if (logging) log(256, "BufferedHttpResponseWrapper.setIntHeader(" + name + ", " + value + ")");
        }

        public void addIntHeader(String name, int value) {
            super.addIntHeader(name, value);
            if (logging) log(256, "BufferedHttpResponseWrapper.addIntHeader(" + name + ", " + value + ")");
        }

        public void setStatus(int sc) {
            super.setStatus(sc);
            if (logging) log(256, "BufferedHttpResponseWrapper.setStatus(" + sc + ")");
        }

        public void setStatus(int sc, String sm) {
            super.setStatus(sc, sm);
            if (logging) log(256, "BufferedHttpResponseWrapper.setStatus(" + sc + ", " + sm + ")");
        }

        /**
         * Unbounded in-memory sink; every byte written stays in the ByteArrayOutputStream until
         * the wrapper reads it.
         */
        private class BufferedServletOutputStream extends ServletOutputStream {
            private ByteArrayOutputStream buffer = null;

            public BufferedServletOutputStream() {
                buffer = new ByteArrayOutputStream();
            }

            public void write(int i) throws IOException {
                buffer.write(i);
            }

            public ByteArrayOutputStream getBuffer() {
                return buffer;
            }

            /**
             * The buffer takes every write at once.
             */
            public boolean isReady() {
                return true;
            }

            /**
             * The listener is told at once that writing is possible. An IOException from it is
             * passed to its onError.
             */
            public void setWriteListener(WriteListener writeListener) {
                try {
                    writeListener.onWritePossible();
                } catch (IOException e) {
                    writeListener.onError(e);
                }
            }
        }
    }

    /**
     * getSession(false) does not create a session, so a request without one returns null.
     */
    public static String getSessionID(HttpServletRequest request) {
        return (request.getSession(false) != null) ? request.getSession().getId() : null;
    }


}
