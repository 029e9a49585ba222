/*
 * Shows a stored item from the values its launching intent carries and lets the user copy the
 * login or password, open the URL, or edit and re-save the item. onCreate fills disabled fields
 * from the extras, hides the URL and description rows when they are empty, and wires the copy and
 * open buttons. The save action has two stages tracked by editorMode: the first press only unlocks
 * the form, and later presses validate the trimmed input and call saveItem. saveItem posts the
 * fields plus itemId to the server's edit endpoint. On success, sendItemSuccess hands the edited
 * values and listPosition back to the caller with RESULT_OK.
 */
package uk.co.jaltatix.storage;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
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
 * Shows one item read-only. The first press of the save action switches to editor mode; a later
 * press posts the edits and, once the server has stored them, returns them to the caller.
 */
public class ViewItemActivity extends ActivityBase  {

    Toolbar toolbar;

    Spinner mCategory;

    EditText mItemTitle;
    EditText mItemLogin;
    EditText mItemPassw;
    EditText mItemUrl;
    EditText mItemDescription;

    TextView mCopyLogin;
    TextView mCopyPassw;
    TextView mOpenUrl;

    LinearLayout mUrlHeader;
    LinearLayout mDescriptionHeader;

    String itemTitle;
    String itemLogin;
    String itemPassw;
    String itemUrl;
    String itemDescription;

    /**
     * Index that is handed back unchanged in the result. onCreate reads it with a default of -1,
     * so it ends up -1 when the intent gives none.
     */
    int  listPosition = 0;
    int  itemCategory = 0;
    /**
     * Identifies the item in the edit request. It is 0 if the launching intent lacks it.
     */
    long itemId = 0;

