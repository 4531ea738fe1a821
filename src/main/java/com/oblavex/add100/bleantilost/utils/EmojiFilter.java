package com.oblavex.add100.bleantilost.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji from typed text: characters outside the Basic Multilingual Plane (surrogate pairs)
 * and the symbol blocks of U+2600 to U+27BF.
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean dropped = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
                dropped = true;
            } else {
                kept.append(c);
            }
        }
        return dropped ? kept.toString() : null;
    }
}
