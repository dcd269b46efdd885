/*
 * Reads tweet HTML back into plain text plus a list of picture addresses, in a fixed order. Images
 * are collected and removed first. Links are then replaced by their words. Next, raw newlines are
 * dropped and line and paragraph ends become newlines. Any remaining tags are stripped, and
 * entities are decoded only at the end, so escaped "&lt;" text is never mistaken for a tag.
 */
package com.oblato.zozo.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the HTML of a tweet (Helper.md2html) back into plain text and the list of its pictures.
 */
public class HtmlContent {

    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BR = Pattern.compile("<br\\s*/?>\\n?", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARA_END = Pattern.compile("</p>\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]+>");
    /**
     * Only decimal references such as "&#39;" are read; hexadecimal ones stay as they are.
     */
    private static final Pattern NUM_ENTITY = Pattern.compile("&#(\\d+);");

    /**
     * text: the words, one line per line break, paragraphs apart by a line; a link shows as its
     * text (and its address when that differs); pictures are left out of the text and listed in
     * uris in their order.
     */
    public static Global.MessageParse parseMessage(String html) {
        Global.MessageParse parse = new Global.MessageParse();
        if (html == null) {
            return parse;
        }
        Matcher m = IMG.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            parse.uris.add(unescape(m.group(1)));
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        String text = sb.toString();

        m = LINK.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String href = m.group(1);
            String words = TAG.matcher(m.group(2)).replaceAll("");
            String shown = words;
            if (!sameAddress(unescape(words), unescape(href))) {
                shown = words + " " + href;
            }
            // quoteReplacement stops "$" or "\" in the link text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(shown));
        }
        m.appendTail(sb);
        text = sb.toString();

        // Newlines written by md2html after each br and /p tag are dropped here, so only the tags
        // decide where breaks go.
        text = text.replace("\n", "");
        text = BR.matcher(text).replaceAll("\n");
        // Each paragraph end gives a blank line; the ones at the end are removed by the trim
        // below.
        text = PARA_END.matcher(text).replaceAll("\n\n");
        text = TAG.matcher(text).replaceAll("");
        parse.text = unescape(text).trim();
        return parse;
    }

    private static boolean sameAddress(String words, String href) {
        if (words.equals(href)) {
            return true;
        }
        String bare = href.replaceFirst("^(?i)https?://", "");
        return words.equals(bare);
    }

    private static String unescape(String s) {
        Matcher m = NUM_ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ch;
            try {
                // A code point out of range, or digits too long to parse, throws an
                // IllegalArgumentException; the reference is then kept as written.
                ch = new String(Character.toChars(Integer.parseInt(m.group(1))));
            } catch (IllegalArgumentException e) {
                ch = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(ch));
        }
        m.appendTail(sb);
        // "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
        return sb.toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
