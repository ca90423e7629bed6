/*
 * Runs one HTTP request described by a RequestSpec, using settings from a RequestConfig, and fills
 * a ResponseCallback with the status code, headers and body. execute drives the flow:
 * openConnection sets timeouts and the method, and on older Android also a TLS socket factory
 * built from the platform trust manager; applyHeaders adds the spec's headers; writeRequestBody
 * sends a body for non-GET methods; then the status, headers and body are read. Failures become
 * negative status codes instead of being thrown. The streams and the connection are released in
 * the finally block when they were created.
 */
package com.netease.mpay.oversea.http;

import android.os.Build;

import com.netease.mpay.oversea.widget.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RequestExecutor {

    public final RequestConfig config;
    public final RequestSpec spec;

    /**
     * Uses RequestConfig.defaults() for timeouts, caching and charset when no config is supplied.
     */
    public RequestExecutor(RequestSpec spec) {
        this(RequestConfig.defaults(), spec);
    }

    public RequestExecutor(RequestConfig config, RequestSpec spec) {
        this.config = config;
        this.spec = spec;
    }

    /**
     * Fills and returns the same callback it is given. On failure the callback keeps whatever
     * status and headers were set before the exception, and a body is set only after the whole
     * response has been read.
     */
    public ResponseCallback execute(ResponseCallback callback) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        ByteArrayOutputStream out = null;
        try {
            conn = openConnection();
            String headers = applyHeaders(conn);

            // A body would turn a GET into a POST, so a GET sends none.
            if (!"GET".equals(spec.method())) {
                writeRequestBody(conn, spec.body());
            }

            // getResponseCode returns -1 when the reply is not valid HTTP. That case is turned
            // into an IOException, which ends as status -105.
            callback.setStatusCode(conn.getResponseCode());
            if (callback.getStatusCode() == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            try {
                // getInputStream throws for error statuses such as 404 or 500, so the error stream
                // is read instead to still capture the server's error body.
                inputStream = conn.getInputStream();
            } catch (IOException e) {
                inputStream = conn.getErrorStream();
            }

            deliverHeaders(conn, callback);

            // getErrorStream can return null, for example when there is no error body. The
            // callback's body is then left unset.
            if (inputStream != null) {
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                byte[] responseBytes = out.toByteArray();
                // Decodes with the platform default charset, not the Accept-Charset value sent in
                // openConnection.
                String responseBody = new String(responseBytes);

			/*-
			 * Debug message
			 */
                try {
                    Logger.debug("request:" + spec.url() + "\nhead:" + headers + " \n:response:" + responseBody);
                } catch (Exception e) {
                }
                callback.setBody(responseBody);
            }
        } catch (SSLException e) {
            // SSLException, UnsupportedEncodingException and ProtocolException are IOException
            // subclasses. They must be caught before the general IOException so they keep their
            // own codes (-107, -101, -102) instead of -105.
            Logger.printException(e);
            callback.setStatusCode(-107);
        } catch (UnsupportedEncodingException e) {
            Logger.printException(e);
            callback.setStatusCode(-101);
        } catch (ProtocolException e) {
            Logger.printException(e);
            callback.setStatusCode(-102);
        } catch (IllegalAccessError e) {
            Logger.printException(e);
            callback.setStatusCode(-103);
        } catch (NullPointerException e) {
            Logger.printException(e);
            callback.setStatusCode(-104);
        } catch (IOException e) {
            Logger.printException(e);
            callback.setStatusCode(-105);
        } catch (IllegalStateException e) {
            Logger.printException(e);
            callback.setStatusCode(-106);
        } catch (Exception e) {
            Logger.printException(e);
            callback.setStatusCode(-199);
        } catch (Throwable e) {
            // other errors leave the callback unchanged
        } finally {
            // Closing happens in the finally block, so it runs after success and after every
            // caught failure. Close errors on the input stream are ignored so they cannot replace
            // the result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.printException(e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return callback;
    }

    /**
     * 开启一个URLConnection, 用做传输数据.
     *
     * @return 开启的连接
     */
    private HttpURLConnection openConnection() throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, which execute reports as
        // -105.
        URL url = new URL(spec.url());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Charset", config.acceptCharset());
        conn.setConnectTimeout(config.connectTimeout());
        conn.setReadTimeout(config.readTimeout());
        conn.setUseCaches(config.useCaches());
        conn.setDoInput(config.doInput());

        String method = spec.method();
        conn.setRequestMethod(method);

        // older devices get a custom TLS socket factory
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                // KITKAT is API 19, so only HTTPS connections on API 19 and below get the wrapped
                // factory. If an Exception is thrown while building it, it is logged and the
                // connection keeps its default factory.
                if (conn instanceof HttpsURLConnection) {
                    X509TrustManager trustManager = getTrustManager();
                    SSLSocketFactory noSSLv3Factory = createSocketFactory(trustManager);
                    ((HttpsURLConnection) conn).setSSLSocketFactory(noSSLv3Factory);
                }
            } catch (Exception e) {
                Logger.error("Error while setting TLS compact");
            }
        }

        return conn;
    }

    private SSLSocketFactory createSocketFactory(X509TrustManager trustManager) {
        try {
            // Null key managers and a null SecureRandom make the context use its defaults, with no
            // client certificate.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return new Tls12SocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // AssertionError is an Error, so the catch (Exception) in openConnection does not
            // swallow it; it reaches the Throwable handler in execute and leaves the status code
            // as it was.
            throw new AssertionError();
        }
    }

    private X509TrustManager getTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The code relies on exactly one X509TrustManager. Any other result throws
            // IllegalStateException, which openConnection catches and logs.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
    }

    private void writeRequestBody(HttpURLConnection conn, final byte[] body) throws IOException {
        // Output must be enabled before getOutputStream is called. For GET, execute never calls
        // this method.
        conn.setDoOutput(true);
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        spec.writeBegin(output);
        // A non-null body from the spec takes precedence. Otherwise the spec writes its own
        // content, always wrapped by writeBegin and writeEnd.
        if (body != null) {
            output.write(body);
        } else {
            spec.writeBody(output);
        }
        spec.writeEnd(output);
        output.flush();
        output.close();
    }

    private void deliverHeaders(HttpURLConnection conn, ResponseCallback callback) {
        Map<String, String> headers = new HashMap<String, String>();
        // getHeaderField returns only the last value of a repeated header, so a header such as
        // Set-Cookie sent twice keeps one value in the map.
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            headers.put(entry.getKey(), conn.getHeaderField(entry.getKey()));
        }
        callback.setHeaders(headers);
    }

    private String applyHeaders(final HttpURLConnection conn) {
        Map<String, String> headers = spec.headers();
        StringBuilder sb = new StringBuilder();
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                String value = headers.get(key);
                // addRequestProperty appends, so a spec header named Accept-Charset adds a second
                // value rather than replacing the one set in openConnection.
                conn.addRequestProperty(key, value);
                sb.append(key).append(":").append(value).append("\n");
            }
        }
        // The returned "key:value" lines are used only in execute's debug log message.
        return sb.toString();
    }
}
