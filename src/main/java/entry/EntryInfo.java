package entry;

/** A named value with a detail text. */
public class EntryInfo {

    public final String name;

    public final String detail;

    public final long value;

    public EntryInfo(String name, String detail, long value) {
        this.name = name;
        this.detail = detail;
        this.value = value;
    }
}
