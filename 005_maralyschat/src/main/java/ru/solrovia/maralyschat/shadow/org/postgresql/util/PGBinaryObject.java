package ru.solrovia.maralyschat.shadow.org.postgresql.util;

import java.sql.SQLException;

/**
 * Interface for datatypes that support binary transfers.
 */
public interface PGBinaryObject {
  /**
   * Decodes a binary format value and uses it to assign the object's internal value.
   *
   * @param value The binary value received.
   * @param offset The offset into value where real data can be found.
   * @throws SQLException if an error occurs decoding the value.
   */
  void setByteValue(byte[] value, int offset) throws SQLException;

  /**
   * Determines the size of the encoded value.
   *
   * @return The size of the encoded value in bytes.
   */
  int lengthInBytes();

  /**
   * Writes the value in the binary format.
   *
   * @param bytes The target array to be populated with the binary value.
   * @param index The offset into bytes to start writing data.
   */
  void toBytes(byte[] bytes, int index);
}
