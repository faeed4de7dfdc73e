package com.welrovan.smart.android.search.normalizer;

import java.text.Normalizer;

public class StringNormalizer {
    /**
     * Lower case without accents, one code point for each code point of the input, so that an
     * index into the result is the same index into the input ("Café" gives "cafe").
     */
    public static String normalize(String input) {
        final StringBuilder builder = new StringBuilder(input.length());
        for (int offset = 0; offset < input.length(); ) {
            final int codePoint = input.codePointAt(offset);
            // Each code point is decomposed alone, and NFD puts the base letter first, so keeping
            // only that first code point drops the accent: é gives e.
            final String decomposed = Normalizer.normalize(new String(Character.toChars(codePoint)),
                    Normalizer.Form.NFD);
            builder.appendCodePoint(Character.toLowerCase(decomposed.codePointAt(0)));
            offset += Character.charCount(codePoint);
        }
        return builder.toString();
    }
}
