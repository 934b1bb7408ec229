// Stand-in for the host platform: stores bytes as a temp file and gives a URL that reads them.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(name);
            Files.copy(in, file);
            file.toFile().deleteOnExit();
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
