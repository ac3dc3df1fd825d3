package app.data;

/**
 * Holds either a value or an error message.
 */
public class Result<T> {

    private final T value;
    private final boolean failed;
    private final String errorMessage;

    private Result(T value, boolean failed, String error) {
        this.value = value;
        this.failed = failed;
        this.errorMessage = error;
    }

    /**
     * msg can be null when it comes from an exception without a message. Use isError, not the
     * message, to tell the outcomes apart.
     */
    public static <T> Result<T> error(String msg) {
        return new Result<>(null, true, msg);
    }

    /**
     * The value itself may be null on success.
     */
    public static <T> Result<T> success(T data) {
        return new Result<>(data, false, "");
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getValue() {
        return value;
    }

    public boolean isError() {
        return failed;
    }

}
