/*
 * Declares an empty public class holding no fields or methods.
 */
package com.lorrotra.customerparaiso;

public class StaticMapUtil_Backup {

}
