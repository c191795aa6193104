package dlab.core.context;

import dlab.core.util.UidGenerator;

/**
 * 거래 단위 컨텍스트. 생성 시 추적번호를 발급한다.
 */
public class Context {

	private final String trackingNo = UidGenerator.nextUID(20);

	public String getTrackingNo() {
		return trackingNo;
	}
}
