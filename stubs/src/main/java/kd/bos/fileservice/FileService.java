// Stand-in for the platform's file service: files under the folder named by the system property
// kd.file.root (default target/files), addressed by relative urls; a download url is reduced to the
// path after its "path=".
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    public static Path root() {
        return Paths.get(System.getProperty("kd.file.root", "target/files"));
    }

    /** The file of a url; a leading "/" is part of the url, not of the path. */
    public Path path(String url) {
        url = url.contains("path=") ? url.substring(url.lastIndexOf("path=") + 5) : url;
        return root().resolve(url.startsWith("/") ? url.substring(1) : url);
    }

    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(path(url));
    }

    /** Stores the stream under the url and returns the url. */
    public String upload(String url, InputStream in) {
        try {
            Path file = path(url);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
