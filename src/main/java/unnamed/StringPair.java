package unnamed;

/**
 * Holds two strings and never changes them, and either string may be null.
 */
public final class StringPair
{
    public final String first;
    public final String second;

    public StringPair(String p, String p1)
    {
        super();
        first = p;
        second = p1;
    }

    public StringPair(String p)
    {
        this(p, null);
    }
}
