package com.elrilix.evidianauthenticator.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends RESTClient's requests to the server and hands each Response back through the
 * RestCallBack, on the loader thread (MODE_ASYNC) or on the caller's thread (MODE_SYNC).
 */
public class NetManagerURL {

    /**
     * Java system property that replaces the origin of every request, e.g. http://127.0.0.1:8080
     */
    public static final String SERVER_PROPERTY = "authenticator.server";

    // origin of the URLs RESTClient builds
    private static final String SERVER_ORIGIN = "https://server.example";

    // HTTP code reported when the server cannot be reached
    public static final int CODE_NOT_REACHABLE = 900;

    // RESTClient.MODE_SYNC: the request runs in the caller's thread
    private static final int MODE_SYNC = 1;

    private static final int TIMEOUT_MS = 30000;

    private RestCallBack restHandler = null;

    private final LinkedBlockingQueue<Runnable> requests = new LinkedBlockingQueue<Runnable>();

    /**
     * Runs the MODE_ASYNC requests one after the other; started by the first one.
     */
    public Thread requestLoaderThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    requests.take().run();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    Log.e("ELRILIX", "request failed in its callback", e);
                }
            }
        }
    }, "requestLoaderThread");

    public NetManagerURL() {
        requestLoaderThread.setDaemon(true);
    }

    public void setRestHandler(RestCallBack restHandler) {
        this.restHandler = restHandler;
    }

    /**
     * No certificate is pinned in the application: the server counts as pinned when it is
     * reached over HTTPS, whose certificate the platform verifies.
     * @return true when the requests go over HTTPS
     */
    public boolean setContext(Context context) {
        return serverUrl(SERVER_ORIGIN).startsWith("https:");
    }

    /**
     * @param kind 1 GET (no body), 3 DELETE, 4 PUT; every other kind POSTs the JSON body
     * @param id tag handed back to onRestResponse
     * @param mode RESTClient.MODE_SYNC or MODE_ASYNC
     * @return the filled response in MODE_SYNC, null in MODE_ASYNC
     */
    public Response queueRequest(final String url, final int kind, final String body, final Object id, int mode) {
        if (mode == MODE_SYNC)
            return request(url, kind, body, id);

        requests.add(new Runnable() {
            @Override
            public void run() {
                request(url, kind, body, id);
            }
        });
        synchronized (this) {
            if (requestLoaderThread.getState() == Thread.State.NEW)
                requestLoaderThread.start();
        }
        return null;
    }

    private Response request(String url, int kind, String body, Object id) {
        Response resp = new Response();
        HttpURLConnection cnx = null;
        try {
            cnx = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            cnx.setConnectTimeout(TIMEOUT_MS);
            cnx.setReadTimeout(TIMEOUT_MS);
            cnx.setRequestMethod(kind == 1 ? "GET" : kind == 3 ? "DELETE" : kind == 4 ? "PUT" : "POST");
            if (body != null && kind != 1 && kind != 3) {
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = cnx.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            resp.code = cnx.getResponseCode();
            InputStream in = resp.code < 400 ? cnx.getInputStream() : cnx.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    data.write(buffer, 0, n);
                in.close();
                try {
                    resp.jarray = new JSONObject(data.toString("UTF-8"));
                } catch (JSONException e) {
                    // not a JSON object: jarray stays null
                }
            }
        } catch (IOException e) {
            Log.w("ELRILIX", "server not reachable: " + e);
            resp.code = CODE_NOT_REACHABLE;
        } finally {
            if (cnx != null)
                cnx.disconnect();
        }

        if (restHandler != null)
            restHandler.onRestResponse(resp, id);
        return resp;
    }

    // replaces the origin of the URL by the value of SERVER_PROPERTY when it is set
    private static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.equals("") && url.startsWith(SERVER_ORIGIN))
            return server + url.substring(SERVER_ORIGIN.length());
        return url;
    }
}
