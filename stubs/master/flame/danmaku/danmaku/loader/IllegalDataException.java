// Stand-in for the DanmakuFlameMaster renderer: a loader could not read its input.
package master.flame.danmaku.danmaku.loader;

public class IllegalDataException extends Exception {

	public IllegalDataException(Throwable cause) {
		super(cause);
	}
}
