package com.dratanex.net;

import org.apache.http.HttpResponse;

/**
 * The result of CoreServiceCall.postRequest: the response and its body, which has already been
 * read from the entity.
 */
public class CoreServiceResponse {

    private final HttpResponse httpResponse;

    private final String httpResponseBody;

    public CoreServiceResponse(HttpResponse httpResponse, String httpResponseBody) {
        this.httpResponse = httpResponse;
        this.httpResponseBody = httpResponseBody;
    }

    public String getHttpResponseBody() {
        return httpResponseBody;
    }
}
