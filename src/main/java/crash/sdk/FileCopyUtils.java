/*
 * Copies a file with the given java.nio copy options; I/O failures reach the caller as
 * IOException.
 */
package crash.sdk;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class FileCopyUtils {
    public static void copyFile(Path source,Path target,CopyOption[] options) throws IOException {
        Files.copy(source,target,options);
    }
}
