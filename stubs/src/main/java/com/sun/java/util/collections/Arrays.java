/* Stand-in for the JDK 1.1 collections backport (outside code that cannot be had); it hands on to java.util. */
package com.sun.java.util.collections;

public class Arrays {
  public static void fill(byte[] a, int from, int to, byte value) {
    java.util.Arrays.fill(a, from, to, value);
  }
}
