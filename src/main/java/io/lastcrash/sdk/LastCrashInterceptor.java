/*
 * The measured time covers the rest of the chain, including the network. The response is returned
 * untouched, and an IOException is rethrown after it is reported, so callers see the same result
 * as without the interceptor.
 */
package io.lastcrash.sdk;

import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Times each call and reports it, or its failure, as a network event.
 */
public class LastCrashInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        try {
            Response response = chain.proceed(request);
            LastCrash.networkEvent(request, response, System.currentTimeMillis() - start, null);
            return response;
        } catch (IOException e) {
            // Here the response is null and the exception is passed instead. Only IOException is
            // caught, so other exceptions go through unreported.
            LastCrash.networkEvent(request, null, System.currentTimeMillis() - start, e);
            throw e;
        }
    }
}
