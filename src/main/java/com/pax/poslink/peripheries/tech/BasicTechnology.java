/*
 * Common base of the contactless card technologies a detected card can be opened as.
 */
package com.pax.poslink.peripheries.tech;

public abstract class BasicTechnology {
}
