package com.lanmenia.app.network.api.response;

/**
 * The server's answer: data on success, error otherwise.
 */
public class ApiResponse<T> {

    private T data;
    private Error error;

    public T getData() {
        return data;
    }

    public Error getError() {
        return error;
    }

    public static class Error {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
