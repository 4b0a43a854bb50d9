/* Stand-in for the JDK 1.1 collections backport (outside code that cannot be had); it hands on to java.util. */
package com.sun.java.util.collections;

public class ArrayList extends java.util.ArrayList implements Collection {
  public ArrayList() {
  }

  public ArrayList(int initialCapacity) {
    super(initialCapacity);
  }

  public ArrayList(java.util.Collection c) {
    super(c);
  }

  public Iterator iterator() {
    return Views.iterator(super.iterator());
  }
}
