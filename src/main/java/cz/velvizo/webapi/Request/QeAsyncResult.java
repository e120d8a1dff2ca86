/*
 * Carries one request's outcome from the background task to the UI thread: the code, the message,
 * the body as converted by the request, and the headers. A code of -1 marks an I/O failure; the
 * message is then the exception text and the body is null. Headers are null for any code other
 * than 200.
 */
package cz.velvizo.webapi.Request;

import java.util.List;
import java.util.Map;

public class QeAsyncResult  {
	private QeRequest fRequest;	  
	private int       fResponseCode;
	private String    fResponseMessage;
	private Object    fProcesedStream;
	private Map<String, List<String>> fHeaderFields;
	
	public QeAsyncResult( QeRequest aRequest, int aResponseCode, String aResponseMessage, Object aProcesedStream, Map<String, List<String>>  aHeaderFields) {
		super();
		fRequest = aRequest;
		fResponseCode = aResponseCode;
		fResponseMessage = aResponseMessage;
		fProcesedStream = aProcesedStream;
		fHeaderFields = aHeaderFields;
	}
	
	
	public QeRequest getRequest() {
		return fRequest;
	}


	public int getResponseCode() {
		return fResponseCode;
	}


	public String getResponseMessage() {
		return fResponseMessage;
	}


	public Object getProcesedStream() {
		return fProcesedStream;
	}


	public Map<String, List<String>> getHeaderFields() {
		return fHeaderFields;
	}
}
