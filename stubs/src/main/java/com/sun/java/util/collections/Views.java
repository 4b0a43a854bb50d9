/* Stand-in for the JDK 1.1 collections backport (outside code that cannot be had); it hands on to java.util. */
package com.sun.java.util.collections;

/** Views of java.util collections whose iterators are of this package's Iterator type. */
class Views {
  static Iterator iterator(final java.util.Iterator it) {
    return new Iterator() {
      public boolean hasNext() { return it.hasNext(); }
      public Object next() { return it.next(); }
      public void remove() { it.remove(); }
    };
  }

  static Collection collection(final java.util.Collection c) {
    class View extends java.util.AbstractCollection implements Collection {
      public Iterator iterator() { return Views.iterator(c.iterator()); }
      public int size() { return c.size(); }
    }
    return new View();
  }

  static Set set(final java.util.Set s) {
    class View extends java.util.AbstractSet implements Set {
      public Iterator iterator() { return Views.iterator(s.iterator()); }
      public int size() { return s.size(); }
    }
    return new View();
  }
}
