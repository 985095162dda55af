// Stand-in for RxHttp (rxhttp.*, not served): builds a GET, form or JSON request and runs it over OkHttp
// as an RxJava 2 Observable on the io scheduler; JSON answers are parsed with fastjson.
package rxhttp.wrapper.param;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rxhttp.wrapper.entity.Progress;

public class RxHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static Consumer<RxHttp> onParamAssembly;

    private final String method;
    private final String url;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    private RxHttp(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /** The one global hook: it sees every request before it is sent (the app adds its token header there). */
    public static void setOnParamAssembly(Consumer<RxHttp> hook) {
        onParamAssembly = hook;
    }

    public static RxHttp get(String url) {
        return new RxHttp("get", url);
    }

    public static RxHttp postForm(String url) {
        return new RxHttp("form", url);
    }

    public static RxHttp postJson(String url) {
        return new RxHttp("json", url);
    }

    public RxHttp addAll(Map<String, ?> map) {
        params.putAll(map);
        return this;
    }

    public RxHttp add(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public RxHttp addFile(String key, File file) {
        files.put(key, file);
        return this;
    }

    public RxHttp addHeader(String key, String value) {
        // A null value is silently dropped here, whereas RxHttp passes it on to OkHttp's
        // Headers.Builder, which throws a NullPointerException for it.
        if (value != null) {
            headers.put(key, value);
        }
        return this;
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.fromCallable(() -> {
            try (Response response = execute()) {
                return JSON.parseObject(response.body().string(), type);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<String> asDownload(String destPath, Consumer<Progress> progressConsumer) {
        return Observable.fromCallable(() -> {
            try (Response response = execute(); ResponseBody body = response.body();
                 InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(destPath)) {
                long total = body.contentLength();
                long current = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    int percent = total > 0 ? (int) (current * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progressConsumer.accept(new Progress(percent, current, total));
                    }
                }
                if (lastPercent != 100) {
                    progressConsumer.accept(new Progress(100, current, current));
                }
                return destPath;
            }
        }).subscribeOn(Schedulers.io());
    }

    private Response execute() throws Exception {
        if (onParamAssembly != null) {
            onParamAssembly.accept(this);
        }
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (method.equals("get")) {
            HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                httpUrl.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
            builder.url(httpUrl.build());
        } else {
            builder.url(url).post(body());
        }
        Response response = CLIENT.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            // A failed status becomes a plain IOException in this stub, whereas RxHttp throws its
            // own HttpStatusCodeException, which keeps the status code.
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        return response;
    }

    private RequestBody body() {
        if (method.equals("json")) {
            return RequestBody.create(MediaType.get("application/json; charset=utf-8"), JSON.toJSONString(params));
        }
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            multipart.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
        }
        for (Map.Entry<String, File> file : files.entrySet()) {
            multipart.addFormDataPart(file.getKey(), file.getValue().getName(),
                    RequestBody.create(MediaType.get("application/octet-stream"), file.getValue()));
        }
        return multipart.build();
    }
}
