/*
 * Regenerates the on-disk configuration from the database. doProcess resolves the instance id,
 * creates the config directories under BootStrap.DLAB_CONFIG_HOME, gathers fourteen entity lists
 * through the injected services, and passes them to writeXml and writeProperties. writeXml picks
 * each list's target file and Config setter from the runtime type of the list's first element, so
 * the lists carry no labels. Message field definitions are split into one file per org, and every
 * other list goes to one fixed file. writeProperties queries the property groups that hold values
 * for the instance and rewrites one .properties file per group, overwriting existing files rather
 * than merging into them.
 */
package dlab.manage.common;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.core.model.db.code.Code;
import dlab.core.model.db.code.CodeGroup;
import dlab.core.model.db.gateway.GatewayMapping;
import dlab.core.model.db.gateway.GatewaySystem;
import dlab.core.model.db.gateway.ListenerConnectorMapping;
import dlab.core.model.db.gateway.SystemInstance;
import dlab.core.model.db.message.ListenerTrxMapping;
import dlab.core.model.db.message.Message;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.message.MessageFieldMapper;
import dlab.core.model.db.message.MessageHandler;
import dlab.core.model.db.org.Org;
import dlab.core.model.db.property.InstanceProperty;
import dlab.core.model.db.trx.Trx;
import dlab.core.model.db.trx.TrxMessage;
import dlab.core.service.db.code.CodeService;
import dlab.core.service.db.gateway.GatewayService;
import dlab.core.service.db.message.ListenerTrxMappingService;
import dlab.core.service.db.message.MessageFieldMapperService;
import dlab.core.service.db.message.MessageService;
import dlab.core.service.db.org.OrgService;
import dlab.core.service.db.property.PropertyService;
import dlab.core.service.db.trx.TrxService;
import dlab.core.util.StringUtil;
import dlab.net.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class DBToFile {
	private static final Logger log = LoggerFactory.getLogger(DBToFile.class);

	@Autowired
	TrxService trxService;

	@Autowired
	MessageService messageService;

	@Autowired
	OrgService orgService;

	@Autowired
	GatewayService gatewayService;

	@Autowired
	MessageFieldMapperService messageFieldMapperService;

	@Autowired
	ListenerTrxMappingService listenerTrxMappingService;

	@Autowired
	CodeService codeService;

	@Autowired
	PropertyService propertyService;

	/**
	 * Only writeProperties uses this template, for its raw group-id query; all other reads go
	 * through the services.
	 */
	@Autowired
	NamedParameterJdbcTemplate jdbcTemplate;

	/**
	 * The "instanceId" entry in param is optional: when it is absent or empty, the BootStrap id is
	 * used, and if both are empty nothing is written. The directories must exist before any file
	 * is written into them. XML is written before properties, so an exception in writeXml leaves
	 * the properties files untouched.
	 */
	public void doProcess(Map<String, String> param) throws Exception {
		// 시스템 인스턴스 아이디 조회
		String instanceId = StringUtil.isEmpty(param.get("instanceId")) ? BootStrap.getInstanceId() : param.get("instanceId");
		if (StringUtil.isEmpty(instanceId)) {
			throw new SysException("DLAB_INSTANCE_ID IS NOT SETTED !!");
		}

		// 설정 root 경로
		String rootPath = BootStrap.DLAB_CONFIG_HOME;

		// XML root 경로
		String xmlRootPath = rootPath + "/META-INF/config";

		// 경로설정
		List<File> dirList = new ArrayList<File>();

		// trx 경로
		dirList.add(new File(xmlRootPath + "/trx"));
		// message 경로
		dirList.add(new File(xmlRootPath + "/message"));
		// gateway 경로
		dirList.add(new File(xmlRootPath + "/gateway"));
		// code 경로
		dirList.add(new File(xmlRootPath + "/code"));
		// properties 경로
		dirList.add(new File(rootPath + "/properties"));

		// mkdirs also creates missing parents, so a fresh config home works; a directory that
		// cannot be created only shows up later, when a file is written into it.
		for (File dir : dirList) {
			if (!dir.exists()) dir.mkdirs();
		}

		// DB 데이터 조회
		List<List<?>> dbToXmlList = getDbToXmlList();

		// XML 재생성
		writeXml(xmlRootPath, dbToXmlList);

		// 프로퍼티 재생성
		writeProperties(rootPath, instanceId);
	}

	/**
	 * Returns the lists in a fixed order: code, then trx, then org and gateway, then message data.
	 * writeXml writes files in this same sequence. Null or empty lists are kept here and skipped
	 * later by writeXml.
	 */
	private List<List<?>> getDbToXmlList() {
		// Code > codeGroup
		List<CodeGroup> codeGroupList = codeService.loadCodeGroup();

		// Code > code
		List<Code> codeList = codeService.select(null);

		// Trx > Trx
		List<Trx> trxList = trxService.select(null);

		// Trx > TrxMessage
		List<TrxMessage> trxMessageList = trxService.loadTrxMessageList(null);

		// Org > Org
		List<Org> orgList = orgService.select(null);

		// Gw > GatewayMapping
		List<GatewayMapping> gwList = gatewayService.loadGatewayMappingList(null);

		// Gw > GatewaySystem
		List<GatewaySystem> systemList = gatewayService.loadGatewaySystem(null);

		// Gw > SystemInstance
		List<SystemInstance> instanceList = gatewayService.loadSystemInstance(null);

		// Gw > ListenerTrxMapping
		List<ListenerTrxMapping> listenerTrxMappingList = listenerTrxMappingService.select(null);

		// Message > MessageHandler
		List<MessageHandler> messageHandlerList = messageService.loadMessageHandlerList(null);

		// Gw > ListenerConnectorMapping
		List<ListenerConnectorMapping> mappingList = gatewayService.loadListenerConnectorMapping(null);

		// Message > Message
		List<Message> messageList = messageService.select(null);

		// Message > MessageField
		List<MessageFieldMap> messageFieldList = messageService.loadMessageFieldList(null);

		// Message > MessageFieldMapping
		List<MessageFieldMapper> fieldMappingList = messageFieldMapperService.select(null);

		// DB to XML 데이터리스트 생성
		List<List<?>> dbToXmlList = new ArrayList<List<?>>();

		// The position in this list does not choose the output file, because writeXml dispatches
		// on element type; reordering only changes the order in which files are written.
		dbToXmlList.add(codeGroupList);
		dbToXmlList.add(codeList);

		dbToXmlList.add(trxList);
		dbToXmlList.add(trxMessageList);

		dbToXmlList.add(orgList);
		dbToXmlList.add(gwList);
		dbToXmlList.add(systemList);
		dbToXmlList.add(instanceList);
		dbToXmlList.add(listenerTrxMappingList);

		dbToXmlList.add(messageHandlerList);
		dbToXmlList.add(mappingList);
		dbToXmlList.add(messageList);
		dbToXmlList.add(messageFieldList);
		dbToXmlList.add(fieldMappingList);

		return dbToXmlList;
	}

	@SuppressWarnings("unchecked")
	public void writeXml(String xmlRootPath, List<List<?>> dbToXmlList) throws Exception {
		// One Marshaller is reused for every file in this call and stays local to the method,
		// since JAXB marshallers are not thread-safe.
		JAXBContext jaxbContext = JAXBContext.newInstance(Config.class);
		Marshaller marshaller = jaxbContext.createMarshaller();

		// A null or empty outer list returns here without writing anything.
		if (dbToXmlList == null || dbToXmlList.size() == 0) return;

		log.info("######################### XML 생성 시작 ##########################");
		for (List<?> list : dbToXmlList) {
			// 데이터가 없는 항목은 건너뜀
			if (list == null || list.isEmpty()) continue;

			// Only the first element is inspected, so each list must hold a single entity type;
			// the whole list is then cast to that type's list.
			Object object = list.get(0);
			// Each list gets a new Config, so each file holds one section. The field-map branch is
			// the exception: it reuses this Config across org files and replaces messageField and
			// desc before each write.
			Config config = new Config();
			File xmlFile = null;

			// Message
			if (object instanceof Message) {
				xmlFile = new File(xmlRootPath + "/message/dlab-message.xml");
				config.setDesc("message 설정 정보");
				config.setMessage((List<Message>) list);
			}
			// MessageField : 기관별 파일로 분리
			else if (object instanceof MessageFieldMap) {
				// Rows are grouped by consecutive orgId. When the orgId changes, the rows gathered
				// for the previous org are written and a new file and list begin. Example: orgIds
				// A, A, B give dlab-message-field-A.xml with two rows and dlab-message-field-B.xml
				// with one. Rows for one org must arrive together; with A, B, A the second write
				// of A's file replaces the first.
				List<MessageFieldMap> fieldList = (List<MessageFieldMap>) list;
				if (fieldList != null) {
					String beforeOrgId = null;
					String afterOrgId = null;
					List<MessageFieldMap> orgFieldList = null;
					for (MessageFieldMap fieldMap : fieldList) {
						afterOrgId = fieldMap.getOrgId();
						
						// beforeOrgId is null on the first row, so the first row always opens a
						// new group and nothing is written yet.
						if(!afterOrgId.equals(beforeOrgId)){
							if(orgFieldList != null && orgFieldList.size() > 0){
								config.setMessageField(orgFieldList);
								config.setDesc(beforeOrgId + "messageField 설정 정보");
								// xmlFile still points to the previous org's file at this point;
								// it is reassigned to the new org only on the next line.
								marshaller.marshal(config, xmlFile);
							}
							xmlFile = new File(xmlRootPath + "/message/dlab-message-field-" + fieldMap.getOrgId() + ".xml");
							orgFieldList = new ArrayList<MessageFieldMap>();
							orgFieldList.add(fieldMap);
						}else{
							orgFieldList.add(fieldMap);
						}						
						
						beforeOrgId = afterOrgId;
					}
					// The last org's group never sees an orgId change inside the loop, so it is
					// flushed here.
					if(orgFieldList != null && orgFieldList.size() > 0){
						config.setMessageField(orgFieldList);
						config.setDesc(beforeOrgId + "messageField 설정 정보");
						marshaller.marshal(config, xmlFile);
					}
				}
				// Skips the shared marshal below, since this branch has already written its own
				// files.
				continue;
			}
			// MessageFieldMapping
			else if (object instanceof MessageFieldMapper) {
				xmlFile = new File(xmlRootPath + "/message/dlab-field-mapping.xml");
				config.setDesc("messageFieldMapping 설정 정보");
				config.setMessageFieldMapping((List<MessageFieldMapper>) list);
			}
			// Trx
			else if (object instanceof Trx) {
				xmlFile = new File(xmlRootPath + "/trx/dlab-trx.xml");
				config.setDesc("trx 설정 정보");
				config.setTrx((List<Trx>) list);
			}
			// Trx-Message
			else if (object instanceof TrxMessage) {
				xmlFile = new File(xmlRootPath + "/trx/dlab-trx-message.xml");
				config.setDesc("trxMessage 설정 정보");
				config.setTrxMessage((List<TrxMessage>) list);
			}
			// Org
			else if (object instanceof Org) {
				xmlFile = new File(xmlRootPath + "/gateway/dlab-org.xml");
				config.setDesc("기관 설정 정보");
				config.setOrgList((List<Org>) list);
			}
			// GatewayMapping
			else if (object instanceof GatewayMapping) {
				xmlFile = new File(xmlRootPath + "/gateway/dlab-gateway-mapping.xml");
				config.setDesc("GatewayMapping 설정정보");
				config.setGwList((List<GatewayMapping>) list);
			}
			// GatewaySystem
			else if (object instanceof GatewaySystem) {
				xmlFile = new File(xmlRootPath + "/gateway/dlab-gateway-system.xml");
				config.setDesc("GatewaySystem 설정정보");
				config.setSystemList((List<GatewaySystem>) list);
			}
			// SystemInstance
			else if (object instanceof SystemInstance) {
				xmlFile = new File(xmlRootPath + "/gateway/dlab-system-instance.xml");
				config.setDesc("system별 인스턴스매핑정보");
				config.setInstanceList((List<SystemInstance>) list);
			}
			// ListenerTrxMapping
			else if (object instanceof ListenerTrxMapping) {
				xmlFile = new File(xmlRootPath + "/gateway/dlab-listener-trxmapping.xml");
				config.setDesc("리스너 요청거래 매핑정보");
				config.setListenerTrxMappingList((List<ListenerTrxMapping>) list);
			}
			// MessageHandler
			else if (object instanceof MessageHandler) {
				xmlFile = new File(xmlRootPath + "/gateway/dlab-message-handler.xml");
				config.setDesc("messageHandler 설정정보");
				config.setMessageHandlerList((List<MessageHandler>) list);
			}
			// ListenerConnectorMapping
			else if (object instanceof ListenerConnectorMapping) {
				xmlFile = new File(xmlRootPath + "/gateway/dlab-listener-connector.xml");
				config.setDesc("listenerConnector 매핑정보");
				config.setMappingList((List<ListenerConnectorMapping>) list);
			}
			// CodeGroup
			else if (object instanceof CodeGroup) {
				xmlFile = new File(xmlRootPath + "/code/dlab-code-group.xml");
				config.setDesc("CodeGroup 설정정보");
				config.setCodeGroupList((List<CodeGroup>) list);
			}
			// Code
			else if (object instanceof Code) {
				xmlFile = new File(xmlRootPath + "/code/dlab-code.xml");
				config.setDesc("Code 설정정보");
				config.setCodeList((List<Code>) list);
			}

			// Marshalling to a File replaces any existing file with this list's Config.
			marshaller.marshal(config, xmlFile);
		}
		log.info("######################### XML 생성 완료 ##########################");
	}

	/**
	 * Writes one file per property group that has at least one usable value for the instance; rows
	 * whose value is null or the literal 'NO DATA' do not count. The body is one key=value line
	 * per InstanceProperty returned by propertyService.loadList for the group. Example: properties
	 * a=1 and b=2 produce a file reading "a=1\nb=2\n".
	 */
	public void writeProperties(String rootPath, String instanceId) throws Exception {
		String sql =
				"     SELECT DISTINCT A.PROPERTY_GROUP_ID             \n"
						+ "   FROM DF_INSTANCE_PROPERTY A, DF_PROPERTY B      \n"
						+ "   WHERE A.PROPERTY_GROUP_ID = B.PROPERTY_GROUP_ID \n"
						+ "   AND A.PROPERTY_ID = B.PROPERTY_ID               \n"
						+ "   AND A.PROPERTY_VALUE != 'NO DATA'               \n"
						+ "   AND A.PROPERTY_VALUE IS NOT NULL                \n"
						+ "   AND A.INSTANCE_ID = :instanceId                 ";


		// An empty instanceId falls back to the BootStrap id. Callers must pass a non-null value;
		// doProcess has already rejected empty ids from both sources.
		SqlParameterSource parameterSource = new MapSqlParameterSource("instanceId", instanceId.isEmpty() ? BootStrap.getInstanceId() : instanceId);
		// DISTINCT returns each group id once, so each file is created and written once.
		List<String> propertyGroupList = jdbcTemplate.queryForList(sql, parameterSource, String.class);

		log.info("######################## " + instanceId + " 프로퍼티 생성 시작 #########################");
		for(String groupId : propertyGroupList) {
			File propertyFile = new File(rootPath + "/properties/" + groupId + ".properties");
			// createNewFile does nothing if the file already exists; the FileOutputStream below
			// truncates it either way.
			propertyFile.createNewFile();

			List<InstanceProperty> list = propertyService.loadList(groupId);
			String properties = "";

			// A null list still produces an empty file for the group.
			if(list != null) {
				for(InstanceProperty ip : list) {
					properties += ip.getPropertyId() + "=" + ip.getPropertyValue() + "\n";
				}
			}

			FileOutputStream out = new FileOutputStream(propertyFile);
			// getBytes() encodes with the JVM's default charset, so non-ASCII values follow that
			// platform setting.
			out.write(properties.getBytes());
			out.flush();
			out.close();
		}
		log.info("######################## " + instanceId + " 프로퍼티 생성 완료 #########################");
	}

}
