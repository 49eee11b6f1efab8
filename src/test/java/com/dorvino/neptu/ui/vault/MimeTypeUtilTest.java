package com.dorvino.neptu.ui.vault;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MimeTypeUtilTest {

    @Test
    public void mimeTypeComesFromTheExtensionAndUnknownIsTheWildcard() {
        MimeTypeUtil.parseMimeType();
        assertEquals("image/jpeg", MimeTypeUtil.getMimeTypeForFile("/sdcard/DCIM/IMG_01.JPG"));
        // With several dots in the name, the expected type follows the last extension.
        assertEquals("application/pdf", MimeTypeUtil.getMimeTypeForFile("a.b.pdf"));
        assertEquals("*/*", MimeTypeUtil.getMimeTypeForFile("notes.xyz"));
        assertEquals("*/*", MimeTypeUtil.getMimeTypeForFile("README"));
    }
}
