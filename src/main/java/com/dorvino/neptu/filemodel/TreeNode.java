package com.dorvino.neptu.filemodel;

import java.util.ArrayList;

/**
 * children is never created here and may be null.
 */
public class TreeNode extends DetailItem {
    public String label;

    // The day a log row belongs to; rows are grouped under it.
    public String date;

    public ArrayList<TreeNode> children;
}
