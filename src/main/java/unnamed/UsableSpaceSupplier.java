/*
 * Reports the bytes usable by this process on the file's volume, reading fresh on each call; it
 * gives 0 when the path names no partition.
 */
package unnamed;

import java.io.File;
import java.util.function.LongSupplier;

public final class UsableSpaceSupplier implements LongSupplier {

  public final File file;

  public UsableSpaceSupplier(final File file) {
    this.file = file;
  }

  @Override
  public final long getAsLong() {
    return file.getUsableSpace();
  }

}
