/*
 * Sends one POST request to a path under App.domain and keeps the reply as text and, on HTTP 200
 * with a non-empty body, as a parsed JSON object. The constructor builds the request and opens its
 * UTF-8 writer straight away, and IsConnected reports whether that worked. Send then writes the
 * body, reads the reply, records the status code and disconnects, leaving the results in the
 * public code, response and jsonResponse fields. Send closes the writer and clears the connection,
 * so an instance cannot send a second time.
 */
package com.garbenia.verbox.core.query;

import com.garbenia.verbox.App;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.StrGen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Connection
{
    /**
     * Stop flag shared with a chunked upload: write checks bNext before each 1024-char chunk, so
     * setting it to false from another thread ends the upload after the current chunk. The part
     * already written is still flushed and sent as the body. volatile makes the change visible to
     * the writing thread.
     */
    public static class Controller
    {
        public volatile boolean bNext = true;
    }

    private HttpURLConnection connection;
    /**
     * True only when both the connection and its writer were created; Send returns at once
     * otherwise.
     */
    private boolean connected = false;
    private BufferedWriter writer;

    /**
     * -1 when getResponseCode threw; stays at its previous value (0 at first) when Send returned
     * before reading.
     */
    public int code;
    /**
     * Set only for status 200 with a non-empty body, otherwise left as it was.
     */
    public MyJSONObject jsonResponse;
    /**
     * Trimmed body, "" for an empty one, or null when reading threw, which HttpURLConnection also
     * does for error statuses.
     */
    public String response;
    private String url;
    private boolean http;

    public Connection(String filename)
    {
        create(filename, null);
    }

    public Connection(String filename, Map<String, String> header)
    {
        create(filename, header);
    }

    /**
     * Network setup happens during construction: getOutputStream in writer() opens the connection,
     * so a constructor can block for up to the 30 s connect timeout.
     */
    private void create(String filename, Map<String, String> header)
    {
        http = !App.domain.contains("https://");
        // App.domain fills the placeholder of the pattern returned by StrGen.G, giving the full
        // request URL.
        url = String.format(StrGen.G("%s", filename), App.domain);
        connected = connect(header);
    }

    /**
     * Only configures the request (headers, 30 s timeouts, output enabled, POST) without opening
     * it; any exception is logged and gives null.
     */
    private HttpURLConnection connection(Map<String, String> header)
    {
        try
        {
            HttpURLConnection connection;

            if (!http)
            {
                connection = (HttpsURLConnection) (new URL(url).openConnection());
            } else
            {
                connection = (HttpURLConnection) (new URL(url).openConnection());
            }

            // A null or empty map adds no headers.
            if (header != null && header.size() > 0)
            {
                for (Map.Entry<String, String> entry : header.entrySet())
                {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            //Set Timeout
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);

            //Set Http Method
            connection.setRequestMethod("POST");

            return connection;
        } catch (Exception e)
        {
            FileLog.d("connection : " + e.toString());
        }

        return null;
    }

    /**
     * getOutputStream is the call that opens the connection, so connect failures surface here as
     * null.
     */
    private BufferedWriter writer(HttpURLConnection connection)
    {
        if (connection == null) return null;
        try
        {
            return new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        } catch (Exception e)
        {
            FileLog.d("Connection -> write: " + e.getMessage());
        }

        return null;
    }

    private boolean connect(Map<String, String> header)
    {
        connection = connection(header);
        writer = writer(connection);

        // A non-null writer implies a non-null connection, since writer() returns null for a null
        // one.
        return writer != null;
    }

    /**
     * Without a Controller the whole string goes out in one write; with one it goes out in chunks.
     * Either way the writer is flushed and closed, which finishes the request body. On any
     * exception the connection is dropped and false returned.
     */
    private boolean write(String data, Controller control)
    {
        try
        {
            if (control == null)
            {
                writer.write(data);
            } else
            {
                int maxSize = 1024;
                // Progress step in chunks; per is the percent written, taken each time more than
                // chunksPerStep chunks have been written since the last step.
                int chunksPerStep = data.length() / maxSize / 100;
                long lastLogTime = System.currentTimeMillis();
                int per = 0;
                // s is the length of the chunk just written, so j advances by exactly that many
                // characters.
                for (int j = 0, cnt = data.length(), cnk = 0, s = maxSize; j < cnt && control.bNext; j += s)
                {
                    // For 2,500 chars the chunks are 1024, 1024 and finally s = 2500 - 2048 = 452.
                    if ((j + maxSize) > cnt)
                    {
                        s = cnt - j;
                    } else
                    {
                        s = maxSize;
                    }
                    char[] mBuffer = new char[maxSize];
                    data.getChars(j, j + s, mBuffer, 0);
                    writer.write(mBuffer, 0, s);

                    if (cnk > chunksPerStep)
                    {
                        // Long arithmetic keeps (j + s) * 100 from overflowing int on large
                        // bodies; 2048 of 2500 written gives 81.
                        per = (int) ((j + s) * 100L / cnt);
                        // Logs at most once per second, however often steps come.
                        if (System.currentTimeMillis() - lastLogTime >= 1000)
                        {
                            lastLogTime = System.currentTimeMillis();
                            FileLog.d("uploading : " + per + " %");
                        }

                        cnk = 0;
                    }
                    cnk++;
                }
            }
            writer.flush();
            writer.close();
        } catch (Exception e)
        {
            FileLog.d("Connection error : " + e.toString());
            connection.disconnect();
            return false;
        }

        return true;
    }

    /**
     * Reads the whole reply body as UTF-8, one char at a time, then trims it. Any exception,
     * including an error status that makes getInputStream throw, gives null.
     */
    private String read()
    {
        BufferedReader in = null;
        StringBuilder sb = new StringBuilder();

        try
        {
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            int c;
            while ((c = in.read()) != -1)
                sb.append((char) c);
            in.close();
        } catch (Exception e)
        {
            if (sb.length() > 0)
            {
                sb.setLength(0);
            }
            return null;
        }

        // An empty body returns "" directly; a body of only whitespace also ends up as "" after
        // the trim.
        if (sb.length() == 0) return "";

        String s = sb.toString().trim();
        sb.setLength(0);

        return s;
    }

    public boolean IsConnected()
    {
        return connected;
    }

    /**
     * The order is fixed: the body must be fully written and closed before the reply is read, and
     * the status code is read afterwards. If not connected or the write failed, code, response and
     * jsonResponse keep their previous values.
     */
    public void Send(String data, Controller control)
    {
        if (!connected)
        {
            return;
        }

        if (!write(data, control))
        {
            return;
        }

        response = read();

        code = -1;
        try
        {
            code = connection.getResponseCode();
        } catch (Exception ignore)
        {

        }

        // From here on the instance holds no connection.
        connection.disconnect();
        connection = null;

        // MyJSONObject.create parses the text. An error status or an empty or unread body leaves
        // jsonResponse as it was.
        if (code == HttpURLConnection.HTTP_OK && response != null && !response.isEmpty())
        {
            jsonResponse = MyJSONObject.create(response);
        }
    }
}
