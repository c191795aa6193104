package dlab.net.gateway.netty.util.http;

import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.Map;

/**
 * Netty HTTP 요청을 텍스트로 변환 (로그 / 본문)
 */
public class RequestUtils {

	private RequestUtils() {
	}

	/**
	 * query parameters as "name=value" lines; only logged
	 */
	public static StringBuilder formatParams(HttpRequest request) {
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> params = new QueryStringDecoder(request.uri()).parameters();
		for (Map.Entry<String, List<String>> param : params.entrySet()) {
			for (String value : param.getValue()) {
				sb.append(param.getKey()).append('=').append(value).append("\r\n");
			}
		}
		return sb;
	}

	/**
	 * chunk content as UTF-8 text, "" when empty; readerIndex is not moved
	 */
	public static String formatBody(HttpContent httpContent) {
		return httpContent.content().toString(CharsetUtil.UTF_8);
	}
}
