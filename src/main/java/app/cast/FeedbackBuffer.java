/*
 * Declares operations to clear and size a buffer, query backlog reports and look up names.
 */
package app.cast;

public interface FeedbackBuffer {
    void clear();

    int size();

    BacklogReport queryBatch(int nextCursor, long previousCursor,
                             long hasMore, java.lang.String lastEventId);

    java.lang.String lookupName(int start, java.lang.String end);
}
