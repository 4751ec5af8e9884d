/*
 * Holds a mutable pair of ints set by the constructor.
 */
package nn.pp.remoteconsole;

public class IntPair {
	int x;
	int y;

	public IntPair(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
