/*
 * Holds a mutable pair of strings. Equality and hashing use both key and value, but ordering uses
 * only the key, in descending order.
 */
package com.pelsavio.tmmssuite.util;

public class KeyValueItem implements Comparable {
  /**
   * 键名<br/>
   *
   *  Field key
   */
  private String key;
  /**
   * 键值<br/>
   *
   *  Field value
   */
  private String value;

  /**
   * The argument is cast without a check, so a non-KeyValueItem argument throws
   * ClassCastException.
   */
  @Override
  public int compareTo(Object obj) {
    return compareByKey((KeyValueItem) obj);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((key == null) ? 0 : key.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    KeyValueItem other = (KeyValueItem) obj;
    if (key == null) {
      if (other.key != null) {
        return false;
      }
    } else if (!key.equals(other.key)) {
      return false;
    }
    if (value == null) {
      if (other.value != null) {
        return false;
      }
    } else if (!value.equals(other.value)) {
      return false;
    }
    return true;
  }

  /**
   * Items with equal keys compare as 0 even when their values differ and equals returns false.
   */
  public int compareByKey(KeyValueItem other) {
    if(other == null) {
      return 1;
    }
    // The operands are reversed, so order is descending: for this.key "a" and other.key "b" the
    // result is positive and "a" sorts after "b". A null key on either side throws
    // NullPointerException.
    return other.key.compareTo(this.key);
  }
}
