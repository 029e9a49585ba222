/*
 * Volley request that posts a params map and passes the parsed JSON answer to one listener. Volley
 * calls getParams to build the body, then parseNetworkResponse on a worker thread, then
 * deliverResponse on the main thread for a successful parse.
 */
package uk.co.jaltatix.storage.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose params are posted form-encoded and whose answer is a JSON object. A body that
 * is not JSON goes to the error listener as a ParseError.
 */
public class CustomRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public CustomRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = responseListener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {

        // Volley form-encodes this map as the body of a POST or PUT. A null or empty map sends no
        // body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try {

            // The charset comes from the Content-Type header; without that header, Volley falls
            // back to ISO-8859-1.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // Any well-formed JSON object counts as success, including {"error": true}, so the
            // listener must check the error flag itself.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException | JSONException e) {

            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        listener.onResponse(response);
    }
}
