package norbelio.fip;

/**
 * The files under a root folder: size, last-modified time and path relative to the root.
 */
public class FipList {
	private final String root;
	private final StringBuilder lines = new StringBuilder();

	FipList(String root) {
		this.root = root;
	}

	void add(String path, long size, long lastModified) {
		// Example: a 5 byte file sub/b.txt modified at 1577934245000 gives
		// "5\t1577934245000\tsub/b.txt\n".
		lines.append(size).append('\t').append(lastModified).append('\t').append(path).append('\n');
	}

	/**
	 * One line a file: size, last-modified and path, tab separated.
	 */
	public String serialize(boolean withHeader) {
		// The header starts with '#', so FipRequestList skips it when the list is sent back.
		return (withHeader ? "# " + root + "\n" : "") + lines;
	}
}
