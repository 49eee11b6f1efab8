/*
 * Empty abstract base class; CategoryManager extends it but gets no members from it.
 */
package com.dorvino.neptu.backup;

public abstract class BaseCloudHandler {

}
