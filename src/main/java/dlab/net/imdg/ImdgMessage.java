package dlab.net.imdg;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 다른 인스턴스로 전달하는 응답 (uid "destroy" 는 consumer 종료 신호)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImdgMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;

	private Object data;
}
