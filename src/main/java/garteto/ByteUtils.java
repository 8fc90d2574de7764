/*
 * Encodes strings as GBK bytes and joins a list of byte arrays into one array.
 */
package garteto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public final class ByteUtils {
    public static byte[] toGbk(String str) {
        return str.getBytes(Charset.forName("GBK"));
    }

    /**
     * Writes each array into the buffer in list order, so an empty list gives an empty array; if a
     * write fails, the stack trace is printed and null is returned instead.
     */
    public static byte[] concatBytes(List<byte[]> list) {
        byte[] ret = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (byte[] b : list) {
                bos.write(b);
            }
            bos.flush();
            ret = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
            }
        }
        return ret;
    }

}
