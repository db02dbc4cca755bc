/*
 * Fetches pages one after another through the abstract perform and passes each to onPageProcessed,
 * until it reaches the page count derived from the responses. A subclass supplies onBeforeStart,
 * perform and onPageProcessed, while the optional hooks report network loss, unexpected errors and
 * completion.
 */
package com.alrerel.android.common;

import android.content.Context;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.response.model.PaginatedResponse;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * A pagination sequence executor. Json response for batch data must extend PaginatedResponse class.
 * This will keep track of pages and execute sequence in paginated form.
 */
public abstract class PaginatedSync {

    /**
     * The first page to fetch. The two-argument doSync overwrites it, and the value stays in place
     * for later calls on this instance.
     */
    private int mStartPage = 1;

    public final void doSync(int perPageDefault) {
        onBeforeStart(perPageDefault);

        // Until a response reports more entries than fit on one page, the loop count is
        // perPageDefault divided by itself, which is one page.
        int totalCount = perPageDefault;
        int perPage = perPageDefault;

        int currentPage = mStartPage;

        PaginatedResponse Data = null;
        do {
            Timber.d("==> About to fetch page: %s", currentPage);
            // A failed fetch must not reuse the previous page's response
            Data = null;
            try {
                Data = perform(currentPage, perPage);
            } catch (RetrofitError error) {
                error.printStackTrace();
                Timber.d("Error kind: " + error.getKind());
                Timber.e(error, "Unable to fetch records");

                // A failed fetch leaves Data null, so after these hooks run the loop ends and
                // onComplete still receives the failing page number.
                if (error.isNetworkError()) {
                    rescheduleOnNoNetwork();
                }
                if (error.getKind() == RetrofitError.Kind.UNEXPECTED
                        || (error.getResponse() != null && error.getResponse().getStatus() == 504)) {
                    onUnExpectedError(error.getCause());
                }
            }

            if (Data == null)
                break;
            try {
                onPageProcessed(Data);
            } catch (Throwable t) {
                Timber.e(t, "Unable to process page %s", currentPage);
                break;
            }

            // Server totals are adopted only when they span more than one page. For example, with
            // perPageDefault 50, a reply of 120 entries at 50 per page gives ceil(120/50) = 3
            // pages, while a reply of 30 entries keeps one page.
            if (Data.getTotalEntries() > Data.getPerPage()) {
                totalCount = Data.getTotalEntries();
                perPage = Data.getPerPage();
            }

            // The next page comes from the page number the server reports, not from the local
            // counter.
            currentPage = Data.getCurrentPage() + 1;

        } while (currentPage <= getLoopCount(totalCount, perPage));
        onComplete(currentPage, totalCount);
    }

    public final void doSync(int perPageDefault, int startPage) {
        mStartPage = startPage;
        doSync(perPageDefault);
    }

    /**
     * Computes the float ceiling of total divided by perPage. A positive total over a perPage of
     * zero gives Infinity, which Math.round turns into Integer.MAX_VALUE.
     */
    public int getLoopCount(int total, int perPage) {
        float t = (float) total;
        float p = (float) perPage;
        float loopCount = (float) Math.ceil(t / p);
        return Math.round(loopCount);
    }

    public void onUnExpectedError(Throwable throwable) {
    }

    public void onComplete(int lastFetchedPage, int totalEntries) {
    }

    public void rescheduleOnNoNetwork() {
    }

    public abstract void onBeforeStart(int perPage);

    public abstract <T extends PaginatedResponse> T perform(int currentPage, int perPage) throws RetrofitError;

    public abstract void onPageProcessed(PaginatedResponse response);

    public final void logPageProcessInfo(PaginatedResponse data) {
        int currentPage = data.getCurrentPage();
        int perPage = data.getPerPage();
        Timber.e("========= Page %s Start ==========", currentPage);
        Timber.d("Page %s", perPage);
        Timber.e("========= Page %s Done ==========", currentPage);
    }

    public final Context getContext() {
        return AlrerelApp.getContext();
    }
}
