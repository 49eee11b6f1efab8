package com.dorvino.neptu.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A note's HTML is its text with the images embedded as img tags in place.
 */
public class HtmlUtils {

    private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * The fragments of html in order: each img tag is one fragment, and so is each non-empty run
     * of text between them. "a<img src=\"x\"/>b" gives "a", "<img src=\"x\"/>", "b".
     */
    public static List<String> splitHtml(String html) {
        List<String> parts = new ArrayList<String>();
        if (html == null) {
            return parts;
        }
        Matcher matcher = IMG_TAG.matcher(html);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                parts.add(html.substring(last, matcher.start()));
            }
            parts.add(matcher.group());
            last = matcher.end();
        }
        if (last < html.length()) {
            parts.add(html.substring(last));
        }
        return parts;
    }

    public static List<String> splitTags(String html) {
        return splitHtml(html);
    }

    /**
     * The src of the first img tag in the text, or null when there is none.
     */
    public static String getImageSrc(String imgTag) {
        Matcher tag = IMG_TAG.matcher(imgTag);
        if (tag.find()) {
            Matcher src = SRC.matcher(tag.group());
            if (src.find()) {
                return src.group(1);
            }
        }
        return null;
    }

    public static String extractImagePath(String imgTag) {
        return getImageSrc(imgTag);
    }
}
