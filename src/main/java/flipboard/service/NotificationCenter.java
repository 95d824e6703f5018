/*
 * Fires a one-off metric request on the shared HTTP client and neither waits for nor reads the
 * answer.
 */
package flipboard.service;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NotificationCenter {
    /** Hits a metric url (e.g. an ad's share metric) in the background, with params added to its query. */
    public static void sendMetric(String metricUrl, Map<String, String> params, boolean post) {
        // A null or unparsable url ends the call quietly, as HttpUrl.parse returns null for bad
        // input.
        HttpUrl url = metricUrl == null ? null : HttpUrl.parse(metricUrl);
        if (url == null) return;
        HttpUrl.Builder builder = url.newBuilder();
        if (params != null) for (Map.Entry<String, String> e : params.entrySet()) builder.addQueryParameter(e.getKey(), e.getValue());
        Request.Builder request = new Request.Builder().url(builder.build());
        // With post set the request carries an empty body; otherwise it stays a GET.
        if (post) request.post(RequestBody.create(null, new byte[0]));
        FlipboardManager.getInstance().getHttpRequests().client.newCall(request.build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            public void onResponse(Call call, Response response) {
                // Closing the response frees its connection; failures are dropped without notice.
                response.close();
            }
        });
    }
}
