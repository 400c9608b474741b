/*
 * Orders File objects oldest first by modification time and breaks ties by file name, so equal
 * timestamps still sort the same way.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

public final class FileRecencyComparator implements Comparator
{
    @Override
    public final int compare(Object first, Object second)
    {
        File file1 = (File)first;
        File file2 = (File)second;
        // File.lastModified returns 0 for a missing or unreadable file, so such files sort first.
        int result = Long.compare(file1.lastModified(), file2.lastModified());
        if(result != 0) return result;
        return file1.getName().compareTo(file2.getName());
    }
}
