package unnamed;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Joins items into one string, handed on to kotlin-stdlib's joinToString. */
public final class CollectionStrings {
    private CollectionStrings() {}

    /**
     * Each item's text (transform's result when given) with separator between them; a null prefix
     * or postfix adds nothing. defaults marks the optional arguments the caller left out, which
     * arrive here as null.
     */
    public static <T> String join(Iterable<T> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1<? super T, ? extends CharSequence> transform, int defaults) {
        return CollectionsKt.joinToString(items, separator, prefix != null ? prefix : "",
                postfix != null ? postfix : "", -1, "...", transform);
    }
}
