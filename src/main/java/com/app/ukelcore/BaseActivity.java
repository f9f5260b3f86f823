/*
 * Gives every activity a short toast and two non-cancelable progress dialogs, one for loading and
 * one for downloading. Each dialog is built on its first show and then reused, so it keeps its
 * message.
 */
package com.app.ukelcore;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.app.ukl.R;

public class BaseActivity extends AppCompatActivity implements BaseCommunicator {

    /**
     * Null until the first showLoader, so hideLoader before that does nothing.
     */
    private ProgressDialog loader;
    private ProgressDialog downloadingLoader;

    public AppCompatActivity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoader() {
        loader = show(loader, R.string.loading);
    }

    @Override
    public void hideLoader() {
        if (loader != null) {
            loader.dismiss();
        }
    }

    public void showDownloadingLoader() {
        downloadingLoader = show(downloadingLoader, R.string.downloading);
    }

    public void hideDownloadingLoader() {
        if (downloadingLoader != null) {
            downloadingLoader.dismiss();
        }
    }

    /**
     * Builds the dialog only when the given one is null, so callers must store the returned
     * dialog. setCancelable(false) keeps back presses from closing it.
     */
    private ProgressDialog show(ProgressDialog dialog, int message) {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(message));
            dialog.setCancelable(false);
        }
        dialog.show();
        return dialog;
    }
}
