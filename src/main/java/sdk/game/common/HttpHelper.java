package sdk.game.common;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {
    public interface HttpCallback {
        void onResponse(int code, String res);
    }

    /**
     * Runs the GET off the main thread and hands on the HTTP status and body; a failed request
     * gives code -1 and an empty body.
     */
    public static void get(String url, final HttpCallback callback) {
        Request request = new Request.Builder().url(url).build();
        // A new client for each call. Both callbacks run on OkHttp's worker thread, so a caller
        // that touches views must post to the main thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponse(-1, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every status, 4xx and 5xx included, arrives here with its real code; -1 is kept
                // for failures with no response.
                callback.onResponse(response.code(), response.body().string());
            }
        });
    }
}
