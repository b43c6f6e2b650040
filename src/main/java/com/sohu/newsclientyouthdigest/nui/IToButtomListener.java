/*
 * Declares a listener type with no methods, usable only as a marker.
 */
package com.sohu.newsclientyouthdigest.nui;

public interface IToButtomListener {

}
