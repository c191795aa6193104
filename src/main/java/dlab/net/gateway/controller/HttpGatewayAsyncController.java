package dlab.net.gateway.controller;

import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.constants.HttpConstants;
import dlab.net.gateway.service.GatewayLoader;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HttpGatewayAsyncController {
	
	private static final Logger log = LoggerFactory.getLogger( HttpGatewayAsyncController.class);
	
	/**
	 *  Gateway 서비스 처리
	 *  
	 * @param gatewayCode 채널이 정해진 게이트웨이 alias
	 * @param orgId		  org id
	 *                    - 외부 시스템 가맹점에 할당된 org id
	 * @param recvData    order인입 실제 데이터
	 * @param response    protocol 응답코드 리턴
	 */
	
	@PostMapping(value = { "/gw/async/{orgId}/{gatewayCode}.svc" })
	@ResponseBody
	public ResponseEntity<byte[]> service(@PathVariable( "gatewayCode") String gatewayCode, @PathVariable( "orgId") String orgId, @RequestBody byte[] recvData, HttpServletResponse response) {
		
		/***********************************************************
		 * 실제 클래스 선언 
		 ***********************************************************/
		BaseGateway			gateway		= null;
		GatewayConfig		config		= null;
		SystemInfo			system      = null;
		String              gwId		= null;
		
		
		byte[]				sendData 	= null;
		
		try{
			if(log.isInfoEnabled() )
			{
				log.info("## orgId={}", orgId);
				log.info("## gatewayCode={}", gatewayCode );
			}

			// The alias is resolved first because config and system info are keyed by gateway id,
			// not by alias.
			gwId		= GatewayLoader.getInstance().getGatewayId( gatewayCode );    // alias를 이용해 gateway id 얻기
			config		= GatewayLoader.getInstance().getConfig(    gwId  );          // gw config
			system      = GatewayLoader.getInstance().getSystemInfo(gwId );           // gw system
			// The gateway instance is built from both system and config, so both lookups must come
			// before this call.
			gateway		= GatewayLoader.getInstance().getGateway(system, config );     // get gw instance
			
			// 리포트 로그 Raw Data 요청시
			if( gateway != null )  gateway.gwlog(recvData, "Q", "I");
			
			
	        // 1. 요청 메시지 처리
			sendData = gateway.handleInboundData( recvData );    			// 외부시스템에서 들어온 원거리 요청메시지 처리

			// The finally block still runs after this return and logs the outgoing data with "S".
			// The request was already logged with "Q".
			// 응답 contentType은 게이트웨이 설정값을 따름
			return new ResponseEntity<>( sendData, getResponseHeader( config ), HttpStatus.OK );

		}
		catch ( Throwable th) {
			log.error( "리스너 메시지 수신 중 처리되지 않은 오류 발생!", th );
			// Any Throwable from lookup or handling ends here with status 500 and a null body.
			// sendData is still null on this path, so finally writes no response log.
			response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
		finally  {
			if ( sendData != null && gateway != null) gateway.gwlog(sendData, "S", "I");
		}
	}
	
	/**
	 * This route has one path segment, so it does not collide with the two-segment route above.
	 * The segment is used directly as the gateway id, with no alias lookup.
	 */
	@PostMapping(value = { "/gw/async/{gatewayId}.svc" })
	public ResponseEntity<byte[]> gwservice( @PathVariable("gatewayId") String gatewayId, @RequestBody byte[] recvData, HttpServletResponse response ) {
		BaseGateway			gateway	  = null;
		GatewayConfig		config	  = null;
		SystemInfo			system    = null;
		String              gwId	  = null;

		byte[]				sendData  = null;
		HttpHeaders 		responseHeaders = null;
		try
		{
			if(log.isInfoEnabled() )
			{
				log.info("## gatewayId={}", gatewayId);
			}
			gwId        = gatewayId;
			config      = GatewayLoader.getInstance().getConfig(    gwId );       // gw config
			system      = GatewayLoader.getInstance().getSystemInfo(gwId );       // gw system
			gateway     = GatewayLoader.getInstance().getGateway(    system, config );

			// 리포트 로그 Raw Data 요청시
			if( gateway != null )  gateway.gwlog(recvData, "Q", "I");

			/**************************************************************************************************
			 * [1] 요청 메시지 처리
			 **************************************************************************************************/
			sendData = gateway.handleInboundData( recvData );    // 외부시스템에서 들어온 원거리 요청데이터 처리

			responseHeaders = getResponseHeader( config );
			return new ResponseEntity(sendData, responseHeaders, HttpStatus.OK);
		}
		catch( Throwable th)
		{
			log.error( "리스너 메시지 수신 중 처리되지 않은 오류 발생!", th );
			// config is null if the failure came before its lookup; the headers then carry no
			// Content-Type.
			responseHeaders = getResponseHeader( config );
			// The body is null unless the failure came after handleInboundData returned.
			return new ResponseEntity(sendData, responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		finally
		{
			// 리포트 로그 Raw Data 요청시
			if( sendData != null && gateway != null)  gateway.gwlog(sendData, "S", "I");
		}
	}

	/**
	 * Only an exact "application/json" gives a JSON header. Any other value, such as "text/xml",
	 * gives octet-stream.
	 */
	public HttpHeaders getResponseHeader( GatewayConfig config)
	{
		HttpHeaders	httpHeaders	= new HttpHeaders();
		if( config != null)
		{
			String contentType = config.getValue( HttpConstants.KEY_CONTENT_TYPE, HttpConstants.CONTENT_TYPE_JSON);
			// equals is case-sensitive, so "Application/JSON" is sent as octet-stream.
			if( HttpConstants.CONTENT_TYPE_JSON.equals(contentType))
			{
				httpHeaders.setContentType( MediaType.APPLICATION_JSON);
			}
			else
			{
				httpHeaders.setContentType( MediaType.APPLICATION_OCTET_STREAM);
			}
		}
		return httpHeaders;
	}
}
