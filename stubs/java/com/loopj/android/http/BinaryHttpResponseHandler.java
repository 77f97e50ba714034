// Stand-in for loopj android-async-http 1.4.9 BinaryHttpResponseHandler (callbacks with obfuscated header type e_2):
// accepts a response only with exactly one Content-Type that fully matches one of the allowed patterns.
package com.loopj.android.http;

import cz.msebera.a.a.b.k;
import cz.msebera.a.a.e_2;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {
    private String[] allowedContentTypes = {"application/octet-stream", "image/jpeg", "image/png", "image/gif"};

    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        super();
        if (allowedContentTypes != null) this.allowedContentTypes = allowedContentTypes;
    }

    public abstract void onSuccess(int statusCode, e_2[] headers, byte[] binaryData);

    public abstract void onFailure(int statusCode, e_2[] headers, byte[] binaryData, Throwable error);

    @Override
    public void sendResponseMessage(int statusCode, String reasonPhrase, e_2[] headers, byte[] body) {
        e_2 contentType = null;
        int found = 0;
        if (headers != null) {
            for (e_2 header : headers) {
                if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    contentType = header;
                    found++;
                }
            }
        }
        if (found != 1) {
            sendFailureMessage(statusCode, headers, null, new k(statusCode, "None, or more than one, Content-Type Header found!"));
            return;
        }
        boolean allowed = false;
        for (String pattern : allowedContentTypes) {
            try {
                // A pattern that fails to compile is skipped silently, where loopj logs it as an
                // error.
                if (Pattern.matches(pattern, contentType.getValue())) allowed = true;
            } catch (PatternSyntaxException ignored) {
            }
        }
        if (!allowed) {
            sendFailureMessage(statusCode, headers, null, new k(statusCode, "Content-Type (" + contentType.getValue() + ") not allowed!"));
            return;
        }
        super.sendResponseMessage(statusCode, reasonPhrase, headers, body);
    }

    @Override
    final void deliverSuccess(int statusCode, e_2[] headers, byte[] body) {
        onSuccess(statusCode, headers, body);
    }

    @Override
    final void deliverFailure(int statusCode, e_2[] headers, byte[] body, Throwable error) {
        onFailure(statusCode, headers, body, error);
    }
}
