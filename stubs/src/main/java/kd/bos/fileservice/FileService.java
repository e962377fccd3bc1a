// Stand-in for the platform's file service: files under the folder named by the system property
// kd.file.root (default target/files), addressed by relative paths; a download URL is reduced to
// the path after its "path=".
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the stream under the relative path and returns the path. */
    public String upload(String path, InputStream in) {
        try {
            Path file = resolve(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String path) {
        String relative = path.contains("path=") ? path.substring(path.lastIndexOf("path=") + 5) : path;
        return root.resolve(relative.startsWith("/") ? relative.substring(1) : relative);
    }

    public static Path rootFolder() {
        return Paths.get(System.getProperty("kd.file.root", "target/files"));
    }
}
