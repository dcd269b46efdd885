/*
 * Callback contract that turns one regex Matcher match into its replacement text.
 */
package com.oblato.zozo.support.markdownj;

import java.util.regex.Matcher;

public interface Replacement {
    String replacement(Matcher match);
}
