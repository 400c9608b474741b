package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Orders oldest first by modification time, and breaks ties on equal times by file name.
 */
public final class FileRecencyComparator implements Comparator
{
    @Override
    public final int compare(Object param1, Object param2)
    {
        File file1 = (File)param1;
        File file2 = (File)param2;
        int result1 = Long.compare(file1.lastModified(), file2.lastModified());
        if(result1 != 0) return result1;
        return file1.getName().compareTo(file2.getName());
    }
}
