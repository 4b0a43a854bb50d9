/* Stand-in for the JDK 1.1 collections backport (outside code that cannot be had); it hands on to java.util. */
package com.sun.java.util.collections;

public interface Set extends java.util.Set, Collection {
  Iterator iterator();
}
