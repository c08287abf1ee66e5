/*
 * Holds shared date formats and two comparators: one sorts files by modification time, the other
 * sorts people by their X column. Each is a single static instance created once.
 */
package app.familytree.util;

import com.blogspot.fentaro.familytree.model.Person;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

public final class Formats {
    public static final SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    public static final SimpleDateFormat yearMonthDayTimeFormat = new SimpleDateFormat("yyyy MMMM dd HH:mm", Locale.US);
    /**
     * The three-letter year pattern prints the full year, for example four digits for current
     * years.
     */
    public static final SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("yyy MMM dd", Locale.US);
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyy", Locale.US);
    public static final FileAgeComparator fileAgeComparator = new FileAgeComparator();
    public static final PersonXComparator personXComparator = new PersonXComparator();

    // Orders files newest first.
    public static final class FileAgeComparator implements Comparator<File> {
        @Override
        public final int compare(File file, File file2) {
            // A null on either side compares as equal.
            if (file == null || file2 == null) {
                return 0;
            }
            long lastModified = file.lastModified();
            long lastModified2 = file2.lastModified();
            // Returns 1 when the first file is older, so a file modified at 200 sorts before one
            // modified at 100.
            if (lastModified < lastModified2) {
                return 1;
            }
            return lastModified == lastModified2 ? 0 : -1;
        }
    }

    // Orders people by their column in the tree.
    public static final class PersonXComparator implements Comparator<Person> {
        @Override
        public final int compare(Person person, Person person2) {
            // A null on either side compares as equal, so nulls keep no fixed position.
            if (person == null || person2 == null) {
                return 0;
            }
            int x = person.getX();
            int x2 = person2.getX();
            if (x == x2) {
                return 0;
            }
            // Lower X comes first: X 2 sorts before X 5.
            return x < x2 ? -1 : 1;
        }
    }
}
