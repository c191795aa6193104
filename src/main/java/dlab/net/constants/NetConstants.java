/*
 * Collects the string codes and configuration key names for the gateway network layer. These cover
 * delimiters, transmission modes, transport types, gateway roles, handler names, frame layout,
 * message context keys, health checks, encryption, error mapping and SSL. Several values are the
 * exact literals that GatewayConfig looks up, so changing a value here without changing those
 * literals makes the two disagree. Single letters repeat across groups, such as "S" for SYNC and
 * RES.
 */
package dlab.net.constants;

public class NetConstants {
	/**
	 * The default delimiter is a single pipe. DELIMITER_LIMIT is the non-ASCII infinity sign, so
	 * the source must be compiled with an encoding that reads it as that one character.
	 */
	public static final String DELIMITER_DEFAULT = "|";
	public static final String DELIMITER_LIMIT = "∞";
	public static final String SEMICOLON = ";";
	/**
	 * Many keys below start with this _$ prefix, such as UID and BIZ_TRX_ID, but others do not,
	 * such as SOURCE_ORG_ID and MESSAGE_RECEIVED. The prefix alone cannot identify a context key.
	 */
	public static final String KEY_PRE = "_$";
	public static final String EQUAL = "=";

	/**
	 * Transmission mode codes. RES below also uses "S", so a value of "S" is SYNC or RES only by
	 * where it is read.
	 */
	public static final String SYNC = "S";
	public static final String ASYNC = "A";
	public static final String TWO_ASYNC = "T";
	public static final String NOACK = "N";
	public static final String NOACK_RES = "E";
	
	/**
	 * Transport type codes. HTTPS is "L" rather than a variant of "H", and TYPE_FTP shares "F"
	 * with HEALTH_TYPE_F.
	 */
	public static final String TYPE_UCP = "U";	
	public static final String TYPE_HTTP = "H";
	public static final String TYPE_HTTPS = "L";
	public static final String TYPE_MQ = "M";
	public static final String TYPE_FTP = "F";
	
	public static final String GW_INITIALIZER = "gwInitialzer";
	public static final String GW_TYPE_CONNECTOR = "C";
	public static final String GW_TYPE_LISTENER = "L";
	public static final String GW_TYPE_BOTH = "B";
	
	public static final String TYPE_O = "O";
	public static final String TYPE_I = "I";
	public static final String REQ = "Q";
	public static final String RES = "S";
	
	public static final String HEALTH_TYPE_F = "F";
	public static final String HEALTH_TYPE_V = "V";
	
	public static final String INBOUND_HANDLER = "inboundHandler";
	public static final String OUTBOUND_HANDLER = "outboundHandler";
	public static final String MSG_IN_HANDLER = "msgInHandler";
	public static final String MSG_OUT_HANDLER = "msgOutHandler";
	public static final String ALL_IDLETIME_SECONDS = "allIdleTimeSeconds";
	public static final String REFILL_INTERVAL = "refillInterval";
	public static final String SO_TIMEOUT = "timeout";
	public static final String TIMEOUT_RESET = "timeoutReset";
	
	public static final String CONNECT_TIMEOUT = "connectTimeout";
	/**
	 * GatewayConfig reads maxConnection and maxConnControl directly, defaulting the count to 200
	 * and the control flag to false.
	 */
	public static final String MAX_CONNECT_COUNT = "maxConnection";
	public static final String MAX_CONNECT_CONTROL = "maxConnControl";

	public static final String POOLING = "pooling";
	
	// Message Context Key
	public static final String UID = "_$UID";
	/**
	 * Per-message context keys. UID, ORIGIN_DATAMAP and both time keys carry the _$ prefix.
	 */
	public static final String ORIGIN_DATAMAP = "_$ORIGIN_DATAMAP";
	public static final String MESSAGE_RECEIVE_TIME = "_$MSG_RECV_TIME";
	public static final String MESSAGE_SEND_TIME = "_$MSG_SEND_TIME";
	
	/**
	 * uidOffset, uidLength and headerLength are the same literals GatewayConfig passes to
	 * getIntValue, where an absent entry reads as 0.
	 */
	public static final String UID_OFFSET = "uidOffset";	
	public static final String UID_LENGTH = "uidLength";
	public static final String HEADER_OFFSET = "headerOffset";
	public static final String HEADER_LENGTH = "headerLength";
	public static final String LENGTH_FIELD_OFFSET = "lengthFieldOffset";
	public static final String LENGTH_FIELD_LENGTH = "lengthFieldLength";
	public static final String LENGTH_FIELD_INCLUDE = "lengthFieldInclude";
	public static final String LENGTH_FIELD_ADD = "lengthFieldAdd";
	public static final String ENCODE_LENGTH_ADD = "encodeLengthAdd";
	public static final String DECODE_LENGTH_SKIP = "decodeLengthSkip";
	/**
	 * INITIAL_BYTES_TO_STRIP and LENGTH_INITIAL_BYTES_TO_STRIP below hold the same string, so both
	 * name the one entry that GatewayConfig.getInitialBytesToStrip reads.
	 */
	public static final String INITIAL_BYTES_TO_STRIP = "initialBytesToStrip";
	public static final String GROUP_ID_OFFSET = "gidOffset";
	public static final String GROUP_ID_LENGTH = "gidLength";
	public static final String BODY_OFFSET = "bodyOffset";
	public static final String MESSAGE_DELIMITER = "messageDelimiter";

