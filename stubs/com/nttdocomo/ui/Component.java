/*
 * Stand-in of the phone's DoJa runtime, not the real one: what a Panel holds.
 */
package com.nttdocomo.ui;

public abstract class Component {
}
