package cz.velvizo.whatsnew;

/**
 * Build settings. The server's base URL ends in "/" and comes from the system property
 * whatsnew.server, so that a run points it at the server on this machine.
 */
public class Constants {

    public static final String SERVER_BASE_URL = System.getProperty("whatsnew.server", "http://localhost:8080/");
}
