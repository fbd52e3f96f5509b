/*
 * Declares an empty public class with no members.
 */
package com.garrafen.toolbox.resources;

public class Resources {

}
