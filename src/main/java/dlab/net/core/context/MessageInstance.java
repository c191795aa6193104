package dlab.net.core.context;

import dlab.core.exception.SysException;
import dlab.core.exception.TimeoutException;
import dlab.core.model.db.trx.TrxMessage;
import dlab.net.gateway.BaseGateway;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.data.MessagePoolManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 메세지 기준정보:MessageHandler 에서 사용
 *
 */
public class MessageInstance {

	private static final Logger log = LoggerFactory.getLogger(MessageInstance.class);

	/** 거래결과 메세지 버퍼. 호출 쓰레드는 결과를 기다려야 하므로 Wait 시킨 후 결과도착시 Notify 하는데 사용 */
	private Object resultBuf;
	/** 거래유형. Gateway 거래 구분 */
	private String trxType;
	/** 거래연동유형. Gateway I/O 구분  */
	private String ioType;
	private String reqResType;
	/** 요청 메세지를 매핑할 Byte Buf */
	private ByteMessageBuf requestBuf;

	/** 전문내부식별자 */
	private String messageId;
	/** 응답전문 내부식별자*/
	private String resMessageId;
	/** 기관IP */
	private String ip;
	/** 기관Port */
	private int port;
	/** 메세지풀 개체Key */
	private String uid;
	private String guid;
	private String orgGuid;
	/** 수신거래를 과제거래로 변환하기 위한 전문 Id코드 정보 */
	private String reqIdCode;
	/** 거래결과 대기시간 */
	private long timeout;
	/** 거래별 전문 정보 */
	private TrxMessage trxMessage;
	private Map requestMap;
	/** 거래 수행시간 */
	private long trxTimeMillis;
	/** 거래 Health Check여부. 일반거래 수행과 구분짓기 위한 구분자 */
	private boolean healthTrx;
	/** 거래 게이트웨이 */
	private BaseGateway gateway;

	/**
	 * The trx, org and standard message ids come from trxMessage and are null until setTrxMessage
	 * has been called.
	 */
	public String getTrxId() {
		if(trxMessage == null) return null;
		return trxMessage.getTrxId();
	}

	/**
	 * 기관코드를 반환
	 * @return 기관코드
	 */
	public String getOrgId() {
		if(trxMessage == null) return null;
		return trxMessage.getOrgId();
	}

	/**
	 * 요청 전문 ID 코드 반환
	 * @return 요청 전문 ID 코드
	 */
	public String getStdMessageId() {
		if(trxMessage == null) return null;
		return trxMessage.getStdMessageId();
	}
	/**
	 * 응답 전문 ID 코드 반환
	 * @return 응답 전문 ID 코드
	 */
	public String getStdResMessageId() {
		if(trxMessage == null) return null;
		return trxMessage.getStdResMessageId();
	}

	/**
	 * 거래결과 버퍼를 반환
	 * @return
	 */
	public synchronized Object getResultBuf() throws Throwable {

		// Waits at most once and holds this monitor only while not waiting. A timeout of 0 makes
		// Object.wait(0) block until notified. A wakeup with no result, or an interrupt (which is
		// only logged), falls through to the null check below and is reported as a timeout.
		long start = System.currentTimeMillis();

		// 결과버퍼가 없으면 Timeout 설정한 후 Wating
		if(resultBuf == null) {
			try {
				wait(getTimeout());
			} catch(InterruptedException e) {
				log.error(e.toString());
			}
		}

		long end = System.currentTimeMillis();
		// Elapsed time in seconds for the log and the timeout message; for example, 1500 ms gives
		// 1.5.
		double total = (end - start) / 1000.0;

		if(log.isInfoEnabled()){
			log.info(" 총수행시간:" + total + "초");
		}

		// 대기 Timeout 이면서 결과버퍼가 없으면 메세지 풀에서 객체 제거 후 예외처리
		if(resultBuf == null) {
			// The instance is removed from the message pool before the timeout is thrown.
			MessagePoolManager.getInstance().remove(this);
			throw new TimeoutException("ERM10001", "Response timeout:" + total + "초]");
		}

		// 결과버퍼가 예외면 throw 처리
		if(resultBuf instanceof Throwable) {
			throw (Throwable)resultBuf;
		}
		return resultBuf;
	}

	/**
	 * 거래결과 메세지 버퍼에 응답데이터 설정
	 * @param result  - 거래결과 데이터 또는 예외객체
	 */
	public synchronized void setResultBuf(Object result) {

		// Null is rejected so that a null resultBuf always means no result has arrived yet.
		if(result == null) {
			throw new SysException("NULL Response Message");
		}
		resultBuf = result;
		// notify releases only one thread blocked in getResultBuf; any other caller on the same
		// instance keeps waiting until its own timeout runs out.
		notify();
	}

	/**
	 * requestBuf must already be set through setRequestBuf.
	 */
	public void setRequestData(byte[] data) {
		requestBuf.setMessage(data);
	}

	public void setRequestLogData(byte[] data) {
		requestBuf.setLogMessage(data);
	}

	/**
	 * 기관ID가 붙은 UID 반환
	 * @return
	 */
	public String getUidWithOrgId() {

		if(trxMessage == null) return getUid();
		// The org id and uid are joined with "∞"; for example, org "A01" and uid "123" give
		// "A01∞123". Without a trxMessage, the bare uid is returned.
		return trxMessage.getOrgId() + "∞" + getUid();
	}

	public void setTrxType(final String trxType) {
		this.trxType = trxType;
	}

	public String getTrxType() {
		return trxType;
	}

	public void setIoType(final String ioType) {
		this.ioType = ioType;
	}

	public String getIoType() {
		return ioType;
	}

	public void setReqResType(final String reqResType) {
		this.reqResType = reqResType;
	}

	public String getReqResType() {
		return reqResType;
	}

	public void setRequestBuf(final ByteMessageBuf requestBuf) {
		this.requestBuf = requestBuf;
	}

	public ByteMessageBuf getRequestBuf() {
		return requestBuf;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setResMessageId(final String resMessageId) {
		this.resMessageId = resMessageId;
	}

	public String getResMessageId() {
		return resMessageId;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setUid(final String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setGuid(final String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}

	public void setOrgGuid(final String orgGuid) {
		this.orgGuid = orgGuid;
	}

	public String getOrgGuid() {
		return orgGuid;
	}

	public void setReqIdCode(final String reqIdCode) {
		this.reqIdCode = reqIdCode;
	}

	public String getReqIdCode() {
		return reqIdCode;
	}

	public void setTimeout(final long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTrxMessage(final TrxMessage trxMessage) {
		this.trxMessage = trxMessage;
	}

	public TrxMessage getTrxMessage() {
		return trxMessage;
	}

	public void setRequestMap(final Map requestMap) {
		this.requestMap = requestMap;
	}

	public Map getRequestMap() {
		return requestMap;
	}

	public void setTrxTimeMillis(final long trxTimeMillis) {
		this.trxTimeMillis = trxTimeMillis;
	}

	public long getTrxTimeMillis() {
		return trxTimeMillis;
	}

	public void setHealthTrx(final boolean healthTrx) {
		this.healthTrx = healthTrx;
	}

	public boolean isHealthTrx() {
		return healthTrx;
	}

	public void setGateway(final BaseGateway gateway) {
		this.gateway = gateway;
	}

	public BaseGateway getGateway() {
		return gateway;
	}
}
