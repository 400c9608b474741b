package unnamed;

/**
 * Immutable pair of strings. The one-argument constructor leaves second null.
 */
public final class StringPair
{
    public final String first;
    public final String second;

    public StringPair(String first, String second)
    {
        super();
        this.first = first;
        this.second = second;
    }

    public StringPair(String first)
    {
        this(first, null);
    }
}
