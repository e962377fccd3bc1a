// Stand-in for the shared tax library's stream helpers: a file is stored in the attachment file
// service under export/<unique folder>/<file name>, and its download URL carries that path.
package kd.sit.sitbp.common.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;

public class StreamUtil {

    public static String writeFile(String fileName, InputStream in) {
        String path = FileServiceFactory.getAttachmentFileService().upload("export/" + UUID.randomUUID() + "/" + fileName, in);
        return "tempfile/download.do?path=" + path;
    }

    public static void closeSafely(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                // nothing more can be done with a stream that does not close
            }
        }
    }
}
