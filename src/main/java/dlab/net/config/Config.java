/*
 * JAXB data holder for one configuration document: a root element with a desc attribute and
 * repeated child elements. Each kind of child is collected into its own list of model objects:
 * transactions, orgs, messages, field maps, gateway systems and instances, listener mappings,
 * handlers, code groups and codes. Field access is used, so the names in the annotations decide
 * which XML element fills which field, not the getter names. The accessors only read and replace
 * the fields, with no copying or checks.
 */
package dlab.net.config;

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
import dlab.core.model.db.trx.Trx;
import dlab.core.model.db.trx.TrxMessage;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Config {

	/**
	 * Read from an attribute on the root element, not from a child element.
	 */
	@XmlAttribute(name = "desc")
	String desc;

	/**
	 * Each trx child element adds one Trx in document order. If no such element appears, the
	 * unmarshaller leaves the list unset, so the getter returns null.
	 */
	@XmlElement(name = "trx")
	List<Trx> trx;

	@XmlElement(name = "trxMessage")
	List<TrxMessage> trxMessage;

	/**
	 * The element is named org while the field is orgList. Renaming the field does not change the
	 * XML, but changing the annotation name does.
	 */
	@XmlElement(name = "org")
	List<Org> orgList;

	@XmlElement(name = "message")
	List<Message> message;

	@XmlElement(name = "messageField")
	List<MessageFieldMap> messageField;

	@XmlElement(name = "fieldMapping")
	List<MessageFieldMapper> messageFieldMapping;

	/**
	 * Holds the same Message type as the message list but is filled from messageOrg elements, so
	 * the two lists stay separate.
	 */
	@XmlElement(name = "messageOrg")
	List<Message> messageOrg;

	/**
	 * Bound to gatewayMapping elements.
	 */
	@XmlElement(name = "gatewayMapping")
	List<GatewayMapping> gwList;

	@XmlElement(name = "system")
	List<GatewaySystem> systemList;

	/**
	 * Bound to systemInstance elements; system elements go to systemList instead.
	 */
	@XmlElement(name = "systemInstance")
	List<SystemInstance> instanceList;

	@XmlElement(name = "listenerTrxMapping")
	List<ListenerTrxMapping> listenerTrxMappingList;

	@XmlElement(name = "messageHandler")
	List<MessageHandler> messageHandlerList;

	/**
	 * Bound to listenerConnector elements, even though the getter is named getMappingList.
	 */
	@XmlElement(name = "listenerConnector")
	List<ListenerConnectorMapping> mappingList;
	
	@XmlElement(name = "codeGroup")
	List<CodeGroup> codeGroupList;

	@XmlElement(name = "code")
	List<Code> codeList;

	/**
	 * Getters hand out the field itself, so changes made to a returned list also change this
	 * object.
	 */
	public String getDesc() {
		return this.desc;
	}

	public List<Trx> getTrx() {
		return this.trx;
	}

	public List<TrxMessage> getTrxMessage() {
		return this.trxMessage;
	}

	public List<Org> getOrgList() {
		return this.orgList;
	}

	public List<Message> getMessage() {
		return this.message;
	}

	public List<MessageFieldMap> getMessageField() {
		return this.messageField;
	}

	public List<MessageFieldMapper> getMessageFieldMapping() {
		return this.messageFieldMapping;
	}

	public List<Message> getMessageOrg() {
		return this.messageOrg;
	}

	public List<GatewayMapping> getGwList() {
		return this.gwList;
	}

	public List<GatewaySystem> getSystemList() {
		return this.systemList;
	}

	public List<SystemInstance> getInstanceList() {
		return this.instanceList;
	}

	public List<ListenerTrxMapping> getListenerTrxMappingList() {
		return this.listenerTrxMappingList;
	}

	public List<MessageHandler> getMessageHandlerList() {
		return this.messageHandlerList;
	}

	public List<ListenerConnectorMapping> getMappingList() {
		return this.mappingList;
	}

	public List<CodeGroup> getCodeGroupList() {
		return codeGroupList;
	}

	public List<Code> getCodeList() {
		return codeList;
	}

	/**
	 * Setters store the caller's reference as is; a null argument is accepted and clears the
	 * field.
	 */
	public void setDesc(final String desc) {
		this.desc = desc;
	}

	public void setTrx(final List<Trx> trx) {
		this.trx = trx;
	}

	public void setTrxMessage(final List<TrxMessage> trxMessage) {
		this.trxMessage = trxMessage;
	}

	public void setOrgList(final List<Org> orgList) {
		this.orgList = orgList;
	}

	public void setMessage(final List<Message> message) {
		this.message = message;
	}

	public void setMessageField(final List<MessageFieldMap> messageField) {
		this.messageField = messageField;
	}

	public void setMessageFieldMapping(final List<MessageFieldMapper> messageFieldMapping) {
		this.messageFieldMapping = messageFieldMapping;
	}

	public void setMessageOrg(final List<Message> messageOrg) {
		this.messageOrg = messageOrg;
	}

	public void setGwList(final List<GatewayMapping> gwList) {
		this.gwList = gwList;
	}

	public void setSystemList(final List<GatewaySystem> systemList) {
		this.systemList = systemList;
	}

	public void setInstanceList(final List<SystemInstance> instanceList) {
		this.instanceList = instanceList;
	}

	public void setListenerTrxMappingList(final List<ListenerTrxMapping> listenerTrxMappingList) {
		this.listenerTrxMappingList = listenerTrxMappingList;
	}

	public void setMessageHandlerList(final List<MessageHandler> messageHandlerList) {
		this.messageHandlerList = messageHandlerList;
	}

	public void setMappingList(final List<ListenerConnectorMapping> mappingList) {
		this.mappingList = mappingList;
	}

	public void setCodeGroupList(final List<CodeGroup> codeGroupList) {
		this.codeGroupList = codeGroupList;
	}

	public void setCodeList(final List<Code> codeList) {
		this.codeList = codeList;
	}
}
