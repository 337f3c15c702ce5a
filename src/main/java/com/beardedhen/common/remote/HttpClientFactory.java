package com.beardedhen.common.remote;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Makes the Apache HTTP clients RemoteTask runs its requests on.
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory {

    /**
     * Created on the first pooled request and shared by every pooled client after it.
     */
    private static ClientConnectionManager pooledConnectionManager;

    /**
     * With pooling, the client shares one thread-safe connection manager (http on 80, https on
     * 443), so connections are reused across requests; without it each client has its own.
     */
    public static synchronized HttpClient getThreadSafeClient(boolean connectionPooling, HttpParams params) {
        // An unpooled client gets its own connection manager, so nothing is shared between
        // threads.
        if (!connectionPooling) {
            return new DefaultHttpClient(params);
        }

        // Because the method is synchronized, concurrent first calls still create only one
        // manager.
        if (pooledConnectionManager == null) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
            // The manager is built without the caller's params. Its per-route limits stay at the
            // manager's defaults for every later pooled client.
            pooledConnectionManager = new ThreadSafeClientConnManager(schemeRegistry);
        }
        return new DefaultHttpClient(pooledConnectionManager, params);
    }
}
