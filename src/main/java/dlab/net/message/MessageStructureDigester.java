/*
 * Reads message definitions and field rows from classpath XML with a Commons Digester, whose rules
 * come from a rules XML, and rebuilds the shared MessageStructurePool. init loads structures first
 * and field mappings second. loadMessageStructure registers one MessageStructure per message and
 * gives FIELD_POOL_ORG fields to the pool's field registry. It then groups field rows per
 * structure and records each grid's columns through setLoopStructure. loadMessageFieldMapping
 * refills the pool's mapping map. I/O and parse errors are logged and stop that load where it
 * stands.
 */
package dlab.net.message;

import dlab.core.model.db.message.Message;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.message.MessageFieldMapper;
import dlab.core.util.LogUtil;
import dlab.core.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.binder.DigesterLoader;
import org.apache.commons.digester3.xmlrules.FromXmlRulesModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;
import org.xml.sax.SAXException;

/**
 * <pre>
 * 전문구조 XML 파일정보를 Loading하여 Message 구조 Pool에 등록한다.
 * </pre>
 */
public class MessageStructureDigester {
	private static final Logger log = LoggerFactory.getLogger(MessageStructureDigester.class);

	private static MessageStructureDigester instance = new MessageStructureDigester();
	private static Object monitor = new Object();

	/**
	 * Built once and shared; each load asks it for a new Digester, because a Digester keeps parse
	 * state such as its object stack.
	 */
	private static DigesterLoader digesterLoader = DigesterLoader.newLoader(
		new FromXmlRulesModule() {
			@Override
			protected void loadRules() {
				loadXMLRules(getClass().getResource("/META-INF/config/message/dlab-message-rule.xml"));
			}
		}
	);

	public static MessageStructureDigester getInstance() {
		if (instance == null) {
			synchronized(monitor) {
				instance = new MessageStructureDigester();
			}
		}
		return instance;
	}

	public void init() {
		loadMessageStructure();
		loadMessageFieldMapping();
	}

	public void loadMessageStructure() {
		Digester digester = digesterLoader.newDigester();
		List<Message> digesterMessageList = new ArrayList<Message>(); // 기본 구조

		// Digester.parse returns the root object, the first one pushed, so messageList is this
		// list as filled during the parse.
		digester.push(digesterMessageList);

		try {
			/*
			 * 1. 전문 기본구조 정보를 읽어들인다.
			 */
			List<Message> messageList = digester.parse(digester.getClass().getResourceAsStream("/META-INF/config/message/dlab-message.xml"));

			/*
			 * 2. 전문 필드 정보를 읽어들인다.
			 */
			List<MessageFieldMap> messageFieldList = new ArrayList<MessageFieldMap>();

			// ResourceUtils.getFile works only when the location is a file system directory;
			// inside a jar it throws FileNotFoundException, caught below, and no structures are
			// rebuilt.
			// The directory of the data file: the program's own META-INF/config/message (rule file) would shadow it.
			File dir = ResourceUtils.getFile("classpath:META-INF/config/message/dlab-message.xml").getParentFile(); // 전문 설정 디렉토리

			// If the location is not a directory, no field rows are read, and the structures are
			// registered without field maps.
			if(dir.isDirectory()){ // 디렉토리인 경우, dlab-message-field-*.xml 파일 읽기
				File[] files = dir.listFiles(new FilenameFilter() {
		            @Override
		            public boolean accept(File dir, String name) {
		            	// For example, dlab-message-field-a.xml passes, while dlab-message.xml and
		            	// the mapping file do not.
		            	return name.startsWith("dlab-message-field-") && name.endsWith(".xml");
		            }
		        });

				if (files != null && files.length > 0) {
					// File.listFiles gives no fixed order, so rows from several files are appended
					// in whatever order the directory listing returns.
					for (File file : files) {
						digester.push(new ArrayList<MessageFieldMap>());

						List<MessageFieldMap> orgMessageFieldList = digester.parse(file);
						if (orgMessageFieldList != null) {
							messageFieldList.addAll(orgMessageFieldList);
						}
					}
				}
			}

			/*
			 * 3. Message Structure 정보를 초기화한다.
			 */
			MessageStructure messageStructure;
			// The pool is cleared only after every parse has succeeded, so a parse error leaves
			// the previous structures in place.
			Map<String, MessageStructure> structurePool = MessageStructurePool.getInstance().getStructurePool();
			structurePool.clear();

			for (Message message : messageList) {
				messageStructure = new MessageStructure();
				messageStructure.setStructureId(message.getStructureId());
				messageStructure.setParentId(message.getParentMessageId());
				messageStructure.setMessageId(message.getMessageId());
				messageStructure.setMessageType(message.getMessageType());
				messageStructure.setHeaderYn(message.getHeaderYn());
				messageStructure.setLogLevel(message.getLogLevel());

				if (StringUtil.isEmpty(message.getStructureId())) {
					log.info("#### message.getStructureId():{}, {}", message.getMessageId(), message.getOrgId());
				}
				structurePool.put(message.getStructureId(), messageStructure);
			}

			// FIELD_POOL_ORG 전문의 필드는 DB 로딩과 같이 MessageFieldPool 에 등록한다.
			List<MessageFieldMap> poolFieldList = new ArrayList<MessageFieldMap>();
			// The FIELD_POOL_ORG rows from all files are gathered once, and the same list is
			// handed to every message of that org.
			for (MessageFieldMap messageFieldMap : messageFieldList) {
				if ("FIELD_POOL_ORG".equals(messageFieldMap.getOrgId())) {
					poolFieldList.add(messageFieldMap);
				}
			}
			for (Message message : messageList) {
				if ("FIELD_POOL_ORG".equals(message.getOrgId())) {
					MessageStructurePool.getInstance().addMessageFieldPool(structurePool.get(message.getStructureId()), poolFieldList);
				}
			}

			/*
			 * 4. 전문 구조의 Field 정보를 추가한다.
			 */
			addMessageFields(messageFieldList);
		} catch (IOException e) {
			log.error("MessageStructure(XML) 로딩오류:" + e.getMessage(), e);
		} catch (SAXException e) {
			log.error("MessageStructure(XML) 파싱오류:" + e.getMessage(), e);
		}
	}

