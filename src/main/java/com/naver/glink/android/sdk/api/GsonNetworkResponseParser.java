/*
 * Turns a Volley network response with a JSON body into an object of the requested class using
 * Gson. parseNetworkResponse decodes the body bytes with the charset from the headers and hands
 * the text to Gson. It then wraps the result with cache headers, or maps failures to Volley
 * errors.
 */
package com.naver.glink.android.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.http.ContentTypes;
import com.navercorp.volleyextensions.volleyer.response.parser.TypedNetworkResponseParser;
import com.navercorp.volleyextensions.volleyer.util.Assert;

import java.io.UnsupportedEncodingException;

public class GsonNetworkResponseParser implements TypedNetworkResponseParser {

    public static <T> T parseBodyString(String bodyString, Class<T> clazz) {
        return new Gson().fromJson(bodyString, clazz);
    }

    protected final String getBodyString(NetworkResponse response)
            throws UnsupportedEncodingException {
        // The charset comes from the Content-Type header, with Volley's default when the header
        // names none.
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    }

    public GsonNetworkResponseParser() {

    }

    @Override
    public ContentTypes getContentTypes() {
        // Declares application/json and text/json as the content types this parser handles.
        return new ContentTypes(
                ContentType.CONTENT_TYPE_APPLICATION_JSON,
                ContentType.CONTENT_TYPE_TEXT_JSON
        );
    }

    @Override
    public <T> com.android.volley.Response<T> parseNetworkResponse(NetworkResponse networkResponse, Class<T> clazz) {
        Assert.notNull(networkResponse, "Response");
        Assert.notNull(clazz, "Class token");

        // An unsupported charset becomes a ParseError; any other failure, such as Gson rejecting
        // malformed JSON, becomes a plain VolleyError.
        try {
            String bodyString = getBodyString(networkResponse);
            return com.android.volley.Response.success(parseBodyString(bodyString, clazz),
                    HttpHeaderParser.parseCacheHeaders(networkResponse));

        } catch (UnsupportedEncodingException e) {
            return com.android.volley.Response.error(new ParseError(e));
        } catch (Exception e) {
            return com.android.volley.Response.error(new VolleyError(e));
        }
    }
}
