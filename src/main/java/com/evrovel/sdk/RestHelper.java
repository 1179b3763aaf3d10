package com.evrovel.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RestHelper
{
    /**
     * In ms; the init response may replace both (its "timeouts" come in seconds).
     */
    public static int connectTimeout = 10000;
    public static int readTimeout = 10000;

    private final Context _context;

    public RestHelper(Context context)
    {
        _context = context;
    }

    /**
     * Sets the headers of every call to the service; the bodies are JSON.
     */
    public static void configureConnection(HttpURLConnection connection)
    {
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
    }

    /**
     * POSTs the body and waits for the answer. A status other than 2xx throws, as an I/O error does.
     */
    public static void post(String url, byte[] body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            configureConnection(connection);
            connection.setDoOutput(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            try (OutputStream os = connection.getOutputStream())
            {
                os.write(body);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2)
            {
                throw new IOException("POST " + url + " " + responseCode + ": " + connection.getResponseMessage());
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The reason not to call the service now, or null when a call may go out: without a
     * connected network the call is skipped.
     */
    public String getCancelReason()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo == null || !networkInfo.isConnected())
        {
            return "no network connection";
        }
        return null;
    }
}
