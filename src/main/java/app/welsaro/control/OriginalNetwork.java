/*
 * Sends GET requests through the host app's OkHttp call factory, reached only by reflection. The
 * factory is found once, by reading the Retrofit field inside the invocation handler of the host's
 * API service proxy, and then cached. get builds a request, executes it synchronously, requires
 * HTTP 200 and a body, and parses the text as JSON, closing the response in every case. Because
 * execute blocks, get belongs off the UI thread.
 */
package app.welsaro.control;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

final class OriginalNetwork {
    private volatile Object client;

    // Reuses the host app's call factory, taken from the Retrofit instance behind its API proxy.
    private Object client() throws Exception {
        // Double-checked locking: the field is volatile, so a reader outside the lock sees either
        // null or a fully set factory.
        if (client != null) return client;
        synchronized (this) {
            if (client != null) return client;
            Class<?> providerClass = Class.forName("com.rmedia.rplayer.features.api.TmdbClientProvider");
            Object api = providerClass.getMethod("getApiService").invoke(null);
            InvocationHandler handler = Proxy.getInvocationHandler(api);
            Object retrofit = null;
            for (Field field : handler.getClass().getDeclaredFields()) {
                if (field.getType().getName().equals("retrofit2.Retrofit")) {
                    field.setAccessible(true);
                    retrofit = field.get(handler);
                    break;
                }
            }
            // The first field of type Retrofit is used; if there is none, client stays null and
            // the next call searches again.
            if (retrofit == null) throw new IOException("Original metadata transport unavailable");
            client = Class.forName("retrofit2.Retrofit").getMethod("callFactory").invoke(retrofit);
            return client;
        }
    }

    JSONObject get(String url) throws Exception {
        Object builder = Class.forName("okhttp3.Request$Builder").getConstructor().newInstance();
        builder.getClass().getMethod("url", String.class).invoke(builder, url);
        Object request = builder.getClass().getMethod("build").invoke(builder);
        Object call;
        Object response = null;
        try {
            call = Class.forName("okhttp3.Call$Factory")
                    .getMethod("newCall", Class.forName("okhttp3.Request")).invoke(client(), request);
            response = Class.forName("okhttp3.Call").getMethod("execute").invoke(call);
            Class<?> responseClass = Class.forName("okhttp3.Response");
            int code = (int) responseClass.getMethod("code").invoke(response);
            // This is thrown inside the try, so the finally below still closes the response; a
            // 404, for example, reads "Metadata request failed (404)".
            if (code != 200) throw new IOException("Metadata request failed (" + code + ")");
            Object body = responseClass.getMethod("body").invoke(response);
            if (body == null) throw new IOException("Empty metadata response");
            String text = (String) Class.forName("okhttp3.ResponseBody")
                    .getMethod("string").invoke(body);
            // The check runs after the whole body has been read into a string, so it limits what
            // is parsed, not what is downloaded.
            if (text.length() > 8 * 1024 * 1024)
                throw new IOException("Metadata response too large");
            return new JSONObject(text);
        } catch (InvocationTargetException e) {
            throw new IOException("Metadata connection failed", e.getCause());
        } finally {
            if (response != null) {
                try {
                    Class.forName("okhttp3.Response").getMethod("close").invoke(response);
                } catch (Exception ignored) {}
            }
        }
    }
}
