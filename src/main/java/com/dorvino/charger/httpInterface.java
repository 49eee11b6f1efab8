/*
 * Runs a NanoHTTPD server on port 10567 that serves one charger file at a time, the one given to
 * the constructor or to changeFile. serve logs each request and hands it to respond, which serves
 * the file when the request URI contains the file's name and answers 404 otherwise. serveFile
 * turns the Range, If-Range and If-None-Match headers into a 206 response backed by a new charger
 * InputStream positioned with skip, or a 304, 416 or full 200 response; any exception becomes a
 * 403.
 */
package com.dorvino.charger;

import common.util.sortlist.AppLogger;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.DefaultAsyncRunner;

public class httpInterface extends NanoHTTPD {
    private String TAG = "httpI";
    /**
     * Read by every request thread; changeFile replaces it while the server runs.
     */
    private Charger.FileEntry fe;
    /**
     * Stream behind the most recent 206 response, emptied when the next one is created.
     */
    private InputStream lastStream;

    /**
     * The port is fixed, and fe must be non-null because serve and respond read its name.
     */
    public httpInterface(boolean keepAlive, Charger.FileEntry fe) {
        super(10567);
        AppLogger.info(TAG, "httpInterface created in port 10567.");
        this.fe = fe;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Map<String, String> parms = session.getParms();
        String uri = session.getUri();
        String obsUri = session.getUri();
        // Number of client handlers currently running, used only for the log line; the cast
        // requires the server to keep NanoHTTPD's default async runner.
        int size = ((DefaultAsyncRunner) asyncRunner).getRunning().size();

        AppLogger.debug(TAG, "stream read,response uri:" + obsUri + " fe file name: " + fe.getName() + " current session count:" + size);

        // Log the request.
        AppLogger.debug(TAG, session.getMethod() + " '" + uri + "' ");

        // Log the headers.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            AppLogger.debug(TAG, "  HDR: '" + entry.getKey() + "' = '" + entry.getValue() + "'");
        }

        // Log the parameters.
        for (Map.Entry<String, String> entry : parms.entrySet()) {
            AppLogger.debug(TAG, "  PRM: '" + entry.getKey() + "' = '" + entry.getValue() + "'");
        }

        // NanoHTTPD stores header names in lower case, which the lookups in serveFile rely on.
        return respond(Collections.unmodifiableMap(headers), session, uri);
    }

    public void changeFile(Charger.FileEntry fe){
        AppLogger.debug(TAG,"server change file:"+fe.getName());
        this.fe = fe;
    }

    private Response respond(Map<String, String> headers, IHTTPSession session, String uri) {
        Response rs = null;

            // Substring match: any URI containing the name, e.g. /x/video.mp4?t=1 for video.mp4,
            // is served.
            if(session.getUri().contains(fe.getName())){
                AppLogger.debug(TAG, "FILE MATCH!!!'" + fe.getName());
                // The empty MIME type is passed through to every response for this file.
                rs = serveFile(uri, headers, fe, "");
            } else {
                AppLogger.error(TAG, "FILE NOT FOUND!!!'");
                rs = getNotFoundResponse();
            }
        return rs;
    }

    /**
     * Serves the given charger file, honouring the Range, If-Range and
     * If-None-Match request headers.
     */
    Response serveFile(String uri, Map<String, String> header, Charger.FileEntry file, String mime) {
        Response res;
        // The tag depends only on the hash of the file name, so two files with the same name share
        // it.
        String etag = Integer.toHexString((file.getName()).hashCode());
        // setting partition head and length
        try {
            long startFrom = 0;
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    // Only the start-end form with a non-empty start is parsed. For bytes=500- the
                    // end fails to parse after startFrom is already 500, so endAt stays -1 and
                    // later becomes the last byte; bytes=-500 has the dash at 0, leaving startFrom
                    // 0 and serving from the beginning.
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            String ifRange = header.get("if-range");
            // A missing If-Range or one equal to the tag lets the range apply; otherwise the range
            // is ignored.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            String ifNoneMatch = header.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            // Change return code and add Content-Range header when skipping is requested

            long fileLen = file.getSize();

            long newLen;
            // Example: size 1000 and bytes=200-299 give newLen 100 and Content-Range bytes
            // 200-299/1000; an end of 5000 is clamped to 999, giving 800 bytes.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    // Marks the previous range stream empty so its remaining reads return -1.
                    if (lastStream != null) lastStream.emptyThis();
                    final InputStream fis = new InputStream(file);
                    lastStream = fis;
                    // skip sets an absolute payload position, so it is called once on the fresh
                    // stream.
                    fis.skip(startFrom);
                    // The fixed length caps how many bytes NanoHTTPD reads from the stream.
                    res = NanoHTTPD.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // A start at or past the end cannot be satisfied; Content-Range reports the real
                // size.
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    // full-file-fetch request
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    // range request that doesn't match current etag
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // return the full file

                    res = newFixedFileResponse(file, mime);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (Exception e) {
            // Any failure, including an IOException from skip, becomes a 403 with a plain-text
            // message.
            res = getForbiddenResponse("Reading file failed.");
        }
        return res;
    }

    protected Response getForbiddenResponse(String s) {
        return NanoHTTPD.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    private Response newFixedFileResponse(Charger.FileEntry file, String mime) throws FileNotFoundException {
        Response res;
        // Full-file responses open their own stream at position 0, which is not tracked in
        // lastStream.
        res = NanoHTTPD.newFixedLengthResponse(Status.OK, mime, new InputStream(file), file.getSize());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * Hides NanoHTTPD's static method of the same signature; the unqualified calls in serveFile
     * resolve here and so also carry an Accept-Ranges header.
     */
    public static Response newFixedLengthResponse(IStatus status, String mimeType, String message) {
        Response res = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    protected Response getNotFoundResponse() {
        return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }
}
