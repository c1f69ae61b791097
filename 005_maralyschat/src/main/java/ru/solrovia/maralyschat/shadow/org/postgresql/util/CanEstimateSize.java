package ru.solrovia.maralyschat.shadow.org.postgresql.util;

/**
 * Implemented by objects that can report an approximate size.
 */
public interface CanEstimateSize {
  /**
   * Estimated size of this object.
   *
   * @return estimated size
   */
  long getSize();
}
