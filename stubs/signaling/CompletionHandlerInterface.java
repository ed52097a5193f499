// Replacement for the maker's Go signaling library (bound for Android), which can't be had:
// the callback through which it reports the end of an operation, with null or the error.
package signaling;

public interface CompletionHandlerInterface {
    void result(Exception e);
}
