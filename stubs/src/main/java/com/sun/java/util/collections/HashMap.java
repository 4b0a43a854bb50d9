/* Stand-in for the JDK 1.1 collections backport (outside code that cannot be had); it hands on to java.util. */
package com.sun.java.util.collections;

public class HashMap extends java.util.HashMap {
  public Set keySet() {
    return Views.set(super.keySet());
  }

  public Collection values() {
    return Views.collection(super.values());
  }
}
