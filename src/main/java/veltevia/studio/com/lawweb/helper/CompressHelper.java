/*
 * Extracts every entry of an archive into a target directory through zip4j, first creating that
 * directory (one level only) if it is absent.
 */
package veltevia.studio.com.lawweb.helper;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class CompressHelper {
    public static void unCompress(File file, File outPutDir) throws ZipException {
        if (!outPutDir.exists()) {
            outPutDir.mkdir();
        }
        ZipFile zipFile = new ZipFile(file.getAbsoluteFile());
        zipFile.extractAll(outPutDir.getAbsolutePath());
    }
}
