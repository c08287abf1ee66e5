/*
 * Receives the result of an ad image download: a successful response goes with the target file and
 * completion task to FileWriteTask, while unsuccessful responses and failures are dropped, so the
 * completion task never runs for them.
 */
package app.ui;

import java.io.File;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class FileDownloadCallback implements Callback<ResponseBody> {

    public final File target;
    public final Runnable onDone;

    public FileDownloadCallback(File target, DeferredAdRefresh onDone) {
        super();
        this.target = target;
        this.onDone = onDone;
    }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            new AdBannerActivity.FileWriteTask(target, response.body(), onDone).execute();
        }
    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable t) {
    }

}
