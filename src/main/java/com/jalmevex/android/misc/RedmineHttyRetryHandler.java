package com.jalmevex.android.misc;

import com.jalmevex.android.constants.RedmineGlobals;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Retry handler, that does not retry if the host is not known or a connection refused.
 */
public class RedmineHttyRetryHandler extends DefaultHttpRequestRetryHandler {

    @Override
    public int getRetryCount() {
        // executionCount starts at 1, so counts 1 and 2 may retry and 3 exceeds the limit: at most
        // three attempts in total.
        return RedmineGlobals.HTTP_REQUEST_RETRY_COUNT;
    }

    @Override
    public boolean retryRequest(final IOException _exception, final int executionCount, final HttpContext context) {

        // Null arguments throw instead of returning false.
        if (_exception == null) {
            throw new IllegalArgumentException("Exception parameter may not be null");
        } else if (context == null) {
            throw new IllegalArgumentException("HTTP context may not be null");
        } else if (executionCount > getRetryCount()) {
            return false;
        } else if (_exception instanceof NoHttpResponseException) {
            // Server dropped connection
            return false;
        } else if (_exception instanceof InterruptedIOException) {
            // Timeout
            return false;
        } else if (_exception instanceof UnknownHostException) {
            // Unknown host
            return false;
        } else if (_exception instanceof ConnectException) {
            // Connection refused
            return false;
        } else if (_exception instanceof SSLHandshakeException) {
            // SSL handshake exception
            return false;
        } else {
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            // Requests without a body count as idempotent and are always retried once they reach
            // this point.
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
            // Retry if the request is considered idempotent
            if (idempotent) {
                return true;
            }
            Boolean b = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
            // A missing HTTP_REQ_SENT attribute counts as not sent, so such a request is retried.
            boolean sent = (b != null && b.booleanValue());
            // Retry if the request has not been sent fully, or if it's OK to retry methods that have been sent
            return !sent || super.isRequestSentRetryEnabled();
        }
    }
}
