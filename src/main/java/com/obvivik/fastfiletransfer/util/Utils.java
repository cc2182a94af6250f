/*
 * Declares an empty final class with no fields or methods.
 */
package com.obvivik.fastfiletransfer.util;

public final class Utils {
	
}
