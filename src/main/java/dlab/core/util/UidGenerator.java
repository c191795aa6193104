package dlab.core.util;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 숫자로만 된 고유번호 발급. 순번은 기동 시 임의 값에서 시작해 10자리로 순환한다.
 */
public class UidGenerator {

	private static final long MOD = 10_000_000_000L;
	private static final AtomicLong seq = new AtomicLong(ThreadLocalRandom.current().nextLong(MOD));

	private UidGenerator() {
	}

	/** 10자리 순번 */
	public static String nextUID10() {
		return String.format("%010d", Math.floorMod(seq.incrementAndGet(), MOD));
	}

	/** 정확히 length 자리: 시각(ms) 17자리 + 순번 10자리, 짧으면 뒤쪽(순번)을 남기고 길면 난수로 채운다 */
	public static String nextUID(int length) {
		String base = DateUtil.getToday("yyyyMMddHHmmssSSS") + nextUID10();
		if (length <= base.length()) {
			return base.substring(base.length() - length);
		}
		StringBuilder sb = new StringBuilder(base);
		ThreadLocalRandom random = ThreadLocalRandom.current();
		while (sb.length() < length) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
