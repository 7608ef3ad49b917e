/*
 * Exception for failed form service calls, carrying the original cause and a fixed integrated
 * error code.
 */
package kd.bos.mservice.abi.bill.exception;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

public class FormAPICallException extends AbstractIntegratedException {

	private static final long serialVersionUID = -5169091316414631965L;

	public FormAPICallException(Throwable cause) {
		super(cause, 3002000);
	}

}
