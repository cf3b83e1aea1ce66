package net.zenvevik.cokeconnections;

/**
 * Permission name strings, grouped under a nested class per kind.
 */
public final class Manifest {

	public static final class permission {
		/**
		 * Permission to make GCM requests
		 */
		public static final String C2D_MESSAGE = "net.zenvevik.cokeconnections.gcm.permission.C2D_MESSAGE";
	}
}
