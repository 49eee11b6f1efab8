package com.dorvino.neptu.util;

/**
 * Turns the HTML of a note written on another phone into text with "<br>" line breaks.
 */
public class HtmlCleaner {

    /**
     * Line breaks and ends of blocks become "<br>", an embedded image or object becomes its source
     * path, every other tag is dropped, and the common entities are decoded.
     */
    public static String clearTags(String html) {
        return html.replaceAll("(?i)<br\\s*/?>|</(div|p)>", "<br>")
                .replaceAll("(?i)<(img|object)\\b[^>]*?\\b(src|data)\\s*=\\s*\"([^\"]*)\"[^>]*>", "$3")
                .replaceAll("<(?!br>)[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }
}
