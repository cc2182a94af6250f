/*
 * Global mutable debug switch, false unless some caller sets it.
 */
package com.obvivik.fastfiletransfer.engine;

public class DebugFlags {

    public static boolean debug = false;
}
