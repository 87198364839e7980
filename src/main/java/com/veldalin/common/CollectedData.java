package com.veldalin.common;

import com.veldalin.util.AndroidHttpClient;
import com.veldalin.util.Utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Carries one request to its parser: the parser type, the account, aux data in and out, and the
 * response, either as a string (testing mode) or as the open connection.
 */
public class CollectedData {

    private final int parserType;
    private final String accountId;
    private Object[] auxData;
    private String httpData;
    private AndroidHttpClient httpClient;
    private HttpRequestBase request;
    private HttpEntity httpEntity;

    public CollectedData(int parserType) {
        this(parserType, null);
    }

    public CollectedData(int parserType, String accountId) {
        this.parserType = parserType;
        this.accountId = accountId;
    }

    public int getParserType() {
        return this.parserType;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public void setAuxData(Object... auxData) {
        this.auxData = auxData;
    }

    /** null until setAuxData is called */
    public Object[] getAuxData() {
        return this.auxData;
    }

    public void setHttpData(String httpData) {
        this.httpData = httpData;
    }

    public String getHttpData() {
        return this.httpData;
    }

    public void setConnection(AndroidHttpClient httpClient, HttpRequestBase request, HttpEntity httpEntity) {
        this.httpClient = httpClient;
        this.request = request;
        this.httpEntity = httpEntity;
    }

    public HttpEntity getHttpEntity() {
        return this.httpEntity;
    }

    /** Consumes the entity and closes the client; later calls do nothing. */
    public void closeConnection() {
        if (this.httpEntity != null) {
            try {
                this.httpEntity.consumeContent();
            } catch (IOException e) {
                Utils.printStackTrace(e);
                if (this.request != null) {
                    this.request.abort();
                }
            }
            this.httpEntity = null;
        }
        if (this.httpClient != null) {
            this.httpClient.close();
            this.httpClient = null;
        }
        this.request = null;
    }
}
