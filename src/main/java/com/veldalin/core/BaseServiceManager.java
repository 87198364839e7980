package com.veldalin.core;

import com.veldalin.R;
import com.veldalin.common.CollectedData;
import com.veldalin.util.AndroidHttpClient;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the service managers: the address of every remote service, the HTTP client, sending a
 * request and turning an error status into a ConnectionException.
 */
public abstract class BaseServiceManager {

    private static final String TAG = "BASE.SERVICE.MANAGER";

    /** When true, response bodies travel as strings through CollectedData.setHttpData. */
    public static final boolean IS_TESTING_MODE = false;

    /** The one setting for the remote services' address; unset means the real hosts. */
    private static final String SERVICES_PROPERTY = "veldalin.services";

    private static final String USER_AGENT = "Veldalin";

    /**
     * The address to use for a real service URL: the URL itself, or, when the system property
     * veldalin.services is set, that base + "/" + the host and path of the URL
     * (https://api.twitter.com/1.1/x.json becomes BASE/api.twitter.com/1.1/x.json).
     */
    public static String serviceUrl(String realUrl) {
        final String base = System.getProperty(SERVICES_PROPERTY);
        if (base == null || base.length() == 0 || realUrl.startsWith(base)) {
            return realUrl;
        }
        return base + "/" + realUrl.substring(realUrl.indexOf("://") + 3);
    }

    /** The API key of a service from system property veldalin.NAME_key ("" when unset). */
    protected static String apiKey(String name) {
        return System.getProperty("veldalin." + name + "_key", "");
    }

    public static String convertToString(HttpEntity entity) throws IOException {
        final InputStream in = AndroidHttpClient.getUngzippedContent(entity);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    protected AndroidHttpClient getNewHttpClient() {
        return AndroidHttpClient.newInstance(USER_AGENT);
    }

    /**
     * Executes the request and checks its status with parseHttpResponse. On any failure the
     * request is aborted and the client closed.
     */
    protected HttpResponse executeMethod(AndroidHttpClient httpClient, HttpRequestBase request) throws ConnectionException {
        try {
            final HttpResponse response = httpClient.execute(request);
            parseHttpResponse(response);
            return response;
        } catch (IOException e) {
            Utils.printStackTrace(e);
            request.abort();
            httpClient.close();
            throw new ConnectionException(e);
        } catch (ConnectionException e) {
            request.abort();
            httpClient.close();
            throw e;
        }
    }

    /**
     * Executes the request and puts the response into data for a stream manager: the body as a
     * string in testing mode, else the open client, request and entity. The entity is buffered,
     * since the parsers that read the body as text do so after a JSON parser has been opened on it.
     */
    protected void collect(CollectedData data, HttpRequestBase request) throws ConnectionException {
        final AndroidHttpClient httpClient = getNewHttpClient();
        final HttpEntity entity = executeMethod(httpClient, request).getEntity();
        try {
            if (IS_TESTING_MODE) {
                data.setHttpData(convertToString(entity));
                httpClient.close();
            } else {
                data.setConnection(httpClient, request, entity == null ? null : new BufferedHttpEntity(entity));
            }
        } catch (IOException e) {
            request.abort();
            httpClient.close();
            throw new ConnectionException(e);
        }
    }

    /** Throws a ConnectionException for an error status. */
    protected abstract void parseHttpResponse(HttpResponse response) throws ConnectionException;

    /** Name/value pairs; a pair whose value is null is left out. */
    protected static List<NameValuePair> params(String... pairs) {
        final List<NameValuePair> list = new ArrayList<NameValuePair>(pairs.length / 2);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                list.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
            }
        }
        return list;
    }

    /**
     * parseHttpResponse for the services that read only the status: 2xx and 304 pass; any other
     * status throws with the status, the body and the text for the user.
     */
    protected static void checkStatus(HttpResponse response) throws ConnectionException {
        final int status = response.getStatusLine().getStatusCode();
        Utils.printLogInfo(TAG, "HTTP status code: ", status);
        if (status / 100 == 2 || status == 304) {
            return;
        }
        String body = null;
        try {
            body = convertToString(response.getEntity());
            Utils.printLogInfo(TAG, "Response Body: \n", body);
        } catch (Exception e) {
        }
        final ConnectionException e = new ConnectionException(status == 401
                ? ConnectionException.TYPE_AUTHENTICATION
                : ConnectionException.TYPE_CONNECTION, status, body);
        switch (status) {
            case 400:
            case 420:
                e.setTextId(R.string.error_connection_bad_request);
                break;
            case 401:
                e.setTextId(R.string.error_connection_authentication);
                break;
            case 403:
                e.setTextId(R.string.error_connection_forbidden);
                break;
            case 404:
            case 406:
                e.setTextId(R.string.error_connection_not_found);
                break;
            case 408:
                e.setTextId(R.string.error_connection_timeout);
                break;
            case 500:
            case 501:
            case 502:
            case 503:
                e.setTextId(R.string.error_connection_unavailable);
                break;
            default:
                break;
        }
        throw e;
    }
}
