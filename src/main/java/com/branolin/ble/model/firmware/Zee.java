/*
 * Declares an empty public class with no fields, methods or Gson mappings.
 */
package com.branolin.ble.model.firmware;

public class Zee {
}
