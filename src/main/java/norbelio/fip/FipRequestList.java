package norbelio.fip;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The paths that a destination asks a source for, one a line. Blank lines and
 * lines starting with '#' are skipped; of a line with tabs, the last field is the path.
 */
public class FipRequestList {
	private final List<String> paths = new ArrayList<>();

	public static FipRequestList deserialize(BufferedReader in) throws IOException {
		FipRequestList list = new FipRequestList();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				// With no tab, lastIndexOf gives -1 and the whole line is the path. Example:
				// "5\t1577934245000\tsub/b.txt" gives "sub/b.txt".
				list.paths.add(line.substring(line.lastIndexOf('\t') + 1));
			}
		}
		return list;
	}

	public int size() {
		return paths.size();
	}

	List<String> getPaths() {
		return paths;
	}
}
