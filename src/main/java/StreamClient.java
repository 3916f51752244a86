import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Class that implements client side of a custom stream protocol.
 * 
 */
public final class StreamClient {
    /** String constant for HTTP GET method. */
    public static String httpGetMethod = "GET";

    /** String constant for HTTP POST method. */
    public static String httpPostMethod = "POST";
    
    private String userAgent;

    /** Instance of StreamClient. */
    private static StreamClient instance = new StreamClient();

    /** Whether requests may be sent over HTTP when no stream connection is open. */
    public boolean httpEnabled = false;
    /** Address opened by connect(). */
    public String url;
    public String serviceHost;
    public String username;
    public String password;
    /** Counter used to generate unique request IDs */
    private int requestCounter = 0;

    /** Stream connection to the provider and its input and output streams */
    private StreamConnection streamConnection;
    private InputStream inputStream;
    private OutputStream outputStream;

    /** Response timeout in milliseconds */
    private int timeout = 60000;

    /** Helper table to synchronize threads at exchanging one request and response */
    private Hashtable pendingRequests = new Hashtable();
    private Hashtable responses = new Hashtable();

    /** Connection polling timer */
    private Timer timer = null;
    /** Time period between two polling calls */
    private int pollPeriod = 10000;

    /** Count total of bytes sent and received via connection */
    public int bytesSent = 0;
    public int bytesReceived = 0;

    /**
     * The user agent is built once from the platform profile and configuration properties. A
     * missing property is appended as the text "null" by string concatenation.
     */
    private StreamClient() {
        // Compose user agent from java me profile and configuration
        userAgent = "Profile/";
        userAgent += System.getProperty("microedition.profiles");
        userAgent += " Configuration/";
        userAgent += System.getProperty("microedition.configuration");
    }
    
    /**
     * Provides the instance of StreamClient.
     *
     * @return Instance of StreamClient.
     */
    public static StreamClient getInstance() {
        // There is one shared instance, so the connection, pending tables, counters and
        // credentials are common to all callers.
        return instance;
    }

    /**
     * Establishes a connection to provider.
     * Connection errors are printed, lead to a disconnect and are passed on.
     *
     *@throws IOException If the I/O error has occurred.
     */
    public synchronized void connect() throws IOException {
        // An existing connection is refused before the block below, so it stays open. Every
        // IOException raised in the block disconnects and is passed on to the caller.
        if (isConnected()) {
            throw new IOException("Connected. Disconect first");
        }
        try {
            // This is not an IOException, so it escapes the handler below and reaches the caller
            // before anything is opened.
            if (url == null) {
                throw new NullPointerException();
            }

            // Both streams must exist before the reader thread starts, since the thread reads
            // inputStream straight away.
            streamConnection =  (StreamConnection) Connector.open(url);
            inputStream = streamConnection.openInputStream();
            outputStream = streamConnection.openOutputStream();

            // Open the reader thread
            startReader();
            // Start the polling timer
            startTimer();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            disconnect();
            throw ioe;
        }
    }

    /** Starts polling timer */
    private void startTimer() {
        // The task does nothing on each run. Only the timer thread exists until clearPending()
        // cancels it.
        TimerTask pollingTask = new TimerTask() {
            public final void run() {
                // No-op polling task
            }
        };
        
        // Schedule polling task
        timer = new Timer();
        // The first run comes after pollPeriod milliseconds, then one every pollPeriod, which is
        // 10000 ms by default.
        timer.schedule(pollingTask, pollPeriod, pollPeriod);
    }

