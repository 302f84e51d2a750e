/*
 * Runs a use case's run method on a shared cached thread pool and posts its result, or any
 * Exception it throws, to the callback on the main thread.
 */
package com.lanmenia.app.base.usecase;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs use cases on a background pool and reports back on the main thread.
 */
public class UseCaseHandler {

    private static final UseCaseHandler INSTANCE = new UseCaseHandler();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static UseCaseHandler getInstance() {
        return INSTANCE;
    }

    public <P, R> void execute(final UseCase<P, R> useCase, final P params, final UseCase.UseCaseCallback<R> callback) {
        // The handler is tied to the main looper, so callbacks land on the main thread whichever
        // thread called execute.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                R result = useCase.run(params);
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }
}
