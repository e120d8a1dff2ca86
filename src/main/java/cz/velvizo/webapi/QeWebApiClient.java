/*
 * Keeps one client per base URL in a static map, each with its own session, and runs requests on a
 * shared thread pool. executeRequest attaches the session and the unauthorized listener to a
 * request. It then starts a background task that performs the HTTP call and hands the result back
 * to the request on the UI thread. createRequest builds text requests whose URL is this client's
 * base URL followed by the given path.
 */
package cz.velvizo.webapi;

import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;
import cz.velvizo.webapi.Request.QeRequestString;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Servisni spojeni. 
 * 
 *   V principu objekt drzi odkaz na objekt typu:
 *   
 *     - QeSession    - udrzuje stav spojeni s Web API (SSL, autentizace)
 *     
 *   Instancie tridy jsou identifikovany jejich Url.
 *  
 *
 */
public class QeWebApiClient {

    
	private static Map<String,QeWebApiClient> instances = null;

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * With 4 processors, the pool keeps 5 core threads and grows to at most 9 once the 128-slot
	 * queue is full. A task submitted when both are full is rejected.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Numbers threads from 1 upward, so the first is named WebApiAsyncTask #1.
            return new Thread(r, "WebApiAsyncTask #" + mCount.getAndIncrement());
        }
    };

    private final static BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor WEBAPI_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    
    
	private QeSession fSession;
	private String fBaseUrl;
	private QeUnauthorizedListener fUnauthorizedListener;

    /**
     * Returns the cached client for this exact string and creates it on first use. URLs that
     * differ only by a trailing slash get separate clients and sessions.
     */
    public static QeWebApiClient getInstance( String aBaseUrl ){
    	if (instances == null) {
        	instances = new HashMap<String,QeWebApiClient>();        		
    	}
    	QeWebApiClient instance = instances.get(aBaseUrl);
    	if (instance == null){
    		   instance = new QeWebApiClient(aBaseUrl);
    		   instances.put(aBaseUrl, instance);
    	}
    	return instance;
    }
    
	private QeWebApiClient( String aBaseUrl ) {
		super();
		fBaseUrl = aBaseUrl;
		fSession = new QeSession(aBaseUrl);
	}



    public String getBaseUrl(){
    	return fBaseUrl;
    }
    
    
    public QeSession getSession() {
		return fSession;
	}
	
	public void setUnauthorizedListener(QeUnauthorizedListener listener) {
		fUnauthorizedListener = listener;
	}
    
    public boolean executeRequest( QeRequest request ){
		// doInBackground Executed on a background thread 
		request.setSession(fSession);
		request.setUnauthorizedListener(fUnauthorizedListener);	
		
		new QeRetrieveFeedTask().executeOnExecutor(QeWebApiClient.WEBAPI_EXECUTOR, request);

		// Returns true once the task is submitted; HTTP and I/O failures reach the request's
		// listener instead.
		return true;
    }
    
    
    public QeRequest createRequest( String aUrl, QeRequestMethod aMethod, String aBody, QeRequestResponseListener<String,String> aResponseListener) {
        return new QeRequestString(this, aUrl,  aMethod, aBody, aResponseListener);
    }     

    public QeRequest createRequest( String aUrl, QeRequestMethod aMethod, String aBody, int requestTimeout, QeRequestResponseListener<String,String> aResponseListener) {
        return new QeRequestString(this, aUrl,  aMethod, aBody, aResponseListener, requestTimeout);
    }     
}
