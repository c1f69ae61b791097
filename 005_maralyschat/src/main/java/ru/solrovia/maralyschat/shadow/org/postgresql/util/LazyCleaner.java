package ru.solrovia.maralyschat.shadow.org.postgresql.util;

/**
 * Ties a cleanup action to a value and returns a Cleanable handle. Actions must reference only the
 * resources they free, never the registered value itself.
 */
public interface LazyCleaner {
  /**
   * The listener for the cleaner.
   *
   * @param <T> the type of exception.
   */
  interface CleaningAction<T extends Throwable> {
    /**
     * Executed on clean. The code MUST NOT reference any object except for resources to be cleaned!
     *
     * @param normalCleanup true for regular clean, false otherwise.
     * @throws T if cleaning fails
     */
    void onClean(boolean normalCleanup) throws T;
  }

  /**
   * Instance to be cleaned.
   */
  interface Cleanable<T extends Throwable> {
    /**
     * Cleans the object.
     *
     * @throws T if cleaning fails
     */
    void clean() throws T;
  }

  /**
   * Registers a cleaner.
   *
   * @param value  the value to register the cleaner for.
   * @param action the action to execute on clean.
   * @param <T>    the type of exception.
   * @return instance of the cleaner.
   */
  <T extends Throwable> Cleanable<T> register(Object value, CleaningAction<T> action);
}