	/**
	 * Walks the rows in file order, keeping one row list per structure and a grid depth. A depth
	 * of -1 means outside any grid. Example: G1, C a, G2, C b, E x, C c, E y. G1 takes depth 0 and
	 * a becomes its column. G2 takes depth 1 with an empty column list, and b goes into it. The
	 * first E returns to depth 0 and adds the G2 row as a column of G1, then c joins G1, and the
	 * last E resets tracking. E rows are never columns themselves.
	 */
	private void addMessageFields(List<MessageFieldMap> messageFieldMapList) {
		Map<String, MessageStructure> structurePool = MessageStructurePool.getInstance().getStructurePool();
		MessageStructure messageStructure = null;
		String beforeStructureId = null;
		String afterStructureId = null;
		String loopFieldId = null;
		List<MessageFieldMap> mapList = null;
		int loopLevel = -1;
		List<MessageFieldMap> loopFieldList = new ArrayList<MessageFieldMap>();
		List<String> loopFieldIdList = new ArrayList<String>();

		for (MessageFieldMap messageFieldMap : messageFieldMapList) {
			afterStructureId = messageFieldMap.getStructureId();
			messageStructure = structurePool.get(afterStructureId);

			// Rows for an unknown structure id are dropped and leave beforeStructureId unchanged.
			if (messageStructure == null) {
				continue;
			}

			// A new row list starts whenever the structure id changes, so a structure's rows must
			// be contiguous; if they appear again later, the later list replaces the earlier one.
			if (!afterStructureId.equals(beforeStructureId)) {
				mapList = new ArrayList<MessageFieldMap>();
			}

			mapList.add(messageFieldMap);

			if ("G".equals(messageFieldMap.getFieldAttr())) {
				loopLevel++;
				loopFieldId = messageFieldMap.getMessageFieldId();
				// The depth is used as a list index, so entry loopLevel always holds the grid id
				// open at that depth.
				loopFieldIdList.add(loopLevel, loopFieldId);
		    	loopFieldList.add(messageFieldMap);

				// ┌──────────────────────────────────┐
				// │ Grid Field 구조 정보 등록                                        │
				// │ MessageStructure.LoopFieldMap.Add(List<MessageFieldMap>)
				// └──────────────────────────────────┘
				setLoopStructure(messageStructure, loopFieldId, messageFieldMap, messageFieldMap.getFieldAttr());

			} else if ("C".equals(messageFieldMap.getFieldAttr())) {
				if (loopLevel >= 0) {
					loopFieldId = loopFieldIdList.get(loopLevel);

			    	// A C row that starts a new structure goes into its row list but into no grid
			    	// layout.
			    	if (afterStructureId.equals(beforeStructureId)) {

						// ┌──────────────────────────────────┐
						// │ Grid Field 구조 정보 등록                                        │
						// │ MessageStructure.LoopFieldMap.Add(List<MessageFieldMap>)
						// └──────────────────────────────────┘
						setLoopStructure(messageStructure, loopFieldId, messageFieldMap, messageFieldMap.getFieldAttr());
			    	}
				}
			} else if ("E".equals(messageFieldMap.getFieldAttr())) {

			    // ┌──────────────────────────────────┐
			    // │ FIELD_G, CONT 구조의 END 정보        │
			    // └──────────────────────────────────┘

				if (loopLevel > 0) {
					// An E inside a nested grid steps back one level and registers the closed grid
					// as a column of the enclosing grid; an E at level 0 ends grid tracking, and at
					// -1 it does nothing.
					loopLevel--;
					// The closed grid's own G row, not the E row, is registered as a column of the
					// enclosing grid, under the fieldAttr E.
					loopFieldIdList.remove(loopLevel + 1);
					loopFieldId = loopFieldIdList.get(loopLevel);
					MessageFieldMap gridFieldMap = loopFieldList.remove(loopLevel + 1);

			    	// ┌──────────────────────────────────┐
					// │ Grid Field 구조 정보 등록                                        │
					// │ MessageStructure.LoopFieldMap.Add(List<MessageFieldMap>)
					// └──────────────────────────────────┘
					setLoopStructure(messageStructure, loopFieldId, gridFieldMap, messageFieldMap.getFieldAttr());
				} else if (loopLevel == 0) {
					loopFieldId = null;
					loopLevel = -1;
					loopFieldIdList = new ArrayList<String>();
			    	loopFieldList = new ArrayList<MessageFieldMap>();
				}
			} else {
				// F, M, Q and any other attribute end all grid tracking, so a C that follows them
				// is ignored until the next G.
				loopFieldId = null;
				loopLevel = -1;
				loopFieldIdList = new ArrayList<String>();
		    	loopFieldList = new ArrayList<MessageFieldMap>();
			}

			beforeStructureId = afterStructureId;
			messageStructure.setMessageFieldMaps(mapList);
		}
	}

