package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

/** Text file helpers for the config file. */
public final class StdlibFunctions {
    private StdlibFunctions() {}

    public static void writeText(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }

    public static String readText(File file) {
        return FilesKt.readText(file, Encodings.DEFAULT);
    }
}
