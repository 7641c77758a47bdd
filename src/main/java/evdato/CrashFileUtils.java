package evdato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The tombstone files of the log dir.
 */
public class CrashFileUtils {

    /**
     * CrashFileFilter's kind for tombstone names, matched by suffix.
     */
    private static final int TOMBSTONE_KIND = 6;

    /**
     * The log dir's tombstones that end with one of the suffixes; empty when there are none.
     */
    public static File[] listCrashFiles(String[] suffixes) {
        String logDir = EvdaTo.getLogDir();
        // Before init there is no log dir, and an unreadable dir makes listFiles return null; both
        // cases give an empty array.
        File[] files = logDir == null ? null : new File(logDir).listFiles(new CrashFileFilter(suffixes, TOMBSTONE_KIND));
        return files == null ? new File[0] : files;
    }

    /**
     * Adds a section to the end of a tombstone; true when it was written.
     */
    public static boolean appendSectionContent(String path, String sectionName, String content) {
        File file = new File(path);
        // Only an existing regular file is appended to; a missing path returns false and creates
        // no file.
        if (!file.isFile()) {
            return false;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            // Written in the tombstone's section layout, so TombstoneParser reads it as one more
            // section.
            writer.write(sectionName + ":\n" + content + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
