// Stand-in for the platform's file service: files under the folder named by the system property
// kd.file.root (default target/files), addressed by relative urls.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {

    public static Path root() {
        return Paths.get(System.getProperty("kd.file.root", "target/files"));
    }

    /** The file of a url; a leading "/" is part of the url, not of the path. */
    public Path path(String url) {
        return root().resolve(url.startsWith("/") ? url.substring(1) : url);
    }

    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(path(url));
    }
}
