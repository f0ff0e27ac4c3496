package com.norratro.utils.android;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;

/**
 * Verifies game data off the UI thread and answers onVerified on the UI thread. The target is the
 * raw resource id of the game data: status 0 when it opens and reads to its end, 1 when it does not.
 */
public class DataVerifier extends AsyncTask<Void, Void, Integer> {

    public interface VerifyListener {
        void onVerified(DataVerifier verifier, int resultStatus);
    }

    public interface ValueProvider {
        int getTarget();
    }

    private final Context mContext;
    private final VerifyListener mListener;
    private final ValueProvider mProvider;

    public DataVerifier(Context context, VerifyListener listener, ValueProvider provider) {
        mContext = context;
        mListener = listener;
        mProvider = provider;
    }

    public void executeEX() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            InputStream in = mContext.getResources().openRawResource(mProvider.getTarget());
            try {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                }
            } finally {
                in.close();
            }
            return 0;
        } catch (Exception e) {
            RuntimeLog.e("DataVerifier error", e);
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer resultStatus) {
        mListener.onVerified(this, resultStatus);
    }
}
