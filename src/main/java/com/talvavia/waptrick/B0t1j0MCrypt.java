/*
 * Declares an empty public class with no fields or methods.
 */
package com.talvavia.waptrick;

public class B0t1j0MCrypt {

}
