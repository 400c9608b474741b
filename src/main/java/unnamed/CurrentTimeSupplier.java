/*
 * Supplies the current wall-clock time in milliseconds since the epoch, read fresh on each call.
 */
package unnamed;

import java.util.function.LongSupplier;

public final class CurrentTimeSupplier implements LongSupplier {

  public CurrentTimeSupplier() {
  }

  @Override
  public final long getAsLong() {
    return System.currentTimeMillis();
  }

}