    /**
     * Checks is the connected established with provider.
     *
     * @return     True if connection established, otherwise false.
     */
    public synchronized boolean isConnected() {
        // Connection state is tracked only by streamConnection; the stream fields are not
        // consulted.
        if(streamConnection != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Terminates the connection with provider and frees used resources.
     */
    public synchronized void disconnect() {
        // Clear pending requests
        clearPending();

        if (isConnected()) {
            try {
                // Close socket connection
                if (streamConnection != null) {
                    streamConnection.close();
                    streamConnection = null;
                }

                // Close the input stream
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }

                // Close the output stream
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // This ensures isConnected() reports false even when one of the close calls above
            // threw.
            streamConnection = null;
        }
    }

    /**
     * Generates unique ID for networking process requests/responses.
     * Used for processing.
     *
     * @return    Unique id in string format.
     */
    private synchronized String nextRequestId() {
        // The id is the current time in hex followed by two hex digits of the counter. For
        // example, time 0x18a and counter 5 give "18a05".
        StringBuffer id = new StringBuffer();
        id.append(Long.toString(System.currentTimeMillis(), 16));
        // Pads counter values 0 to 15 to two hex digits so the counter part keeps a fixed width.
        if (requestCounter < 16) {
            id.append(0);
        }
        id.append(Integer.toHexString(requestCounter));
        // The counter wraps after 255, so an id repeats only if 256 ids are made within one
        // millisecond.
        requestCounter = (requestCounter + 1) % 256;
        return id.toString();
    }

    /**
     * Stops the polling timer and clears all elements requested but not processed.
     *
     * Waiting threads are woken up and fail with a canceled I/O operation.
     */
    public synchronized void clearPending() {
        // Stop the polling timer
        if(timer != null) {
            timer.cancel();
        }
        timer = null;

        // Remove pending request and releases waiting threads
        Enumeration elements = pendingRequests.elements();
        pendingRequests.clear();
        responses.clear();
        while (elements.hasMoreElements()) {
            Object element = elements.nextElement();
            // Senders wait on the request message stored as the value. Waking them after both
            // tables are emptied makes sendAndWait report a canceled operation.
            synchronized (element) {
                element.notifyAll();
            }
        }
    }


    /**
     * Sets the value of timeout for waiting on responses.
     *
     * @param timeout 	Timeout in miliseconds
     * @throws IllegalArgumentException   If timeout is negative value
     */
    public synchronized void setTimeout(int timeout) {
        // Zero is accepted; Object.wait(0) waits without a time limit until notified.
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout can't be negative");
        }
        this.timeout = timeout;
    }

    /** Starts thread for reading responses from provider. */
    private void startReader() {
        // The thread ends when the input stream reaches its end or a read fails.
        Thread readerThread = new Thread() {
            public final void run() {
                runReadLoop(StreamClient.this);
            }
        };
        readerThread.start();
    }

    /** Reads responses from provider. Running on separate thread. */
    private void readResponses() {
        try {
            StringBuffer cache = new StringBuffer(); 
            int symbol;
            // Frames have the form "id,body;". Each byte is taken as one char, so bodies must use
            // single-byte characters and must not contain ';'.
            while((symbol = inputStream.read()) != -1) {
                bytesReceived++;
                // Token separator
                if(symbol == ';') {
                    String message = cache.toString();
                    // Used for splitting response ID and response body
                    int coma = message.indexOf(',');
                    // A frame without a comma is dropped.
                    if(coma != -1) {
                        String id = message.substring(0, coma);
                        String body = message.substring(coma+1);

                        // Searching for threads waiting for this response
                        String item = (String)pendingRequests.get(id);
                        // Responses whose id is no longer pending, for example after a timeout,
                        // are discarded.
                        if (item != null) {
                            // The body is stored before notifying so the woken sender finds it.
                            responses.put(id, body);
                            // The sender waits on this same message object, so this lock matches
                            // its wait.
                            synchronized(item) {
                                // Awake waiting thread
                                item.notifyAll();
                                // Remove this request
                                pendingRequests.remove(id);
                            }
                        }
                    }

                    // Delete content from token to the end
                    cache.delete(0, cache.length());
                } else {
                    // Append character to cache StringBuffer
                    cache.append((char)symbol);
                }
            }
            // The provider closed the stream: the link is gone, as after a read error.
            disconnect();
        } catch(IOException ioe) {
            // disconnect() also empties the pending table and notifies waiting senders.
            ioe.printStackTrace();
            // Close all stream that are open and make
            // streamConnection parameter null
            disconnect();
        }

    }

    /**
     * Sends messages to the provider and waits for a response to exchange data.
     *
     *@param message       Message to send to the provider.
     *@param timeout       Time to wait for responsed for the message sent.
     *@return              Response message sent from provider.
     *@throws IOException  If the I/O error has occurred.
     */
    private String sendAndWait(String message, long timeout) throws IOException {
        // Generate and get request ID
        String id = nextRequestId();
        // The id is registered before writing, so a reply that arrives straight after the write
        // can still be matched.
        try {
            // Send message to socket
            pendingRequests.put(id, message);

            // The message lock is held from before the write until wait() releases it, so the
            // reader cannot notify before this thread is waiting.
            synchronized(message) {
                // Serializes frames from concurrent senders so their bytes do not interleave on
                // the stream.
                synchronized(outputStream) {
                    // Send request ID, separator, message, token end
                    outputStream.write(id.getBytes());
                    outputStream.write(',');
                    outputStream.write(message.getBytes());
                    outputStream.write(';');
                    outputStream.flush();
                }
                // Adds two bytes for the ',' and ';' separators. Id "18a05" with a 10-byte message
                // counts 17.
                bytesSent += id.getBytes().length + message.getBytes().length + 2;

                // wait() returns on notify, when the timeout expires, or spuriously; the tables
                // decide which case applies.
                message.wait(timeout);

                // Check if the request is received
                if (!responses.containsKey(id) && !pendingRequests.containsKey(id)) {
                    throw new InterruptedIOException("I/O Operation canceled");
                }
            }

            // Return the response
            String response = (String)responses.get(id);
            // No response after waiting means the request was still pending when time ran out.
            if (response == null) {
                throw new InterruptedIOException("I/O Operation timeout");
            }
            return response;
        } catch(InterruptedException ie) {
            ie.printStackTrace();
            throw new IOException(ie.getMessage());
        } finally {
            // Delete from all tables current request ID
            responses.remove(id);
            pendingRequests.remove(id);

        }
    }

    /**
     * Sends initial requests to provider.
     * 
     *@param serviceName              Requested service name.
     *@param operationName            Requested operation name.
     *@param arguments                Request arguments.
     *@return                         Decoded response.
     *@throws IOException             If the I/O error has occurred.
     *@throws HttpException           If the requested resource was not found.
     */
    public final byte[] request(String serviceName, String operationName, byte[] arguments) throws IOException, HttpException {
        // Do the service request
        byte[] responseBody;
        // The stream connection takes precedence. HTTP is used only without it, and only when
        // httpEnabled is set.
        if(isConnected()) {
            // Use StreamService
            responseBody = sendRequest(serviceName, operationName, arguments, timeout);
        } else {
            // If not connected use HttpService
            responseBody = httpRequest(serviceName, operationName, arguments);
        }

        return responseBody;
    }

    /**
     * Sends the message with some arguments to the provider on specific service and operation.
     *
     *@param serviceName         Service provided by provider.
     *@param operationName       Requested operation name.
     *@param arguments           Message arguments.
     *@param timeout             Time to wait for response after the message is sent.
     *@return                    Response message in the byte array.
     *@throws IOException        If the I/O error has occurred.
     *@throws HttpException      If the HTTP error has occurred.
     */
    private byte[] sendRequest(String serviceName, String operationName, byte[] arguments, long timeout) throws IOException, HttpException {
        try {
            // Compose standard header
            String header = serviceName + ',' + operationName + ',';
            // Compose arguments
            String body = header;
            // The request body is "service,operation,args" with args in Base64. Without arguments
            // it ends with the comma.
            if(arguments != null) {
                String args = String.valueOf(Base64.encode(arguments));
                body = body + args;
            }
            // Send request of composed header and arguments
            // Wait response with the same ID
            String response = sendAndWait(body, timeout);

            // Parse response for error code
            int coma = response.indexOf(',');
            // The response is "code,Base64 body". Code "0" means success; any other code carries
            // error text in the body.
            if(coma != -1) {
                String errorCode = response.substring(0, coma);
                String errorMessage = response.substring(coma+1);

                // Decode the message body
                byte[] responseBody = Base64.decode(errorMessage);

                // Check if there is an error on server side
                if(!errorCode.equals("0")) {
                    // Error text starting with "404" maps to HttpException; any other error text
                    // maps to IOException.
                    if(new String(responseBody).startsWith("404")) {
                        throw new HttpException(new String(responseBody));
                    } else {
                        throw new IOException(new String(responseBody));
                    }
                }

                return responseBody;
            }
        } catch (IOException ioe) {
            // Rewrapping turns every IOException, including the InterruptedIOException for a
            // timeout or cancel, into a plain IOException with the same message.
            throw new IOException(ioe.getMessage());
        }

        // Reached only when the response holds no comma.
        throw new IllegalArgumentException();
    }

    /**
     * Sends HTTP request to provider with query for specific service and operation.
     *
     *@param serviceName              Requested service name.
     *@param operationName            Requested operation name.
     *@param arguments                Arguments.
     *@return                         Response message from provider.
     *@throws IOException             If the I/O error has occurred.
     *@throws HttpException           If the requested resource was not found.
     */
    private byte[] httpRequest(String serviceName, String operationName, byte[] arguments) throws IOException, HttpException {
        // Check first if httpService is enabled
        if (!httpEnabled) {
            throw new IOException("Http not enabled");
        }
        
        // Make HTTP connection use READ_WRITE mode
        HttpConnection con = (HttpConnection) Connector.open(serviceName, Connector.READ_WRITE, true);

        con.setRequestMethod(operationName);
        con.setRequestProperty("User-Agent", userAgent);
        con.setRequestProperty("Connection", "close");
        con.setRequestProperty("Cache-Control", "no-transform");
        // Set Authorization headers if necessary
        if(username != null && username.length() != 0 &&
            password != null && password.length() != 0) {
            // This header is sent only when both username and password are non-empty.
            con.setRequestProperty("Authorization", "Basic " +
                String.valueOf(Base64.encode(new StringBuffer().append(username).append(':').
                append(password).toString().
                getBytes())));
        }

        // Form-urlencoded type is set for using POST method
        if(operationName.equals(httpPostMethod)) {
            // Only the content type is set here; arguments are written as given, not encoded.
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        if(arguments != null) {
            // No body is written when arguments is null.
            OutputStream os = con.openOutputStream();
            os.write(arguments);
            os.close();
        }

        // Check for response header is OK
        int code = con.getResponseCode();
        if(code == HttpConnection.HTTP_OK) {
            // Read the response body
            InputStream dis = con.openInputStream();
            // getLength() returns -1 when the length is unknown, and the loop then reads until end
            // of stream.
            long length = con.getLength();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            while (length < 0 || buffer.size() < length) {
                int toRead = chunk.length;
                // Never requests more than the bytes still declared. For example, a length of 2500
                // is read as 1024, 1024 and 452.
                if (length >= 0 && length - buffer.size() < toRead) {
                    toRead = (int)(length - buffer.size());
                }
                int count;
                try {
                    count = dis.read(chunk, 0, toRead);
                } catch (IOException ioe) {
                    dis.close();
                    con.close();
                    throw ioe;
                }
                if (count == -1) {
                    break;
                }
                buffer.write(chunk, 0, count);
            }
            dis.close();
            con.close();
            // The stream ended before the declared length was reached.
            if (length >= 0 && buffer.size() < length) {
                throw new IOException("Unexpected end of response");
            }
            byte[] responseBody = buffer.toByteArray();
            // Return the response
            return responseBody;
        } else if(code == HttpConnection.HTTP_NOT_FOUND) {
            // Send HTTP 404 Exception
            String message = con.getResponseMessage();
            con.close();
            throw new HttpException(message);
        } else {
            // Send IO exception
            String message = con.getResponseMessage();
            con.close();
            throw new IOException(message);
        }
    }

    /**
     * Static method for invoking instance method.
     *
     *@param sc Instance object for StreamClient
     */
    public static void runReadLoop(StreamClient sc) {
        // Entry point for the reader thread started by startReader().
        sc.readResponses();
    }
}
