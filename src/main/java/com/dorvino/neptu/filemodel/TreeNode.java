package com.dorvino.neptu.filemodel;

import java.util.ArrayList;

/**
 * children is never created here and may be null.
 */
public class TreeNode extends DetailItem {
    public String label;

    public ArrayList<TreeNode> children;
}
