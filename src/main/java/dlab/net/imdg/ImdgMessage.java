package dlab.net.imdg;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 다른 인스턴스로 전달하는 응답 (uid "destroy" 는 consumer 종료 신호)
 */
@Data
@NoArgsConstructor
public class ImdgMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;

	private Object data;

	public ImdgMessage(String uid, Object data) {
		this.uid = uid;
		this.data = data;
	}
}
