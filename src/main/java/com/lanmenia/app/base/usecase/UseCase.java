package com.lanmenia.app.base.usecase;

import com.lanmenia.app.network.api.response.ApiResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * One request of the app: run() does the work off the main thread, and UseCaseHandler hands the
 * result or the failure to the callback on the main thread.
 *
 * @param <P> the request values
 * @param <R> the result
 */
public abstract class UseCase<P, R> {

    public abstract R run(P params) throws Exception;

    /**
     * Executes the call. A failed HTTP status throws HttpException, and an error answered by the
     * server throws an exception whose message is the server's error code.
     */
    public static <T> ApiResponse<T> execute(Call<ApiResponse<T>> call) throws IOException {
        Response<ApiResponse<T>> response = call.execute();
        ApiResponse<T> body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new HttpException(response);
        }
        if (body.getError() != null) {
            throw new IllegalStateException(body.getError().getCode());
        }
        return body;
    }

    public interface UseCaseCallback<R> {
        void onSuccess(R response);

        void onError(Throwable t);
    }

    public abstract static class Callback<R> implements UseCaseCallback<R> {
    }
}
