/*
 * Thin wrapper over DispatchServiceHelper for calling BOS services, turning any failure into
 * FormAPICallException.
 */
package kd.bos.mservice.abi.bill.data;

import kd.bos.mservice.abi.bill.exception.FormAPICallException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class FormMserviceUtil {
	
	private static final  String FORMSERVICE = "FormService";
	
	public static Object invokeBOSServiceByFormId(String appid, String serviceName, String methodName, Object... paras)
			throws FormAPICallException {
		try {
			return DispatchServiceHelper.invokeBOSService(appid, serviceName, methodName, paras);
		} catch (Exception e) {
			// Every exception, checked or runtime, is wrapped with its cause, so callers handle
			// one type.
			throw new FormAPICallException(e);
		}
	}
	
	public static String getAppId(String bizTag) throws FormAPICallException {
		// The cast runs outside the try, so a non-String reply is not wrapped.
		return (String) invokeBOSServiceByFormId("bos",FORMSERVICE, "getAppId", bizTag);
	}
}
