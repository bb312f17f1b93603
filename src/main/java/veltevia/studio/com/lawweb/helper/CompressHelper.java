package veltevia.studio.com.lawweb.helper;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class CompressHelper {
    public static void unCompress(File file, File outputDir) throws ZipException {
        if (!outputDir.exists()) {
            outputDir.mkdir();
        }
        ZipFile zipFile = new ZipFile(file.getAbsoluteFile());
        zipFile.extractAll(outputDir.getAbsolutePath());
    }
}