	/**
	 * Creates the column and column-name lists the first time a grid id is seen, so a G call
	 * registers two empty lists. C and E calls append the row and its field id. The lists are
	 * written back into the structure's maps, so later calls keep growing the same lists.
	 */
	public void setLoopStructure(MessageStructure messageStructure, String loopFieldId, MessageFieldMap messageFieldMap, String fieldAttr) {
		List<MessageFieldMap> loopFieldList = messageStructure.getLoopField(loopFieldId);
		if (loopFieldList == null) {
			loopFieldList = new ArrayList<MessageFieldMap>();
		}
		if ("C".equals(fieldAttr) || "E".equals(fieldAttr)) {
			// G는 grid 시작을 의미하므로 등록하지 않는다.(C,E만 등록)
			loopFieldList.add(messageFieldMap);
		}

		messageStructure.setLoopField(loopFieldId, loopFieldList);

		List<Object> loopColumns = messageStructure.getLoopColumn(loopFieldId);
		if (loopColumns == null) {
			loopColumns = new ArrayList<Object>();
		}

		if ("C".equals(fieldAttr) || "E".equals(fieldAttr)) {
			// 칼럼명 등록
			loopColumns.add(messageFieldMap.getMessageFieldId());
		}

		messageStructure.setLoopColumn(loopFieldId, loopColumns);
	}

	/**
	 * MessageFieldMapping(XML) 로딩
	 *
	 */
	private void loadMessageFieldMapping() {
		Digester digester = digesterLoader.newDigester();
		List<MessageFieldMapper> digesterList = new ArrayList<MessageFieldMapper>(); // 필드 정보
		digester.push(digesterList);
		try {
			File input = ResourceUtils.getFile("classpath:META-INF/config/message/dlab-field-mapping.xml") ;
			List<MessageFieldMapper> fieldMappingList = digester.parse(input);

			Map<String, MessageFieldMapper> fieldMappingMap = MessageStructurePool.getInstance().getFieldMappingMap();
			// Cleared only after a successful parse, so an error keeps the previous mappings.
			fieldMappingMap.clear();

			if (fieldMappingList != null) {
				for (MessageFieldMapper mapper : fieldMappingList) {
					// The key joins source org, source message, target org, target message and
					// target field ids with _$, for example A_$M1_$B_$M2_$F3; a later mapper with
					// the same five ids replaces the earlier one.
					String mpkey = mapper.getSrcOrgId()+"_$"+mapper.getSrcMessageId()+"_$"+mapper.getTargetOrgId()+"_$"+mapper.getTargetMessageId()+"_$"+mapper.getTargetMessageFieldId();
					fieldMappingMap.put(mpkey, mapper);
				}
			}
			if (log.isInfoEnabled()) {
				LogUtil.sys("# MessageFieldMapping(XML) 로딩 완료");
			}
		} catch (IOException e) {
			log.error("MessageFieldMapping(XML) 로딩오류:" + e.getMessage(), e);
		} catch (SAXException e) {
			log.error("MessageFieldMapping(XML) 파싱오류:" + e.getMessage(), e);
		}
	}
}
