package net.java.dalvinix.communicator.plugin.wispa.util;

import java.util.Arrays;

/*
 * Helper functions for message interactions
 */
public class MessageHelper
{

  /*
   * Remove the leading marker byte (value 4) from the data, if present.
   * Null or empty data gives an empty array; any other data is returned
   * unchanged.
   */
  public static byte[] unwrapData(byte[] data)
  {
    if (data == null || data.length == 0) {
      return new byte[]{};
    }
    if (data[0] == 4) {
      // Copying drops the marker, so [4, 7, 9] becomes [7, 9] and the caller's array is left
      // unchanged.
      return Arrays.copyOfRange(data, 1, data.length);
    }
    return data;
  }
}
