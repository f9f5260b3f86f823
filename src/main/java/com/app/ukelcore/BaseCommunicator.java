package com.app.ukelcore;

/**
 * What a fragment asks of the activity that holds it.
 */
public interface BaseCommunicator {
    /**
     * BaseActivity shows it as a short toast.
     */
    void showToast(String message);

    /**
     * Paired with hideLoader(); BaseActivity reuses one dialog.
     */
    void showLoader();

    void hideLoader();
}
