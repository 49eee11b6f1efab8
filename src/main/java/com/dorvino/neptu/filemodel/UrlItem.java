/*
 * BaseItem that also carries a URL.
 */
package com.dorvino.neptu.filemodel;

import java.io.Serializable;

public class UrlItem extends BaseItem implements Serializable {
    public String url;
}
