/*
 * Declares a single lookup from a non-null key to a possibly null value.
 */
package ru.solrovia.maralyschat.shadow.org.postgresql.util;

import ru.solrovia.maralyschat.shadow.org.checkerframework.checker.nullness.qual.NonNull;
import ru.solrovia.maralyschat.shadow.org.checkerframework.checker.nullness.qual.Nullable;

public interface Gettable<K extends @NonNull Object, V extends @NonNull Object> {
  @Nullable V get(K key);
}
