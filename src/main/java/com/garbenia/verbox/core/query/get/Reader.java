/*
 * Makes one long-poll GET to cometListen on App.domain, sending the channel in a request header
 * and the current time as a query parameter, and returns the body as text. Each Get builds a fresh
 * connection, keeps any Last-Modified response header as a pending time, and reads the body only
 * on HTTP 200. The pending time is not sent until SetTagTime copies it into time, so the cursor
 * moves only when a caller accepts the reply.
 */
package com.garbenia.verbox.core.query.get;

import com.garbenia.verbox.App;
import com.garbenia.verbox.core.FileLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Reader
{
    private final String charset = "UTF-8";
    private HttpURLConnection connection = null;
    BufferedReader in = null;
    int lastChar;
    /**
     * Reused across reads and emptied after each one; Release sets it to null.
     */
    private StringBuilder sb = new StringBuilder();
    private Map<String, List<String>> responseHeader = null;

    private String channel;
    /**
     * Sent as the time query parameter on the next Get.
     */
    public String time;
    /**
     * Last-Modified value from the latest response, not yet adopted by SetTagTime.
     */
    private String tmp_time;

    public Reader(String channel, String token, String time)
    {
        this.channel = channel;
        this.time = time;
        tmp_time = time;
    }

    /**
     * Sets both values, discarding any pending Last-Modified time.
     */
    public void SetTime(String time)
    {
        this.time = time;
        tmp_time = time;
    }

    /**
     * Only configures the request; no traffic happens yet, so the timeouts first apply when
     * readLastModified asks for the headers.
     */
    private boolean connect(int timeout, int readTimeout)
    {
        try
        {
            // App.domain is joined directly before cometListen, with no separator added.
            URL url = new URL(String.format("%scometListen?time=%s", App.domain, time));
            connection = !(App.domain.contains("https://")) ? (HttpURLConnection) (url.openConnection()) : (HttpsURLConnection) (url.openConnection());
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("X-Who-Knows", channel);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);

            return true;
        } catch (Exception e)
        {
            FileLog.d("run_in", "Reader : connect : " + e.toString());
            return false;
        }
    }

    public void SetTagTime()
    {
        time = tmp_time;
        FileLog.d("SetTagTime : time = " + time);
    }

    /**
     * Returns the first non-null, non-empty entry, or "" if there is none.
     */
    private String getResponseHeaderParam(List<String> list)
    {
        String s = "";

        if (list != null && list.size() != 0)
        {
            for (String val : list)
            {
                if (val != null && !val.isEmpty())
                {
                    s = val;
                    break;
                }
            }
        }

        return s;
    }

    /**
     * getHeaderFields sends the request and waits for the response headers; an empty header map
     * returns early and leaves tmp_time unchanged.
     */
    private void readLastModified()
    {
        responseHeader = connection.getHeaderFields();
        if (responseHeader == null || responseHeader.size() == 0) return;

        // A missing header comes back as null, which getResponseHeaderParam turns into "".
        String lastModified = getResponseHeaderParam(Collections.singletonList(connection.getHeaderField("Last-Modified")));

        FileLog.d("run_in", "lastModified : " + lastModified);

        if (lastModified.isEmpty()) return;

        if (connection.getHeaderField("Last-Modified") != null)
        {
            tmp_time = lastModified;
        }

        responseHeader = null;
    }

    /**
     * Any status other than 200, or an I/O error while getting it, counts as not OK.
     */
    private boolean isResponseOk()
    {
        try
        {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e)
        {
            return false;
        }
    }

    private void disconnect()
    {
        connection.disconnect();
        connection = null;
    }

    /**
     * A read error mid-stream still returns what arrived before it and drops the connection; sb is
     * cleared so it can be reused by the next call.
     */
    private String read()
    {
        try
        {
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            while ((lastChar = in.read()) != -1)
                sb.append((char) lastChar);
            in.close();
        } catch (IOException ex)
        {
            disconnect();
        }

        in = null;

        if (sb.length() == 0) return "";

        String s = sb.toString().trim();
        sb.delete(0, sb.length());

        return s;

    }

    public String Get(int timeout, int readTimeout)
    {

        // null is returned only when the request could not be built.
        if (!connect(timeout, readTimeout))
        {
            return null;
        }

        readLastModified();

        // Non-200 replies give "", so callers can tell them apart from a request that failed to
        // build.
        if (!isResponseOk())
        {
            disconnect();
            return "";
        }

        return read();
    }

    /**
     * Clears the buffer, channel and time; Get must not be called afterwards, since read appends
     * to sb.
     */
    public void Release()
    {
        sb = null;
        channel = null;
        time = null;
    }


}
