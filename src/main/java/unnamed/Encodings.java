package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset that the config file is written and read with. */
public final class Encodings {
    private Encodings() {}

    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
