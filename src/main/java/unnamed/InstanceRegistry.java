/*
 * Each instance adds itself to a shared static set at construction, which keeps every instance
 * reachable.
 */
package unnamed;

import java.util.HashSet;

public final class InstanceRegistry {
	public static final HashSet instances = new HashSet();

	public InstanceRegistry() {
		instances.add(this);
	}

}
