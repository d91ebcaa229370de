package oracle.rat.tfa.tnt.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class FileUtils {

    /**
     * Returns a stream that reads head, then body, then tail.
     */
    public static InputStream getCompositeInputStream(String head, InputStream body, String tail) {
        return new SequenceInputStream(
                new SequenceInputStream(new ByteArrayInputStream(head.getBytes()), body),
                new ByteArrayInputStream(tail.getBytes()));
    }
}
