/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package ltd.manaroom.buildyboom;

public final class Manifest{
	public final static class permission{
		public static final String C2D_MESSAGE="ltd.manaroom.buildyboom.permission.C2D_MESSAGE";
	}
}
