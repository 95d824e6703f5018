package flipboard.service;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Reports metrics (e.g. an ad item's share url) to the url the server handed out. */
public class NotificationCenter {

    /** Hits {@code metricUrl} in the background, with {@code params} added to its query; POST when {@code post}. */
    public static void sendMetric(String metricUrl, Map<String, String> params, boolean post) {
        HttpUrl url = metricUrl == null ? null : HttpUrl.parse(metricUrl);
        if (url == null) {
            return;
        }
        HttpUrl.Builder builder = url.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(builder.build());
        if (post) {
            request.post(RequestBody.create(null, new byte[0]));
        }
        FlipboardManager.getInstance().getHttpRequests().client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FlapService.LOG.debug("metric failed: %s", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
