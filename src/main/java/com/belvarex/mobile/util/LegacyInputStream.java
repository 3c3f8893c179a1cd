/*
 * Deserializes objects written under an older class name by swapping stream class descriptors for
 * those of current classes. The descriptor whose name equals packageName is replaced with
 * mainClass's. Nested-class descriptors named packageName + "$" + simple name are replaced with
 * the listed class that has that simple name. Any other descriptor passes through unchanged.
 */
package com.belvarex.mobile.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * ObjectInputStream that maps a serialized legacy class name (and its nested classes) to the current classes.
 *
 */
public class LegacyInputStream extends ObjectInputStream {
  private String packageName;
  private Class<?> mainClass;
  private List<Class<?>> subclasses;

  /**
   * Leaves every mapping field null, so no descriptor is ever replaced.
   */
  protected LegacyInputStream() throws IOException {
    super();
  }

  public LegacyInputStream(InputStream input, String packageName, Class<?> clazz, List<Class<?>> subclassList) throws StreamCorruptedException, IOException {
    super(input);
    this.packageName = packageName;
    this.subclasses = subclassList;
    this.mainClass = clazz;
  }

  @Override
  protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
    ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
    // Returning the local descriptor means fields are read by the current class's layout, and the
    // serial version check compares the class with itself, so a different UID in the stream is not
    // rejected.
    if (resultClassDescriptor.getName().equals(packageName)) {
      resultClassDescriptor = ObjectStreamClass.lookup(mainClass);
    } else if (resultClassDescriptor.getName().contains("$") && subclasses != null) {
      Class<?> subclass = null;
      for (Class<?> sublass : subclasses) {
        // For example, with packageName "a.Old", a listed class whose simple name is "Item"
        // replaces "a.Old$Item"; a nested name with no match keeps its stream descriptor.
        if (resultClassDescriptor.getName().equals(packageName + "$" + sublass.getSimpleName())) {
          subclass = sublass;
          break;
        }
      }
      if (subclass != null) {
        resultClassDescriptor = ObjectStreamClass.lookup(subclass);
      }
    }

    return resultClassDescriptor;
  }
}
