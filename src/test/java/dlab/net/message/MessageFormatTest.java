package dlab.net.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import dlab.ApplicationTestBase;
import dlab.net.message.common.CodeMapper;
import dlab.net.message.common.MessageValidator;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.generator.FixedLengthGenerator;
import dlab.net.message.generator.JsonGenerator;
import dlab.net.message.generator.Marshaller;
import dlab.net.message.generator.MessageGenerator;
import dlab.net.message.parser.JsonFlatParser;
import dlab.net.message.parser.JsonParser;
import dlab.net.message.parser.MessageParser;
import dlab.net.message.parser.UnMarshaller;

/**
 * The FMT sample layouts parsed (F, V, J, M) and generated (F, V, J, M, U) as OrgBaseInHandler does.
 */
class MessageFormatTest extends ApplicationTestBase {

	static final String ORG = "FMT";

	/** OrgBaseInHandler.unpack: parse, then check without defaults */
	static Map<Object, Object> unpack(String messageId, String data, String encoding) {
		Map<Object, Object> map = new LinkedHashMap<>();
		map.put("me$$sage_receive", data.getBytes(Charset.forName(encoding)));
		map.put("me$$sage_encoding", encoding);
		UnMarshaller.unMarshall(messageId, ORG, map);
		MessageValidator.checkMessage(messageId, ORG, map, false);
		return map;
	}

	/** OrgBaseInHandler.pack: check with defaults, code mapping, generate */
	static String pack(String messageId, Map<Object, Object> map) throws Exception {
		MessageValidator.checkMessage(messageId, ORG, map);
		CodeMapper.mapToOrgCode(messageId, ORG, map);
		return new String(Marshaller.marshall(messageId, ORG, map).getBytes(), StandardCharsets.UTF_8);
	}

	/** the deprecated flat-list parsers, called as UnMarshaller calls a parser */
	static Map<Object, Object> parseWith(MessageParser parser, String messageId, String json) {
		Map<Object, Object> map = new LinkedHashMap<>();
		parser.parse(MessageStructurePool.getInstance().getMessageStructure(messageId + "@" + ORG),
				new ByteMessageBuf(json.getBytes(StandardCharsets.UTF_8)), map);
		map.remove("__$$messageProcessingObject$$__");
		return map;
	}

