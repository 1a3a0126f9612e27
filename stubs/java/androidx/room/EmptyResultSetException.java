// Stand-in for room-rxjava2 2.2.5's EmptyResultSetException (room-rxjava2 is not served at 2.2.x).
package androidx.room;

public class EmptyResultSetException extends RuntimeException {

    public EmptyResultSetException(String message) {
        super(message);
    }
}
