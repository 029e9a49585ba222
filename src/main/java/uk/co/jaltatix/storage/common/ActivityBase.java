/*
 * Gives each screen one non-cancelable progress dialog, made in onCreate, which a screen shows
 * while a request runs and hides when the answer or failure comes. Subclasses must call
 * super.onCreate before any helper here, since pDialog is null until then.
 */
package uk.co.jaltatix.storage.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import uk.co.jaltatix.storage.R;

/**
 * Base of the screens: a progress dialog, shown while a request runs, and what a failed save shows.
 */
public class ActivityBase extends AppCompatActivity {

    protected ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.msg_loading));
        pDialog.setCancelable(false);
    }

    protected void showpDialog() {

        // The isShowing checks make repeated show or hide calls harmless.
        if (!pDialog.isShowing()) pDialog.show();
    }

    protected void hidepDialog() {

        if (pDialog.isShowing()) pDialog.dismiss();
    }

    /**
     * Hides the progress dialog and keeps the screen open with what was entered, so that save can
     * be pressed again.
     */
    protected void sendItemFailure() {

        hidepDialog();

        Toast.makeText(getApplicationContext(), getText(R.string.msg_item_not_saved), Toast.LENGTH_SHORT).show();
    }
}
