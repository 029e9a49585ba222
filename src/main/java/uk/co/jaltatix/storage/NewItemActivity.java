/*
 * Collects a new item's title, login, password, URL, description and category, and posts them to
 * the server's new-item endpoint. onCreate binds the views and preselects the category from the
 * launching intent. The save action copies and trims the field texts into the activity's fields,
 * checks the required ones and calls sendItem. sendItem queues a POST whose parameters are read
 * from those fields, and its callbacks send each reply to sendItemSuccess or sendItemFailure.
 * Success sets RESULT_OK with the category; leaving by home or back sets no result here.
 */
package uk.co.jaltatix.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.jaltatix.storage.app.App;
import uk.co.jaltatix.storage.common.ActivityBase;
import uk.co.jaltatix.storage.util.CustomRequest;

/**
 * Form for a new item. Save posts it to the server and, once the server has stored it, returns the
 * chosen category to the caller with RESULT_OK.
 */
public class NewItemActivity extends ActivityBase  {

    Toolbar toolbar;
    Spinner mCategory;

    EditText mItemTitle;
    EditText mItemLogin;
    EditText mItemPassw;
    EditText mItemUrl;
    EditText mItemDescription;

    String itemTitle;
    String itemLogin;
    String itemPassw;
    String itemUrl;
    String itemDescription;
    /**
     * Spinner position of the category. It is 0 when the launching intent has no category extra,
     * and each save press replaces it with the spinner's current position.
     */
    int  itemCategory = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_item);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        itemCategory = getIntent().getIntExtra("category", 0);

        mCategory = (Spinner)findViewById(R.id.itemCategory);
        // setSelection takes a position, so the category extra is used as an index into the
        // spinner's entries.
        mCategory.setSelection(itemCategory);

        mItemTitle = (EditText)findViewById(R.id.itemTitle);
        mItemLogin = (EditText)findViewById(R.id.itemLogin);
        mItemPassw = (EditText)findViewById(R.id.itemPassw);
        mItemUrl = (EditText)findViewById(R.id.itemUrl);
        mItemDescription = (EditText)findViewById(R.id.itemDescription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_save: {

                if (App.getInstance().isConnected())  {

                    // Values go into fields, not locals, because getParams in sendItem reads these
                    // fields when the request asks for its parameters.
                    itemCategory = mCategory.getSelectedItemPosition();

                    itemTitle = mItemTitle.getText().toString();
                    itemLogin = mItemLogin.getText().toString();
                    itemPassw = mItemPassw.getText().toString();
                    itemUrl = mItemUrl.getText().toString();
                    itemDescription = mItemDescription.getText().toString();

                    // Trimming comes before the check, so whitespace-only input counts as empty.
                    // For example, a login of three spaces becomes an empty string and the item is
                    // refused with msg_enter_item.
                    itemTitle = itemTitle.trim();
                    itemLogin = itemLogin.trim();
                    itemPassw = itemPassw.trim();
                    itemUrl = itemUrl.trim();
                    itemDescription = itemDescription.trim();

                    // Only title, login and password are required, and each must keep at least one
                    // character after trimming. URL and description may be empty.
                    if (itemTitle.length() > 0 && itemLogin.length() > 0 && itemPassw.length() > 0) {

                        // The dialog is hidden again in sendItemSuccess or sendItemFailure.
                        showpDialog();

                        sendItem();

                    } else {

                        Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.msg_enter_item), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                } else {

                    Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.msg_network_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {

        // Finishes without setting a result, as the home button does, so the caller gets Android's
        // default RESULT_CANCELED.
        finish();
    }

    public void sendItem() {

        CustomRequest jsonReq = new CustomRequest(Method.POST,
                "https://api.vault-host.example/api/v1/method/items.new.php", null, new Response.Listener < JSONObject > () {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    // getBoolean throws JSONException when the reply has no error key or it can't
                    // be read as a boolean, and the catch also sends that to sendItemFailure. Only
                    // error false counts as saved.
                    if (response.getBoolean("error")) {

                        sendItemFailure();

                    } else {

                        sendItemSuccess();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    sendItemFailure();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Any error Volley reports for the request takes the same failure path as an error
                // flag from the server.
                sendItemFailure();
            }
        }) {
            @Override
            protected Map < String, String > getParams() {

                Map < String, String > params = new HashMap <>();

                // accountId and accessToken are taken from the App singleton when the parameters
                // are built, while clientId is always the literal 1.
                params.put("accountId", Long.toString(App.getInstance().getId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("clientId", "1");

                params.put("category", Integer.toString(itemCategory));
                params.put("itemTitle", itemTitle);
                params.put("itemLogin", itemLogin);
                params.put("itemPassw", itemPassw);
                params.put("itemUrl", itemUrl);
                params.put("itemDescription", itemDescription);

                return params;
            }
        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(jsonReq);
    }

    public void sendItemSuccess() {

        hidepDialog();

        Intent intent = new Intent();

        // This is the spinner position read at the save press that started this request.
        intent.putExtra("category", itemCategory);

        setResult(RESULT_OK, intent);

        Toast.makeText(getApplicationContext(), getText(R.string.msg_item_saved), Toast.LENGTH_SHORT).show();

        finish();
    }
}
