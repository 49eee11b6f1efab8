/*
 * Checks by example three helpers of this package: e-mail validation, conversion of Chinese text
 * to pinyin, and the splitting, image lookup and tag cleaning of note HTML.
 */
package com.dorvino.neptu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void emailNeedsALocalPartAnAtAndADottedDomain() {
        assertTrue(EmailValidator.isValid("li.lei+box@mail.example.cn"));
        // Spaces around the address are accepted here, and the call below returns false for null.
        assertTrue(EmailValidator.isValidEmail(" a@b.co "));
        assertFalse(EmailValidator.isValid("a@b"));
        assertFalse(EmailValidator.isValid("a@@b.com"));
        assertFalse(EmailValidator.isValid("@b.com"));
        assertFalse(EmailValidator.isValidEmail(null));
    }

    @Test
    public void pinyinIsUpperCaseSoNamesIndexByTheirFirstLetter() {
        // Each hanzi becomes its upper-case pinyin syllable with no separator, and Latin letters
        // are upper-cased too.
        assertEquals("ZHANGSANABC", PinyinConverter.toPinyin("张三abc"));
        // A digit passes through unchanged ahead of the converted hanzi.
        assertEquals("1BAN", PinyinConverter.toPinyin("1班"));
    }

    @Test
    public void noteHtmlSplitsIntoTextAndImagesInOrder() {
        String html = "title<img src=\"/a/1.jpg\"/>middle<IMG class=\"x\" src='/a/2.png'>";
        assertEquals(Arrays.asList("title", "<img src=\"/a/1.jpg\"/>", "middle", "<IMG class=\"x\" src='/a/2.png'>"),
                HtmlUtils.splitHtml(html));
        // Index 3 is the second img, whose src is single-quoted and follows another attribute in
        // an upper-case tag.
        assertEquals("/a/2.png", HtmlUtils.getImageSrc(HtmlUtils.splitTags(html).get(3)));
        assertNull(HtmlUtils.getImageSrc("plain text"));
        // As the expected string shows, the tags turn into <br> breaks, the img turns into its
        // src, and &amp; becomes &.
        assertEquals("a<br>b<br>file:///Attachment.png<br> c&d",
                HtmlCleaner.clearTags("<div>a</div><p>b<br/><img src=\"file:///Attachment.png\"></p> c&amp;d"));
    }
}
