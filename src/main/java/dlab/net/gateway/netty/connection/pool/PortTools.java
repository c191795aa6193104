package dlab.net.gateway.netty.connection.pool;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
	 * ESTABLISHED 소켓 중 local 또는 remote 주소가 addr 과 같은 수 (loopback 연결은 양쪽이 모두 세어진다)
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
		int count = count(TCP, addr, state, matchRemote);
		if (Files.exists(TCP6)) {
			count += count(TCP6, addr, state, matchRemote);
		}
		return count;
	}

	private static int count(Path file, String addr, String state, boolean matchRemote) throws IOException {
		int count = 0;
		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.US_ASCII)) {
			reader.readLine(); // header
			String line;
			while ((line = reader.readLine()) != null) {
				// sl local_address rem_address st ...
				String[] cols = line.trim().split("\\s+");
				if (cols.length < 4 || !state.equals(cols[3])) {
					continue;
				}
				if (addr.equals(toAddress(cols[1])) || (matchRemote && addr.equals(toAddress(cols[2])))) {
					count++;
				}
			}
		}
		return count;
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
