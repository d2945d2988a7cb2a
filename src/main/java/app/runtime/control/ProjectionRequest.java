package app.runtime.control;

import java.util.List;

/**
 * One text value of the projection/control path, by kind (as its callers build it):
 * 0 the projection envelope JSON handed to the surface runtime (projectionJson),
 * 2 a separator that joins header lines back into one block (join),
 * 5 the header section read from an HTTP request (text).
 */
public final class ProjectionRequest {
    public final int kind;
    public final String text;
    public final String projectionJson;

    public ProjectionRequest(String text, int kind) {
        this.kind = kind;
        this.text = text == null ? "" : text;
        this.projectionJson = kind == 0 ? this.text : null;
    }

    /** Joins the parts with this request's text as the separator; a null part is joined as "". */
    public String join(List<?> parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                builder.append(text);
            }
            Object part = parts.get(i);
            builder.append(part == null ? "" : part.toString());
        }
        return builder.toString();
    }
}
