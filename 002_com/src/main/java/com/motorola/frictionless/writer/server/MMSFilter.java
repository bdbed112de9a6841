/*
 * Receives an MMS uploaded as a multipart HTTP request and stores it on the device. doFilter takes
 * the first multipart object found among the request attributes and keeps its usable parts as a
 * name-to-stream map. It hands that map to the MmsDeserializer to rebuild an Mms, writes the Mms
 * to the database, and adds a count and size to the session analytics. Every branch of doFilter
 * ends in onFinish, which closes the collected streams, sets the response code and reports the
 * outcome to the WebServer.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.common.msg.Mms;
import com.motorola.frictionless.common.msg.MmsDeserializer;
import com.motorola.frictionless.common.msg.MsgUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.util.MultiPartInputStream;

/**
 * Handles incoming MMS HTTP requests by deserializing the multipart body
 * and writing the resulting message to the MMS database.
 */
public class MMSFilter implements Filter
{
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("MmsFilter");

    private Context mContext;
    private MmsDeserializer mDeserializer;
    private WebServer mWebServer;

    public MMSFilter(Context ctxt, WebServer server)
    {
        mContext = ctxt;
        mWebServer = server;
        // The deserializer is created once here and reused for every request this filter handles.
        mDeserializer = new MmsDeserializer(ctxt);

        // An unsupported set of content URIs only logs a warning; construction still completes and
        // requests are still handled.
        if (!mDeserializer.isSupported()){
            FLSUtils.w(TAG, "Content URI's required for deserializing MMS not all supported.");
        }
    }

    /**
     * Called at the end of every branch of doFilter, and a null map is allowed, as when no
     * multipart content was found. Success gives 200 while failure gives 202 rather than an error
     * code, and the same flag goes to the WebServer status record.
     */
    void onFinish(ServletResponse resp, boolean success, Map<String, InputStream> part2Stream) {
        //cleanup, close all the part streams
        if (part2Stream != null) {
            Collection<InputStream> streams = part2Stream.values();
            for (InputStream stream : streams) {
                MsgUtil.close(stream);
            }
        }
        setResponStatus(resp, success ? HttpServletResponse.SC_OK : HttpServletResponse.SC_ACCEPTED);
        mWebServer.recordStatus("Mms", success, null);
    }

    /**
     * Result of getPart2File: the usable part streams keyed by part name, plus the sum of their
     * sizes, which doFilter later turns into the analytics data amount.
     */
    private static class PartsHolder {
        public Map<String, InputStream> part2File = new HashMap<String, InputStream>();
        public long totalPartsBytes = 0;
    }

    /**
     * Gets a mapping of the MMS part names to their input streams, or null
     * if the request carries no multipart content.
     */
    @SuppressWarnings("unchecked")
    private PartsHolder getPart2File(ServletRequest req) throws IOException, ServletException
    {
        PartsHolder h = new PartsHolder();

        // Only the first attribute whose value is a MultiPartInputStream is used. If no attribute
        // matches, the method returns null rather than an empty holder.
        Enumeration<String> names = req.getAttributeNames();
        while (names != null && names.hasMoreElements()){

            String key = names.nextElement();
            Object val = req.getAttribute(key);

            if (val instanceof MultiPartInputStream){

                MultiPartInputStream multiIn = (MultiPartInputStream)val;
                Collection<Part> parts = multiIn.getParts();

                StringBuffer b = new StringBuffer();

                for (Part part : parts){
                    InputStream is = part.getInputStream();

                    // A part is skipped when it has no name, a size of zero or less, no stream, or
                    // a stream reporting no available bytes. Its stream is closed here because it
                    // will not be in the map that onFinish closes.
                    if (  TextUtils.isEmpty(part.getName()) || part.getSize() <= 0
                          || is == null || is.available() <= 0) {

                        // the part was invalid for some reason, close and continue ignoring it
                        if(is != null) {
                            try {
                                is.close();
                            } catch(IOException ioe) {
                                // ignore since can't handle this anyway
                            }
                        }
                        continue;
                    }

                    b.append("\t=> At part " + part.getName() + ", type " + part.getContentType() +
                             ", len " + part.getSize() + ", available " + is.available() + "\n");

                    if (part.getSize() > 0) {
                        h.totalPartsBytes += part.getSize();
                    }

                    // If two parts share a name, the later one replaces the earlier one in the
                    // map, which also makes the size check below report a mismatch.
                    h.part2File.put(part.getName(), is);
                }

                // A mismatch only logs a warning; the request continues with whatever parts were
                // kept.
                if (parts.size() != h.part2File.size()) {
                    FLSUtils.w(TAG, "Not all MMS parts were extracted but continuing anyway; Expected "
                                    + parts.size() + " parts but instead got " + h.part2File.size());
                }

                //found our multipart object, don't look anymore
                return h;
            }
        }

        return null;
    }

    @Override
    public void init(FilterConfig config) throws ServletException
    {
    }

    private void setResponStatus(ServletResponse resp, int respCode) {
        if (resp instanceof HttpServletResponse) {
            ((HttpServletResponse)resp).setStatus(respCode);
            FLSUtils.d(TAG, "Set resp code to " + respCode);
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
        throws IOException, ServletException
    {
        // Progress is reported before any parsing, so it is recorded even for requests that later
        // fail.
        mWebServer.reportProgress("Mms");

        PartsHolder result = getPart2File(req);
        Map<String, InputStream> part2Stream = result != null ? result.part2File : null;

        // A null map means no multipart attribute was found, so nothing is deserialized and the
        // request is answered as a failure.
        if (part2Stream == null){
            FLSUtils.w(TAG, "Unable to get mapping of parts to their " +
                         "binary input streams. Aborting");
            onFinish(resp, false, part2Stream);
        } else {
            FLSUtils.d(TAG, "Attempting to handle serialized MMS with " + part2Stream.size() + " parts");

            Mms mms = mDeserializer.deserialize(part2Stream);

            // A null Mms from the deserializer counts as failure; the streams are still closed
            // through onFinish.
            if (mms == null){
                FLSUtils.w(TAG, "Unable to deserialize MMS from files");
                onFinish(resp, false, part2Stream);
            } else {

                // Any exception from the database write or the analytics calls is caught, so the
                // response code is still set and the streams closed.
                try{

                    Uri inserted = mDeserializer.writeToDatabase(mms);
                    FLSUtils.i(TAG, "Successfully inserted MMS to uri " + inserted);

                    SessionAnalytics anl = mWebServer.getAnalytics();
                    if (anl != null){
                        anl.addDataCount(1, DataType.MMS);
                        if (result.totalPartsBytes > 0) {
                            // Bytes become kilobytes by integer division, so 5000 bytes records 4
                            // and any total under 1024 bytes records 0.
                            anl.addDataAmount(result.totalPartsBytes/1024, DataType.MMS);
                        }
                    }
                    onFinish(resp, true, part2Stream);

                } catch (Exception e){
                    FLSUtils.w(TAG, "Unable to insert MMS " + mms, e);
                    onFinish(resp, false, part2Stream);
                }
            }
        }
    }

    @Override
    public void destroy()
    {
    }
}
