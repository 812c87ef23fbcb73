/*
 * Exposes one custom permission name, scoped under the app's package, as a string constant.
 */
package com.elsario.actup;

/**
	Auto-generated Manifest helper class
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.elsario.actup.permission.C2D_MESSAGE";
	}
}
