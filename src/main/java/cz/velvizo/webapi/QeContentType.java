/*
 * Maps each allowed content type to the header value that QeRequest.setContentType writes as
 * Content-Type.
 */
package cz.velvizo.webapi;

public enum QeContentType {
	IMAGE_JPEG("image/jpeg"),
	TEXT_PLAIN("text/plain"),
	APPLICATION_JSON("application/json;charset=utf-8");
	private String fContentType;
	
    QeContentType( String contentType ) {
    	fContentType = contentType;
    }
    
    @Override
    public String toString(){
   	 return fContentType;
    }
    

};
