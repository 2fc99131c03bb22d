/*
 * Gives subclasses a runtime-permission request that first explains itself when the system says a
 * rationale should be shown. requestPermission either asks at once or opens a rationale dialog
 * whose OK button asks. The result goes to the subclass's onRequestPermissionsResult under the
 * caller's request code. The dialog is kept in a field so that onStop can dismiss it.
 */
package com.torvalor.goneflud;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionActivity extends AppCompatActivity {

    /**
     * The most recent dialog from showRationaleDialog; it stays null until one is shown.
     */
    private AlertDialog dialog;

    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showRationaleDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    protected void showRationaleDialog(String title, String message, DialogInterface.OnClickListener positiveButtonOnClickListener, String positiveText, DialogInterface.OnClickListener negativeButtonOnClickListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveButtonOnClickListener);
        // A null listener, which requestPermission passes for Cancel, just closes the dialog
        // without making the request.
        builder.setNegativeButton(negativeText, negativeButtonOnClickListener);
        dialog = builder.show();
    }

    protected void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