    /**
     * The first save press sets this to true and nothing in this class clears it. Every later
     * press, including a retry after a failed save, therefore takes the save branch.
     */
    Boolean editorMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_item);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();

        itemId          = intent.getLongExtra("itemId", 0);
        itemCategory    = intent.getIntExtra("category", 0);
        itemTitle       = intent.getStringExtra("itemTitle");
        itemLogin       = intent.getStringExtra("itemLogin");
        itemPassw       = intent.getStringExtra("itemPassw");
        itemUrl         = intent.getStringExtra("itemUrl");
        itemDescription = intent.getStringExtra("itemDescription");
        listPosition    = intent.getIntExtra("listPosition", -1);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mUrlHeader = (LinearLayout)findViewById(R.id.itemUrlHeader);
        mDescriptionHeader = (LinearLayout)findViewById(R.id.itemDescriptionHeader);

        mCopyLogin = (TextView)findViewById(R.id.copyLogin);
        mCopyPassw = (TextView)findViewById(R.id.copyPassw);
        mOpenUrl = (TextView)findViewById(R.id.openUrl);

        mCategory = (Spinner)findViewById(R.id.itemCategory);
        // The category extra is used as a spinner position, the same way the new-item form uses
        // it.
        mCategory.setSelection(itemCategory);

        mItemTitle = (EditText)findViewById(R.id.itemTitle);
        mItemLogin = (EditText)findViewById(R.id.itemLogin);
        mItemPassw = (EditText)findViewById(R.id.itemPassw);
        mItemUrl = (EditText)findViewById(R.id.itemUrl);
        mItemDescription = (EditText)findViewById(R.id.itemDescription);

        mItemTitle.setText(itemTitle);
        mItemLogin.setText(itemLogin);
        mItemPassw.setText(itemPassw);
        mItemUrl.setText(itemUrl);
        mItemDescription.setText(itemDescription);

        // The form starts read-only. The first save press enables these fields and the spinner.
        mItemTitle.setEnabled(false);
        mItemLogin.setEnabled(false);
        mItemPassw.setEnabled(false);
        mItemUrl.setEnabled(false);
        mItemDescription.setEnabled(false);
        mCategory.setEnabled(false);

        // Expects the itemUrl and itemDescription extras as non-null strings, since length() is
        // called on them. An empty value hides both the field and its header while viewing.
        if (itemUrl.length() == 0) {

            mItemUrl.setVisibility(View.GONE);
            mUrlHeader.setVisibility(View.GONE);

        }

        if (itemDescription.length() == 0) {

            mItemDescription.setVisibility(View.GONE);
            mDescriptionHeader.setVisibility(View.GONE);

        }


        // The copy listeners read itemLogin and itemPassw at click time. They are visible only
        // before editor mode, so they copy the values the screen opened with.
        mCopyLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label only describes the entry; the login text itself is what lands on
                // the clipboard.
                ClipData clip = ClipData.newPlainText("login", itemLogin);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), getText(R.string.msg_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        });

        mCopyPassw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("passw", itemPassw);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), getText(R.string.msg_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        });

        mOpenUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the stored URL string with whatever app handles ACTION_VIEW for it, or says
                // that none does.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemUrl));

                try {

                    startActivity(browserIntent);

                } catch (ActivityNotFoundException e) {

                    Toast.makeText(getApplicationContext(), getText(R.string.msg_cannot_open_url), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_save: {

                if (editorMode) {

                    if (App.getInstance().isConnected())  {

                        // All five fields are read and trimmed before the check, so
                        // whitespace-only input counts as empty. For example, a title of two
                        // spaces becomes an empty string and the save is refused with
                        // msg_enter_item.
                        itemTitle = mItemTitle.getText().toString();
                        itemLogin = mItemLogin.getText().toString();
                        itemPassw = mItemPassw.getText().toString();
                        itemUrl = mItemUrl.getText().toString();
                        itemDescription = mItemDescription.getText().toString();

                        itemTitle = itemTitle.trim();
                        itemLogin = itemLogin.trim();
                        itemPassw = itemPassw.trim();
                        itemUrl = itemUrl.trim();
                        itemDescription = itemDescription.trim();

                        // The category comes from the spinner, which editor mode enabled, so it
                        // can change along with the text fields.
                        itemCategory = mCategory.getSelectedItemPosition();

                        // This is the same rule as for a new item: title, login and password are
                        // required, while URL and description may stay empty.
                        if (itemTitle.length() > 0 && itemLogin.length() > 0 && itemPassw.length() > 0) {

                            // On success, sendItemSuccess hides this dialog again before
                            // finishing.
                            showpDialog();

                            saveItem();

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

                } else {

                    // Relabels the pressed menu item, because from now on the same action saves
                    // instead of unlocking.
                    item.setTitle(getString(R.string.action_save));

                    editorMode = true;

                    // These buttons are hidden while editing; their listeners use the stored
                    // fields, not the text being edited.
                    mCopyLogin.setVisibility(View.GONE);
                    mCopyPassw.setVisibility(View.GONE);
                    mOpenUrl.setVisibility(View.GONE);

                    mItemTitle.setEnabled(true);
                    mItemLogin.setEnabled(true);
                    mItemPassw.setEnabled(true);
                    mItemUrl.setEnabled(true);
                    mItemDescription.setEnabled(true);
                    mCategory.setEnabled(true);

                    // URL and description rows come back even if they were hidden for being empty,
                    // so they can be filled in.
                    mUrlHeader.setVisibility(View.VISIBLE);
                    mDescriptionHeader.setVisibility(View.VISIBLE);

                    mItemUrl.setVisibility(View.VISIBLE);
                    mItemDescription.setVisibility(View.VISIBLE);

                    // SHOW_IMPLICIT requests the keyboard for the title field, and the system may
                    // decline because the user did not explicitly ask for it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mItemTitle, InputMethodManager.SHOW_IMPLICIT);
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

        // Finishes without a result, so unsaved edits are dropped and the caller gets
        // RESULT_CANCELED.
        finish();
    }

    public void saveItem() {

        CustomRequest jsonReq = new CustomRequest(Method.POST,
                "https://api.vault-host.example/api/v1/method/items.edit.php", null, new Response.Listener < JSONObject > () {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    // An error key set to true, or a missing or unreadable one caught as
                    // JSONException, goes to sendItemFailure. Only error false is a success.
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

                // Parameters are read when the request asks for them, so they carry the trimmed
                // values and category set by the save press.
                params.put("accountId", Long.toString(App.getInstance().getId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("clientId", "1");

                params.put("category", Integer.toString(itemCategory));
                params.put("itemTitle", itemTitle);
                params.put("itemLogin", itemLogin);
                params.put("itemPassw", itemPassw);
                params.put("itemUrl", itemUrl);
                params.put("itemDescription", itemDescription);
                // itemId is the one parameter beyond those of the new-item request, and it
                // identifies the item being edited.
                params.put("itemId", Long.toString(itemId));

                return params;
            }
        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(jsonReq);
    }

    public void sendItemSuccess() {

        hidepDialog();

        Intent intent = new Intent();

        // Returns listPosition unchanged along with the trimmed values just sent. itemId is not
        // put in the result.
        intent.putExtra("listPosition", listPosition);
        intent.putExtra("category", itemCategory);
        intent.putExtra("itemTitle", itemTitle);
        intent.putExtra("itemLogin", itemLogin);
        intent.putExtra("itemPassw", itemPassw);
        intent.putExtra("itemUrl", itemUrl);
        intent.putExtra("itemDescription", itemDescription);

        setResult(RESULT_OK, intent);

        Toast.makeText(getApplicationContext(), getText(R.string.msg_item_saved), Toast.LENGTH_SHORT).show();

        finish();
    }
}