	/** the deprecated flat-list generators, called as Marshaller calls a generator */
	static String generateWith(MessageGenerator generator, String messageId, Map<Object, Object> map) {
		return assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new String(generator.generate(
				MessageStructurePool.getInstance().getMessageStructure(messageId + "@" + ORG), new ByteMessageBuf(0), map)
				.getBytes(), StandardCharsets.UTF_8));
	}

	static HttpResponse<String> postToFmtBin(String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/gw/GW_FMT_BIN.svc"))
				.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void variableRequestOverHttpIsAnsweredUrlencodedAndVariable() throws Exception {
		String[][] cases = { { "FMTV0001", "trxCd=FMTV0001&rspCd=0000&name=kim&memo=hello+world" },
				{ "FMTV0002", "FMTV00020000" + String.format("%-10s%-20s", "kim", "hello world") } };
		for (String[] c : cases) {
			// the name length comes from nameLen (fieldTag), memo takes the rest of the buffer
			HttpResponse<String> response = postToFmtBin(c[0] + "03kimhello world");
			assertEquals(200, response.statusCode(), c[0]);
			assertEquals(c[1], response.body(), c[0]);
		}
		// a zero nameLen reads an empty name, and memo still takes the rest
		assertEquals("FMTV00020000" + String.format("%-10s%-20s", "", "hello world"), postToFmtBin("FMTV0002" + "00hello world").body());
	}

	@Test
	void nestedFixedGridOverHttpIsAnsweredRowByRow() throws Exception {
		// two rows: A1 with one sub row, B2 with two
		HttpResponse<String> response = postToFmtBin("FMTN0001" + "2A11X1B22Y1Y2" + "kim  ");
		assertEquals(200, response.statusCode());
		assertEquals("FMTN0001" + "0000" + "2A11X1B22Y1Y2" + "kim  ", response.body());
	}

	@Test
	@SuppressWarnings("unchecked")
	void fixedGridAndSignedAmountRoundTrip() throws Exception {
		String rows = "A0001002" + "B0002010";
		Map<Object, Object> map = unpack("FMT_FREQ", "FMTF0001" + "-00012345" + "02" + rows + "        " + "kim       ", "UTF-8");
		assertEquals("-123.45", map.get("amt"));
		assertEquals(List.of(Map.of("item", "A0001", "qty", "2"), Map.of("item", "B0002", "qty", "10")), map.get("rows"));
		assertEquals("kim", map.get("name"));
		// "_$FIXED 3": a padding row follows the two rows, the count tells the rows with data
		assertEquals("FMTF0001" + "0000" + "-00012345" + "02" + rows + "     000" + "kim       ", pack("FMT_FRES", map));

		// five rows are cut to three, counted as three, and nothing is written after the last field;
		// a full-width amount keeps every digit
		map.put("amt", "1234567.89");
		List<Map<Object, Object>> list = (List<Map<Object, Object>>) map.get("rows");
		list.add(new LinkedHashMap<>(list.get(0)));
		list.add(new LinkedHashMap<>(list.get(1)));
		list.add(new LinkedHashMap<>(list.get(0)));
		String reply = pack("FMT_FRES", map);
		assertEquals("FMTF0001" + "0000" + "123456789" + "03" + rows + "A0001002" + "kim       ", reply);
		assertEquals("kim", unpack("FMT_FRES", reply, "UTF-8").get("name"));
	}

	@Test
	void jsonGridAndNestedMapsRoundTripInTheHandlersEncoding() throws Exception {
		String json = "{\"msgId\":\"FMTJ0001\",\"grade\":\"A\",\"items\":[{\"code\":\"X1\",\"qty\":2}],"
				+ "\"user\":{\"name\":\"홍길동\",\"addr\":{\"city\":\"서울\"}}}";
		Map<Object, Object> map = unpack("FMT_JREQ", json, "EUC-KR");
		assertEquals(Map.of("name", "홍길동", "addr", Map.of("city", "서울")), map.get("user"));

		String reply = pack("FMT_JRES", map);
		assertEquals(",\"items\":[{\"code\":\"X1\",\"qty\":2}],\"grade\":\"GOLD\",\"user\":{\"name\":\"홍길동\",\"addr\":{\"city\":\"서울\"}}}",
				reply.substring(reply.indexOf(",\"items\"")));
	}

	@Test
	void flatJsonReadsNestedObjectsFlatAndWritesThemNested() throws Exception {
		Map<Object, Object> map = unpack("FMT_MREQ",
				"{\"msgId\":\"FMTM0001\",\"name\":\"kim\",\"info\":{\"city\":\"Seoul\",\"geo\":{\"zip\":\"04524\"}}}", "UTF-8");
		assertEquals("Seoul", map.get("city"));
		assertEquals("04524", map.get("zip"));
		assertEquals("{\"msgId\":\"FMTM0001\",\"rspCd\":\"0000\",\"nameCopy\":\"\",\"greet\":\"\","
				+ "\"info\":{\"city\":\"Seoul\",\"geo\":{\"zip\":\"04524\"}}}", pack("FMT_MRES", map));
	}

	@Test
	@SuppressWarnings("deprecation")
	void deprecatedJsonWalkersKeepNestedBlocksAtTheirLevel() throws Exception {
		// FMT_PJ: a grid and a map inside map user, a grid inside grid rows (with a plain field), fields after each
		String full = "{\"msgId\":\"P1\",\"user\":{\"tags\":[{\"tag\":\"t\"}],\"addr\":{\"city\":\"c\"},\"name\":\"kim\"},"
				+ "\"rows\":[{\"item\":\"i\",\"subs\":[{\"sub\":\"s\"}],\"qty\":\"2\"}],\"last\":\"L\"}";
		for (String json : List.of(full, full.replace("{\"tag\":\"t\"}", "").replace("{\"sub\":\"s\"}", ""))) {
			assertEquals(json, generateWith(new JsonGenerator(), "FMT_PJ", parseWith(new JsonParser(), "FMT_PJ", json)));
		}
		// a missing map skips its whole block, inner map and grid included
		String missing = "{\"msgId\":\"P1\",\"name\":\"top\",\"rows\":[],\"last\":\"L\"}";
		assertEquals(Map.of("msgId", "P1", "user", Map.of(), "rows", List.of(), "last", "L"), parseWith(new JsonParser(), "FMT_PJ", missing));
		assertEquals(Map.of("msgId", "P1", "rows", List.of(), "last", "L"), parseWith(new JsonFlatParser(), "FMT_PJ", missing));
		assertEquals("{\"msgId\":\"P1\",\"user\":{},\"rows\":[],\"last\":\"L\"}",
				generateWith(new JsonGenerator(), "FMT_PJ", new LinkedHashMap<>(Map.of("msgId", "P1", "last", "L"))));
	}

	@Test
	@SuppressWarnings("deprecation")
	void deprecatedFixedGeneratorWritesNumberColumnsAndSkipsGridColumns() throws Exception {
		Map<Object, Object> map = new LinkedHashMap<>(Map.of("trxCd", "FMTF0001", "rspCd", "0000", "amt", "1.5", "name", "kim"));
		map.put("rows", List.of(Map.of("item", "A0001", "qty", 2)));
		assertEquals("FMTF0001" + "0000" + "000000150" + "01" + "A0001002" + " ".repeat(16) + "kim       ",
				generateWith(new FixedLengthGenerator(), "FMT_FRES", map));
		// an empty grid whose rows hold a nested grid: the nested grid is not written at the top level
		map = new LinkedHashMap<>(Map.of("trxCd", "FMTN0001", "rspCd", "0000", "rows", List.of(), "name", "kim"));
		assertEquals("FMTN0001" + "0000" + "0" + "kim  ", generateWith(new FixedLengthGenerator(), "FMT_NRES", map));
	}
}