	public static final String MESSAGE_ID_OFFSET = "msgIdOffset";
	public static final String MESSAGE_ID_LENGTH = "msgIdLength";
	
	public static final String INBOUND_TASK = "inboundTask";
	/**
	 * These keys spell message with a doubled $, so a plain key spelled message_receive would not
	 * match them.
	 */
	public static final String MESSAGE_RECEIVED = "me$$sage_receive";	
	public static final String MESSAGE_ENCODING = "me$$sage_encoding";
	public static final String MESSAGE_SEND = "me$$sage_send";
	public static final String MESSAGE_ID = "me$$ageId";

	public static final String BIZ_TRX_ID = "_$bizTrxId";
	public static final String BIZ_ORG_ID = "_$bizOrgId";
	public static final String GUID = "_$guid";
	public static final String TRSC_SYNC_DV_CD = "_$trscSyncDvCd";
	
	public static final String BIZ_APP_ID = "_$bizAppId";
	public static final String SOURCE_ORG_ID = "srcOrgId";
	public static final String TARGET_ORG_ID = "_$targetOrgId";
	public static final String TARGET_TRX_ID = "_$targetTrxId";
	public static final String INTERFACE_ID = "_$interfaceId";
	
	public static final String MESSAGE_INSTANCE = "_$messageInstance";
	/**
	 * RES_MESSAGE_INSTANCE combines the _$ prefix with the doubled-$ spelling, so it differs from
	 * MESSAGE_INSTANCE by more than a res marker.
	 */
	public static final String RES_MESSAGE_INSTANCE = "_$res_me$$sage_instance";

	public static final String SHELL_COMMANDS = "_$shellCommand";

	/**
	 * The value adjustment is the key that GatewayConfig.getAdjustment reads, defaulting to 0.
	 */
	public static final String LENGTH_ADJUSTMENT = "adjustment";
	public static final String LENGTH_INITIAL_BYTES_TO_STRIP = "initialBytesToStrip";

	public static final String INBOUND_PROCESSOR = "inboundProcessor";
	public static final String INPUT_MESSAGE_HANDLER = "inputMessageHandler";
	
	public static final String ORG_STD = "STD";
	public static final String MESSAGE_TYPE = "msgType";
	public static final String MESSAGE_ID_FIELD = "msgIdField";
	public static final String UID_FIELD = "uidField";
	
	public static final String HEADER_LENGTH_TYPE = "headerLengthType";
	
	public static final String HEALTH_ACK_MODE = "healthAckMode";

	/**
	 * GatewayConfig reads healthUidOffset and healthUidLength, each defaulting to 0 when absent.
	 */
	public static final String HEALTH_CHECK = "healthCheck";
	public static final String HEALTH_CHECK_KEY = "healthCheckKey";
	public static final String HEALTH_HEADER_SET_SKIP = "healthHeaderSetSkip";
	public static final String HEALTH_TYPE = "healthType";
	public static final String HEALTH_INTERVAL = "healthInterval";
	public static final String HEALTH_MESSAGE = "healthMessage";
	public static final String HEALTH_UID_FIELD = "healthUidField";
	public static final String HEALTH_MSG_ID_OFFSET = "healthMsgIdOffset";
	public static final String HEALTH_MSG_ID_LENGTH = "healthMsgIdLength";
	public static final String HEALTH_UID_OFFSET = "healthUidOffset";	
	public static final String HEALTH_UID_LENGTH = "healthUidLength";
	public static final String HEALTH_UID_RESET = "healthUidReset";
	public static final String HEALTH_LOG_SKIP = "healthLogSkip";
	public static final String HEALTH_TRX_ID = "healthTrxId";
	public static final String HTTP_TAIL_INCLUDE = "httpTailerInclude";
	
	public static final String ENC_MODE = "enc";
	public static final String ENC_OFFSET = "encOffset";
	public static final String ENC_LENGTH = "encLength";
	public static final String ENC_ALL = "encAll";
	public static final String ENC_BODY = "encBody";
	public static final String ENC_CLASS = "encrypter";

	// IMDG
	public static final String ORG_GUID_FIELD = "orgGuidField";
	public static final String IMDG_ORG = "imdgOrg";
	
	public static final String ERR_MSG_ID = "errMsgId";
	public static final String ERR_MSG_CODE_GROUP = "errMsgCodeGroup";
	public static final String ERR_CODE_FIELD = "errCodeField";
	public static final String ERR_MESSAGE_FIELD = "errMsgField";
	public static final String HTTP_HEADER_CODE_GROUP = "headerCodeGroup";

	public static final String HTTP_HEADER = "httpHeader";

	// error HTTP send queue
	public static final String ERROR_HTTP_SEND_QUEUE = "errorHttp";

	// SSL Context
	public static final String KEY_STORE = "keyStore";
	public static final String KEY_STORE_PWD = "keyStorePwd";
	public static final String KEY_STORE_TYPE = "keyType";
	public static final String SSL_PROTOCOL = "sslProtocol";
}
