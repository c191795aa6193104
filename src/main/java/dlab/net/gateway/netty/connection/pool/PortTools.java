package dlab.net.gateway.netty.connection.pool;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * /proc/net/tcp, /proc/net/tcp6 로 TCP 소켓 수를 센다 (Linux).
 * 주소는 netstat -an 표기: "127.0.0.1:9000", "0.0.0.0:9000", ":::9000" (v4-mapped v6 는 v4 로 표기).
 */
public class PortTools {

	private static final String STATE_ESTABLISHED = "01";
	private static final String STATE_LISTEN = "0A";

	private static final Path TCP = Paths.get("/proc/net/tcp");
	private static final Path TCP6 = Paths.get("/proc/net/tcp6");

	private PortTools() {
	}

	/**
	 * ESTABLISHED 연결 중 한쪽 주소가 addr 과 같은 수 (양 끝이 모두 이 host 인 loopback 연결도 한 번만 센다)
	 */
	public static int getConnectionCount(String addr) throws IOException {
		return count(addr, STATE_ESTABLISHED, true);
	}

	/**
	 * LISTEN 소켓 중 local 주소가 addr 과 같은 수
	 */
	public static int getListenCount(String addr) throws IOException {
		return count(addr, STATE_LISTEN, false);
	}

	private static int count(String addr, String state, boolean matchRemote) throws IOException {
		// connections as "address address" pairs: the two sockets of a loopback connection give one pair
		Collection<String> found = matchRemote ? new HashSet<>() : new ArrayList<>();
		collect(TCP, addr, state, matchRemote, found);
		if (Files.exists(TCP6)) {
			collect(TCP6, addr, state, matchRemote, found);
		}
		return found.size();
	}

	private static void collect(Path file, String addr, String state, boolean matchRemote, Collection<String> found) throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.US_ASCII)) {
			reader.readLine(); // header
			String line;
			while ((line = reader.readLine()) != null) {
				// sl local_address rem_address st ...
				String[] cols = line.trim().split("\\s+");
				if (cols.length < 4 || !state.equals(cols[3])) {
					continue;
				}
				String local = toAddress(cols[1]);
				String remote = toAddress(cols[2]);
				if (addr.equals(local) || (matchRemote && addr.equals(remote))) {
					found.add(local.compareTo(remote) < 0 ? local + " " + remote : remote + " " + local);
				}
			}
		}
	}

	/**
	 * "0100007F:23AB" -> "127.0.0.1:9131"; each 32-bit word of the address is little-endian hex
	 */
	private static String toAddress(String hex) {
		int colon = hex.indexOf(':');
		String ipHex = hex.substring(0, colon);
		int port = Integer.parseInt(hex.substring(colon + 1), 16);

		byte[] b = new byte[ipHex.length() / 2];
		for (int w = 0; w < b.length / 4; w++) {
			long word = Long.parseLong(ipHex.substring(w * 8, w * 8 + 8), 16);
			for (int i = 0; i < 4; i++) {
				b[w * 4 + i] = (byte) (word >> (8 * i));
			}
		}

		if (b.length == 4) {
			return toV4(b, 0) + ":" + port;
		}
		if (isV4Mapped(b)) {
			return toV4(b, 12) + ":" + port;
		}
		return toV6(b) + ":" + port;
	}

	private static String toV4(byte[] b, int off) {
		return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
	}

	private static boolean isV4Mapped(byte[] b) {
		for (int i = 0; i < 10; i++) {
			if (b[i] != 0) {
				return false;
			}
		}
		return (b[10] & 0xff) == 0xff && (b[11] & 0xff) == 0xff;
	}

	/**
	 * compressed form as netstat prints it: "::", "::1", "fe80::1"
	 */
	private static String toV6(byte[] b) {
		int[] g = new int[8];
		for (int i = 0; i < 8; i++) {
			g[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
		}
		// longest run of zero groups (2 or more) becomes "::"
		int bestStart = -1, bestLen = 1;
		for (int i = 0; i < 8; ) {
			int j = i;
			while (j < 8 && g[j] == 0) {
				j++;
			}
			if (j - i > bestLen) {
				bestStart = i;
				bestLen = j - i;
			}
			i = j == i ? i + 1 : j;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLen - 1;
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
				sb.append(':');
			}
			sb.append(Integer.toHexString(g[i]));
		}
		return sb.toString();
	}
}
