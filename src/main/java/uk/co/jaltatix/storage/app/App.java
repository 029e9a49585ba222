/*
 * Holds app-wide state that screens reach through getInstance: the account from the "settings"
 * preferences, a network check and a single Volley queue. onCreate must run before getInstance,
 * getId or getAccessToken are used, because it sets both the instance and the preferences. Every
 * request goes through addToRequestQueue, whose URL rewriter can send API_SERVER traffic to
 * another server.
 */
package uk.co.jaltatix.storage.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The application: the signed-in account, the network state and the one Volley request queue.
 */
public class App extends Application {

    /**
     * The server that the screens' request URLs are written against.
     */
    public static final String API_SERVER = "https://api.vault-host.example";

    /**
     * Static so that code without a Context can reach the application; it is null until onCreate
     * has run.
     */
    private static App mInstance;

    private RequestQueue mRequestQueue;

    private SharedPreferences sharedPref;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        // A sign-in stores accountId and accessToken here.
        sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static App getInstance() {

        return mInstance;
    }

    public boolean isConnected() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // When there is no active network, the manager gives null, and that counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public long getId() {

        // With no sign-in stored, the id is 0 and getAccessToken returns an empty string. A
        // missing account never throws here.
        return sharedPref.getLong("accountId", 0);
    }

    public String getAccessToken() {

        return sharedPref.getString("accessToken", "");
    }

    /**
     * The queue is made on first use. The system property storage.server, read at each request,
     * takes the place of API_SERVER at the front of the URL, so the app can be pointed at another
     * server, such as the stand-in in stubs/.
     */
    public <T> void addToRequestQueue(Request<T> req) {

        // Built lazily: the first request creates the queue and every later request reuses it.
        if (mRequestQueue == null) {

            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {

                @Override
                public String rewriteUrl(String originalUrl) {

                    // The property is read on every request, not once, so changing it takes effect
                    // on the next request. With it set to S, a request to API_SERVER +
                    // "/api/v1/method/items.new.php" goes to S + "/api/v1/method/items.new.php".
                    String server = System.getProperty("storage.server");

                    if (server != null && originalUrl.startsWith(API_SERVER)) {

                        return server + originalUrl.substring(API_SERVER.length());
                    }

                    // If the property is unset, or the URL does not begin with API_SERVER, the URL
                    // passes through unchanged.
                    return originalUrl;
                }
            }));
        }

        mRequestQueue.add(req);
    }
}
