package app.mapping;

/** Maps one value to another. */
public interface ValueMapper {

    Object apply(Object value);
}
