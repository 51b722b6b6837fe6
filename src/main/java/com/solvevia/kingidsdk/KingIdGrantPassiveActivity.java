/*
 * Shows a wait dialog, then after three seconds grants another app read and write access to this
 * app's cookie and device tables, and closes. The grant happens only when the "package" extra
 * names the app that started this screen for a result. That app then gets an OK result carrying
 * the intent.
 */
package com.solvevia.kingidsdk;

import app.cookiesync.CookieSyncContract.CookieTable;
import app.cookiesync.CookieSyncContract.DeviceTable;
import app.cookiesync.Logger;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class KingIdGrantPassiveActivity extends AppCompatActivity {
    public static final String TAG = "com.solvevia.kingidsdk.KingIdGrantPassiveActivity";
    public ProgressDialog progressDialog;
    /**
     * The delayed task and onDestroy share this handler, so removing its callbacks stops a pending
     * grant if the screen ends early.
     */
    public final Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgress();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runGrant(KingIdGrantPassiveActivity.this);
                finish();
            }
        }, 3000);
    }

    public static void runGrant(KingIdGrantPassiveActivity activity) {
        activity.grantUriAccess();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
        super.onDestroy();
    }

    public final void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.str_please_wait));
        progressDialog.show();
    }

    public final void grantUriAccess() {
        Intent intent = getIntent();
        // grant only to the app that started this screen for its result, and that names itself
        if (intent.getStringExtra("package") != null && !TextUtils.isEmpty(intent.getStringExtra("package"))
                && intent.getStringExtra("package").equals(getCallingPackage())) {
            Logger.log(TAG, "package: " + intent.getStringExtra("package"));
            // grant permission
            Uri contentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getPackageName() + ".CookieSyncContentProvider" + "/" + CookieTable.PATH_TABLE);
            intent.setData(contentUri);

            contentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getPackageName() + ".CookieSyncContentProvider" + "/" + DeviceTable.PATH_TABLE);
            // This replaces the cookie URI set just above, so the data returned on the intent is
            // the device URI.
            intent.setData(contentUri);

            Uri passiveContentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getPackageName() + ".CookieSyncContentProvider" + "/" + CookieTable.PATH_TABLE);
            // Each table URI gets its own grant with both read and write flags, tied to that exact
            // URI.
            this.grantUriPermission(intent.getStringExtra("package"), passiveContentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            passiveContentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getPackageName() + ".CookieSyncContentProvider" + "/" + DeviceTable.PATH_TABLE);
            this.grantUriPermission(intent.getStringExtra("package"), passiveContentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // setFlags replaces the incoming intent's flags, leaving only the read flag on the
            // result.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setResult(RESULT_OK, intent);
        }
    }

}
