/*
 * Drives NewItemActivity and ViewItemActivity under Robolectric against a real local HTTP server,
 * then checks what the server stored and what each screen returned or showed. Each test starts a
 * fresh ApiServer and sets storage.server. Because App's rewriter reads that property on every
 * request, a test can change it partway through and add a path prefix to reach a 404 or a refusing
 * handler. Volley delivers answers through the main looper, so a save is followed by awaitAnswer.
 */
package uk.co.jaltatix.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/**
 * Runs both screens with the manifest's App and the API stand-in from stubs/, pointed at with
 * storage.server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

    ApiServer api;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the system pick a free port; port() reads the one actually bound.
        api = new ApiServer(0);
        System.setProperty("storage.server", "http://127.0.0.1:" + api.port());
    }

    @After
    public void stopApi() {
        // Cleared so that no later test inherits this server's address or a prefix.
        System.clearProperty("storage.server");
        api.server.stop(0);
    }

    @Test
    public void newItemIsPostedTrimmedAndItsCategoryReturned() throws Exception {
        NewItemActivity activity = Robolectric.setupActivity(NewItemActivity.class);

        // Spinner position 2 is expected back both as "category" "2" in the post and as result
        // extra 2.
        activity.mCategory.setSelection(2);
        fill(activity, " Mail ", "ann ", " secret", "https://mail.example ", "");
        pressSave(activity);
        awaitAnswer();

        assertEquals(Map.of("accountId", "0", "category", "2", "itemTitle", "Mail", "itemLogin", "ann",
                "itemPassw", "secret", "itemUrl", "https://mail.example", "itemDescription", ""), api.items.get(1L));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("category", -1));
    }

    @Test
    public void newItemNeedsTitleLoginPasswordAndNetwork() throws Exception {
        NewItemActivity activity = Robolectric.setupActivity(NewItemActivity.class);

        // Each form blanks one required field. A login or password made only of spaces counts as
        // blank.
        String[][] forms = {{"", "ann", "secret"}, {"Mail", "  ", "secret"}, {"Mail", "ann", " "}};
        for (String[] form : forms) {
            fill(activity, form[0], form[1], form[2], "", "");
            pressSave(activity);
            assertEquals(activity.getString(R.string.msg_enter_item), ShadowToast.getTextOfLatestToast());
        }
        // If validation stops every save, no dialog is shown and this returns at once; the empty
        // store then shows that nothing was posted.
        awaitAnswer();
        assertFalse(activity.isFinishing());
        assertTrue(api.items.isEmpty());

        // A null active network makes App.isConnected false, so even a valid form must be stopped
        // before any request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill(activity, "Mail", "ann", "secret", "", "");
        pressSave(activity);
        assertEquals(activity.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newItemStaysOpenWhenTheServerFailsOrRefuses() throws Exception {
        // Answers 200 with well-formed JSON that carries error true, so this failure can only be
        // seen in the body, not through Volley's error listener.
        api.server.createContext("/refuse", exchange -> {
            byte[] body = "{\"error\": true}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });

        // The prefix goes in front of the API path. "/missing/api/..." matches no context, so the
        // server sends 404. "/refuse/api/..." matches the /refuse context by path prefix and gets
        // the refusal body.
        for (String prefix : new String[] {"/missing", "/refuse"}) {
            System.setProperty("storage.server", "http://127.0.0.1:" + api.port() + prefix);
            NewItemActivity activity = Robolectric.setupActivity(NewItemActivity.class);

            fill(activity, "Mail", "ann", "secret", "", "");
            pressSave(activity);
            awaitAnswer();

            // Both failure paths must leave the screen open and show the same not-saved toast.
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.msg_item_not_saved), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void viewShowsTheItemDisabledAndHidesEmptyUrlAndDescription() {
        // Empty url and description extras must hide both those fields and their headers.
        ViewItemActivity activity = view(item(3, "", ""));

        assertEquals("Mail", activity.mItemTitle.getText().toString());
        assertEquals("ann", activity.mItemLogin.getText().toString());
        assertEquals("secret", activity.mItemPassw.getText().toString());
        assertEquals(1, activity.mCategory.getSelectedItemPosition());
        assertFalse(activity.mItemTitle.isEnabled());
        assertFalse(activity.mItemPassw.isEnabled());
        assertFalse(activity.mCategory.isEnabled());
        assertEquals(View.GONE, activity.mItemUrl.getVisibility());
        assertEquals(View.GONE, activity.mUrlHeader.getVisibility());
        assertEquals(View.GONE, activity.mItemDescription.getVisibility());
        assertEquals(View.GONE, activity.mDescriptionHeader.getVisibility());
    }

    @Test
    public void copyPutsTheStoredLoginAndPasswordOnTheClipboard() {
        ViewItemActivity activity = view(item(3, "https://mail.example", "work"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        activity.mCopyLogin.performClick();
        assertEquals("ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Each copy replaces the primary clip, so this read sees the password and not the login.
        activity.mCopyPassw.performClick();
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openUrlViewsTheItemsUrl() {
        ViewItemActivity activity = view(item(3, "https://mail.example", "work"));

        activity.mOpenUrl.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://mail.example", started.getDataString());

        // No app here handles it once activities are checked, as on a device without a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.mOpenUrl.performClick();
        assertEquals(activity.getString(R.string.msg_cannot_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editUpdatesTheItemAndReturnsTheEdits() throws Exception {
        api.items.put(1L, new HashMap<>(Map.of("accountId", "0", "category", "1", "itemTitle", "Mail",
                "itemLogin", "ann", "itemPassw", "secret", "itemUrl", "", "itemDescription", "")));
        Intent intent = item(1, "", "");
        intent.putExtra("listPosition", 4);
        ViewItemActivity activity = view(intent);
        MenuItem save = activity.toolbar.getMenu().findItem(R.id.action_save);
        // Before editing, the save action is titled as edit. The first press only switches the
        // screen into edit mode.
        assertEquals(activity.getString(R.string.action_edit), save.getTitle().toString());

        pressSave(activity);
        assertTrue(activity.mItemTitle.isEnabled());
        assertTrue(activity.mCategory.isEnabled());
        assertEquals(View.VISIBLE, activity.mItemUrl.getVisibility());
        assertEquals(activity.getString(R.string.action_save), save.getTitle().toString());

        // Position 3 differs from the intent's category 1, so the result must carry the edited
        // value.
        activity.mCategory.setSelection(3);
        fill(activity, "Mail 2", "ann", "secret", "https://mail.example", "");
        pressSave(activity);
        awaitAnswer();

        assertEquals("Mail 2", api.items.get(1L).get("itemTitle"));
        assertEquals("3", api.items.get(1L).get("category"));
        assertEquals("https://mail.example", api.items.get(1L).get("itemUrl"));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, result.getIntExtra("listPosition", -1));
        assertEquals(3, result.getIntExtra("category", -1));
        assertEquals("Mail 2", result.getStringExtra("itemTitle"));
        assertEquals("https://mail.example", result.getStringExtra("itemUrl"));
    }

    @Test
    public void editStaysOpenWhenTheServerFailsOrRefuses() throws Exception {
        // The stand-in holds no item 1, so it refuses the edit; /missing answers 404.
        for (String prefix : new String[] {"/missing", ""}) {
            System.setProperty("storage.server", "http://127.0.0.1:" + api.port() + prefix);
            ViewItemActivity activity = view(item(1, "", ""));

            // The first press only enables editing; the second press sends the edit.
            pressSave(activity);
            fill(activity, "Mail 2", "ann", "secret", "", "");
            pressSave(activity);
            awaitAnswer();

            assertFalse(activity.isFinishing());
            // Fields must stay enabled after a failure, so the user can press save again without
            // pressing edit first.
            assertTrue(activity.mItemTitle.isEnabled());
            assertEquals(activity.getString(R.string.msg_item_not_saved), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Builds the extras that ViewItemActivity reads: title "Mail", login "ann", password "secret"
     * and category 1 are fixed, while the id, url and description vary per test.
     */
    static Intent item(long itemId, String url, String description) {
        return new Intent().putExtra("itemId", itemId).putExtra("category", 1).putExtra("itemTitle", "Mail")
                .putExtra("itemLogin", "ann").putExtra("itemPassw", "secret").putExtra("itemUrl", url)
                .putExtra("itemDescription", description);
    }

    static ViewItemActivity view(Intent intent) {
        // setup takes the activity through create, start and resume, so its views and toolbar menu
        // exist before the test reads them.
        return Robolectric.buildActivity(ViewItemActivity.class, intent).setup().get();
    }

    /**
     * Looks the views up by id, so one helper fills both screens. All five fields are overwritten
     * on each call.
     */
    static void fill(Activity activity, String title, String login, String passw, String url, String description) {
        ((EditText) activity.findViewById(R.id.itemTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.itemLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.itemPassw)).setText(passw);
        ((EditText) activity.findViewById(R.id.itemUrl)).setText(url);
        ((EditText) activity.findViewById(R.id.itemDescription)).setText(description);
    }

    /** Presses the save item in the screen's toolbar, as a user would. */
    static void pressSave(Activity activity) {
        // Runs whatever is queued on the main looper first, so the click meets the screen as
        // earlier steps left it.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.action_save).performClick();
    }

    /** Lets Volley's answer reach the main looper and hide the progress dialog, within five seconds. */
    static void awaitAnswer() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waits up to 100 times for 50 ms each and stops early once the latest dialog is gone or
        // hidden. Running out of time does not fail the test; the assertions that follow catch it.
        for (int i = 0; i < 100 && dialog != null && dialog.isShowing(); i++) {
            Thread.sleep(50);
            // Idling delivers any Volley answer already posted to the main looper, which is what
            // hides the dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
