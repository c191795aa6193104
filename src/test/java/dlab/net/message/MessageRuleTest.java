/*
 * Tests how the message layer applies field rules to the FMT sample layouts. Each test builds a
 * plain map and passes it to a static entry point: CodeMapper, MessageValidator, MessageTransform,
 * an unpack helper or the structure pool. It then checks the changed map, the returned value or
 * the thrown error code.
 */
package dlab.net.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import dlab.ApplicationTestBase;
import dlab.core.exception.SysException;
import dlab.net.message.common.CodeMapper;
import dlab.net.message.common.MessageValidator;
import dlab.net.message.transform.MessageTransform;

/**
 * Field rules on the FMT sample layouts: code mapping, required fields, system keywords, field mapping,
 * grid registration and length.
 */
class MessageRuleTest extends ApplicationTestBase {

	@Test
	void codeMappedFieldAfterAGridIsConvertedWithOrWithoutRows() {
		// Two cases: one grid row, then an empty grid. The grade field that follows the grid must
		// be mapped in both.
		List<List<Map<Object, Object>>> grids = List.of(List.of(new LinkedHashMap<>(Map.of("code", "X1"))), List.of());
		for (List<Map<Object, Object>> rows : grids) {
			// Map.of and List.of give immutable collections, so they are copied into a
			// LinkedHashMap and an ArrayList. The mapped grade is then read back from this same
			// map.
			Map<Object, Object> map = new LinkedHashMap<>(Map.of("grade", "A", "items", new ArrayList<>(rows)));
			// The call runs under a five-second preemptive timeout, so a call that never returns
			// fails the test instead of blocking the run.
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> CodeMapper.mapToOrgCode("FMT_JRES", "FMT", map));
			assertEquals("GOLD", map.get("grade"), "rows " + rows.size());
		}
		// A code with no mapping passes through unchanged in the returned map.
		Map<Object, Object> unknown = new LinkedHashMap<>(Map.of("grade", "Z"));
		assertEquals("Z", CodeMapper.mapToOrgCode("FMT_JRES", "FMT", unknown).get("grade"));
	}

	@Test
	void missingRequiredFieldInANestedMapGivesERS00003() {
		// Only city is present inside user.addr, so a required field of the nested map is absent.
		SysException e = assertThrows(SysException.class, () -> MessageFormatTest.unpack("FMT_JREQ",
				"{\"msgId\":\"FMTJ0001\",\"user\":{\"addr\":{\"city\":\"Seoul\"}}}", "UTF-8"));
		assertEquals("ERS00003", e.getErrorCode());
	}

	@Test
	void systemKeywordsOverrideAndPlainDefaultsOnlyFill() {
		Map<Object, Object> map = new LinkedHashMap<>();
		// The receive time is midnight in the system zone, so sysDate resolves to that same day
		// whatever zone runs the test.
		map.put("_$MSG_RECV_TIME", LocalDate.of(2026, 1, 2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		map.put("uid", "caller");
		MessageValidator.checkMessage("FMT_JRES", "FMT", map);
		// The caller's uid is replaced by a 30-digit value, because system keywords override given
		// values.
		assertTrue(((String) map.get("uid")).matches("\\d{30}"), (String) map.get("uid"));
		assertEquals("20260102", map.get("sysDate"));
		assertEquals("WEB", map.get("channel"));
		assertEquals("0000", map.get("rspCd"));

		// A plain default only fills an absent field, so an existing rspCd survives a second
		// check.
		map.put("rspCd", "9999");
		MessageValidator.checkMessage("FMT_JRES", "FMT", map);
		assertEquals("9999", map.get("rspCd"));
	}

	@Test
	void transformCopiesAFieldAndRunsAJavaScriptExpression() throws Exception {
		Map<Object, Object> std = MessageTransform.transform("FMT", "FMT_MREQ", "STD", "FMT_STDREQ",
				new LinkedHashMap<>(Map.of("name", "kim", "city", "Seoul")));
		assertEquals("kim", std.get("nameCopy"));
		// {name} appears twice in String({name}).toUpperCase().concat('-', {name})
		assertEquals("KIM-kim", std.get("greet"));
		assertEquals("Seoul", std.get("city"));

		// a dotted target name puts the value under its leaf in the nested map
		assertEquals(Map.of("zip", "04524"), MessageTransform.transform("FMT", "FMT_MREQ", "STD", "FMT_RSTD",
				new LinkedHashMap<>(Map.of("zip", "04524"))).get("addr"));
	}

	@Test
	void gridsOfAFixedLayoutAreRegisteredAndCountedEachByItsOwnRows() {
		// Both layouts below are read from the one shared pool instance.
		MessageStructurePool pool = MessageStructurePool.getInstance();
		// the nested grid, closed by its E, is a column of the enclosing grid
		assertEquals(List.of("item", "subs"), pool.getMessageStructure("FMT_NREQ", "FMT").getLoopColumn("rows"));
		// two rows in grid a, none in grid b: 8 + 1 + 2 * 2 + 1
		Map<Object, Object> map = Map.of("a", List.of(Map.of("aCol", "x1"), Map.of("aCol", "x2")));
		assertEquals(14, pool.getMessageStructure("FMT_RGRD", "FMT").getMessageTotalLength(map));
	}
}
