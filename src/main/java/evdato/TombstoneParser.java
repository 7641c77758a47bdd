package evdato;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a tombstone (see EvdaTo) into a map: each header line {@code Key: 'value'} by its key, a
 * native {@code signal N (NAME), code N (NAME), ...} line as "signal" and "code", and each
 * section by its name, its lines kept whole with their blank lines.
 */
public class TombstoneParser {

    private static final Pattern SECTION = Pattern.compile("^([A-Za-z][A-Za-z0-9_ ]*):$");
    private static final Pattern HEADER = Pattern.compile("^([A-Za-z][A-Za-z0-9_ ]*): '(.*)'$");
    private static final Pattern SIGNAL = Pattern.compile("^signal (-?\\d+ \\(\\w+\\)), code (-?\\d+ \\(\\w+\\))");

    public static Map<String, String> parse(String path) throws IOException {
        Map<String, String> map = new HashMap<>();
        String section = null;
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The section test comes first, so any line of the form "name:" starts a new
                // section, even in the middle of section content.
                Matcher matcher = SECTION.matcher(line);
                if (matcher.matches()) {
                    if (section != null) {
                        map.put(section, content.toString());
                    }
                    section = matcher.group(1);
                    content.setLength(0);
                } else if (section != null) {
                    // Once a section has started, header and signal lines are no longer parsed;
                    // they become content.
                    content.append(line).append('\n');
                } else if ((matcher = HEADER.matcher(line)).matches()) {
                    // A repeated key or section name overwrites the earlier value.
                    map.put(matcher.group(1), matcher.group(2));
                } else if ((matcher = SIGNAL.matcher(line)).find()) {
                    map.put("signal", matcher.group(1));
                    map.put("code", matcher.group(2));
                }
            }
        }
        // The last section has no following header line, so it is stored here; a file with no
        // sections gives only the header keys.
        if (section != null) {
            map.put(section, content.toString());
        }
        return map;
    }
}
