package com.dorvino.charger;

import common.util.sortlist.AppLogger;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;

import org.b.a.a.c.b_2;
import org.b.a.a.c.c;
import org.b.a.a.c.d;
import org.b.a.a.c_2;
import org.b.a.a.d_2;
import org.b.a.a.f.a_2;

public class httpInterface extends d_2 {
    private String TAG = "httpI";
    private Charger.FileEntry fe;
    private InputStream lastStream;

    public httpInterface(boolean keepAlive, Charger.FileEntry fe) {
        super(10567);
        AppLogger.info(TAG, "httpInterface created in port 10567.");
        this.fe = fe;
    }

    @Override
    public c serve(c_2 session) {
        Map<String, String> headers = session.b();
        Map<String, String> parms = session.d();
        String uri = session.f();
        String obsUri = session.f();
        int size = ((a_2) asyncRunner).a().size();

        AppLogger.debug(TAG, "stream read,response uri:" + obsUri + " fe file name: " + fe.getName() + " current session count:" + size);

        // Log the request.
        AppLogger.debug(TAG, session.c() + " '" + uri + "' ");

        // Log the headers.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            AppLogger.debug(TAG, "  HDR: '" + entry.getKey() + "' = '" + entry.getValue() + "'");
        }

        // Log the parameters.
        for (Map.Entry<String, String> entry : parms.entrySet()) {
            AppLogger.debug(TAG, "  PRM: '" + entry.getKey() + "' = '" + entry.getValue() + "'");
        }

        return respond(Collections.unmodifiableMap(headers), session, uri);
    }

    public void changeFile(Charger.FileEntry fe){
        AppLogger.debug(TAG,"server change file:"+fe.getName());
        this.fe = fe;
    }

    private c respond(Map<String, String> headers, c_2 session, String uri) {
        c rs = null;

            if(session.f().contains(fe.getName())){
                AppLogger.debug(TAG, "FILE MATCH!!!'" + fe.getName());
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
    c serveFile(String uri, Map<String, String> header, Charger.FileEntry file, String mime) {
        c res;
        String etag = Integer.toHexString((file.getName()).hashCode());
        // setting partition head and length
        try {
            long startFrom = 0;
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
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
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            String ifNoneMatch = header.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            // Change return code and add Content-Range header when skipping is requested

            long fileLen = file.getSize();

            long newLen;
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(d.NOT_MODIFIED, mime, "");
                    res.a("ETag", etag);
                } else {
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    if (lastStream != null) lastStream.emptyThis();
                    final InputStream fis = new InputStream(file);
                    lastStream = fis;
                    fis.skip(startFrom);
                    res = c.a(d.PARTIAL_CONTENT, mime, fis, newLen);
                    res.a("Accept-Ranges", "bytes");
                    res.a("Content-Length", "" + newLen);
                    res.a("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.a("ETag", etag);
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = newFixedLengthResponse(d.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.a("Content-Range", "bytes */" + fileLen);
                    res.a("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    // full-file-fetch request
                    res = newFixedLengthResponse(d.NOT_MODIFIED, mime, "");
                    res.a("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    // range request that doesn't match current etag
                    res = newFixedLengthResponse(d.NOT_MODIFIED, mime, "");
                    res.a("ETag", etag);
                } else {
                    // return the full file

                    res = newFixedFileResponse(file, mime);
                    res.a("Content-Length", "" + fileLen);
                    res.a("ETag", etag);
                }
            }
        } catch (Exception e) {
            res = getForbiddenResponse("Reading file failed.");
        }
        return res;
    }

    protected c getForbiddenResponse(String s) {
        return c.a(d.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    private c newFixedFileResponse(Charger.FileEntry file, String mime) throws FileNotFoundException {
        c res;
        res = c.a(d.OK, mime, new InputStream(file), (int) file.getSize());
        res.a("Accept-Ranges", "bytes");
        return res;
    }

    public static c newFixedLengthResponse(b_2 status, String mimeType, String message) {
        c res = c.a(status, mimeType, message);
        res.a("Accept-Ranges", "bytes");
        return res;
    }

    protected c getNotFoundResponse() {
        return c.a(d.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }
}
