package com.melrato.keybutler.ota.model;

/**
 * The class handle all results from the server and the errors.
 *
 * @param <T> The type of data handled.
 */
public class ResultWithData<T> {
    /**
     * The result of the server result.
     */
    public final Result result;

    /**
     * The data to carry. It may be null.
     */
    public final T data;

    /**
     * The error message. It may be null.
     */
    public final String error;

    /**
     * The constructor for the result with no error.
     */
    public ResultWithData(Result result, T data) {
        this.result = result;
        this.data = data;
        // This constructor always leaves error null. Use the three-argument one to attach a
        // message.
        this.error = null;
    }

    /**
     * The constructor for the result with error.
     */
    public ResultWithData(Result result, T data, String error) {
        // Data may still be set alongside an error.
        this.result = result;
        this.data = data;
        this.error = error;
    }

}
