package dlab.net.gateway.oio.connector.ftp;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * File 기반의 Download/Upload를 사용하는 경우에 사용한다.
 * 보통 File을 처리하는 어댑터의 경우 보통 아래의 세개 라인으로 처리한다. 즉 업무 처리가 없다.
 * connect(ctx);
 * executeFtp(map);
 * disconnect();
 * 이를 다음과 같이 간단히 표현한다. 다음과 같이 이해하면 될 것 같다.
 * 1. DOWN_REMOTE_PATH, DOWN_LOCAL_PATH, FILE_NAME
 * 2. UPLOAD_LOCAL_PATH, UPLOAD_REMOTE_PATH, FILE_NAME
 * </pre>
 **/
public class SftpFileConnector extends SftpConnector {
	private static final Logger log = LoggerFactory.getLogger(SftpFileConnector.class);

	/**
	 * <pre>
	 * map = {
	 * 	// Download
	 * 	DOWN_LOCAL_PATH : 로컬 경로
	 * 	DOWN_REMOTE_PATH : 원격지 경로

	 * 	// Upload
	 * 	UPLOAD_LOCAL_PATH :  로컬 경로
	 * 	UPLOAD_REMOTE_PATH : 원격지  경로

	 * 	// optional ==>
	 * 	FILE_NAME : 파일 명(경로 제외)
	 * <p>
	 * -- optional
	 * 	BULK_MODE : Y => 전체 파일을 대상으로 처리
	 * }
	 * </pre>
	 **/
	@Override
	public Map<Object, Object> executeFtp(Map<Object, Object> map) throws Exception {
		try {
			// upload Process
			uploadProcess(map);

			// download Process
			downloadProcess(map);

			return map;
		} catch (Exception e) {
			log.error("Failed to send APNs push notification! error : " + e.getMessage(), e);
			throw e;
		}
	}

	public void downloadProcess(Map<Object, Object> map) throws Exception {

		this.DOWNLOAD_LOCAL_PATH = (String) map.get("DOWN_LOCAL_PATH");
		this.DOWNLOAD_REMOTE_PATH = (String) map.get("DOWN_REMOTE_PATH");

		int downloadCount = 0;
		boolean isDownload = false;

		if (StringUtil.isNotEmpty(DOWNLOAD_LOCAL_PATH) && StringUtil.isNotEmpty(DOWNLOAD_REMOTE_PATH)) {

			String bulkMode = StringUtil.nvl((String) map.get("BULK_MODE"), "N");

			if ("Y".equals(bulkMode)) {
				List<Map<String, String>> remoteList = this.fileList(DOWNLOAD_REMOTE_PATH, false);

				if (remoteList != null && remoteList.size() > 0) {

					for (Map<String, String> fileMap : remoteList) {
						String fileName = fileMap.get("FILE");
						isDownload = this.download(DOWNLOAD_REMOTE_PATH, fileName, DOWNLOAD_LOCAL_PATH);
						if (isDownload) {
							downloadCount++;
						}
					}
				}

			} else {
				String fileName = (String) map.get("FILE_NAME");
				if (StringUtil.isEmpty(fileName)) {
					throw new SysException("ERF10003", "파일 정보가 없습니다.");
				}

				isDownload = this.download(this.DOWNLOAD_REMOTE_PATH, fileName, this.DOWNLOAD_LOCAL_PATH);
				if (isDownload) {
					downloadCount++;
				}
			}

			// only a requested download replaces the upload count
			map.put("RESULT_CODE", "SUCCESS");
			map.put("RESULT_MSESSGE", downloadCount + "");
		}

	}


	public void uploadProcess(Map<Object, Object> map) {

		this.UPLOAD_LOCAL_PATH = (String) map.get("UPLOAD_LOCAL_PATH");
		this.UPLOAD_REMOTE_PATH = (String) map.get("UPLOAD_REMOTE_PATH");

		int uploadCount = 0;
		boolean isUpload = false;

		if (StringUtil.isNotEmpty(UPLOAD_LOCAL_PATH) && StringUtil.isNotEmpty(UPLOAD_REMOTE_PATH)) {

			String bulkMode = StringUtil.nvl((String) map.get("BULK_MODE"), "N");

			if ("Y".equals(bulkMode)) {
				File uploadDir = new File(UPLOAD_LOCAL_PATH);

				if (uploadDir.isAbsolute() && uploadDir.canRead()) {

					File[] files = uploadDir.listFiles();

					if (files != null && files.length > 0) {

						for (File f : files) {
							isUpload = this.upload(UPLOAD_REMOTE_PATH, f);
							if (isUpload) {
								uploadCount++;
							}
						}
					}
				}

			} else {
				String fileName = (String) map.get("FILE_NAME");
				if (StringUtil.isEmpty(fileName)) {
					throw new SysException("ERS00002", "파일 정보가 없습니다.");
				}

				File localFile = new File(UPLOAD_LOCAL_PATH, fileName);
				if (localFile == null || localFile.exists() == false) {
					throw new SysException("ERS10002", fileName + " 파일이 존재하지 않습니다.");
				}

				isUpload = this.upload(UPLOAD_REMOTE_PATH, localFile);
				if (isUpload) {
					uploadCount++;
				}
			}
		}

		map.put("RESULT_CODE", "SUCCESS");
		map.put("RESULT_MSESSGE", uploadCount + "");

	}

}
