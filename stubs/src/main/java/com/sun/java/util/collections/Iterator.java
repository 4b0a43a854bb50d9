/* Stand-in for the JDK 1.1 collections backport (outside code that cannot be had); it hands on to java.util. */
package com.sun.java.util.collections;

public interface Iterator extends java.util.Iterator {
}
