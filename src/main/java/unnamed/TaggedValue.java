/*
 * Pairs any value with an int tag; MediaStreamRequest uses tag 0 to pass a LegacyHttpResponse
 * along.
 */
package unnamed;

public final class TaggedValue {
	public final int tag;
	public final Object value;

	public TaggedValue(Object value, int tag) {
		this.tag = tag;
		this.value = value;
	}

}
