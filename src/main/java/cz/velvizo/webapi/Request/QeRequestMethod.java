package cz.velvizo.webapi.Request;

/**
 * HTTP method of a request; toString() gives the verb that is sent.
 */
public enum QeRequestMethod {
	GET,
	POST,
	PUT,
	DELETE
}
