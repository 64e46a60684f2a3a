/*
 * Runs HTTP GET and POST requests on a new thread per call and reports back through
 * NetworkListener. The four public execute methods differ only in how the body is given, and all
 * of them call execute. execute checks the URL and turns the params into a string, which a GET
 * appends as a query. It then opens the connection through getConnection, which also writes any
 * POST body, and reads the response, trying to parse it as a JSONObject. Failures map to
 * NetworkError values, with getErrorString reading the server's error text, and exactly one
 * listener callback ends each request.
 */
package com.zalvovan.pushnotification.network;

import com.zalvovan.pushnotification.util.DLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkExecutor {
    /**
     * The name is passed to setRequestMethod, and only POST enables output and writes a body.
     */
    enum Method {
        GET,
        POST,
    }

    /**
     * Selects how execute turns the params into paramString; STRING passes stringParams through
     * unchanged.
     */
    enum ParamType {
        KEY_VALUE,
        JSON,
        STRING,
    }

    /**
     * JSON_OBJECT means the response object is a JSONObject, and STRING means it is the raw text.
     */
    enum ResponseType {
        JSON_OBJECT,
        STRING,
    }

    /**
     * Callbacks run on the worker thread, except the bad-URL onError, which runs on the caller's
     * thread before any thread starts.
     */
    interface NetworkListener {
        void onSuccess(Object response, ResponseType responseType);
        void onError(String response, NetworkError networkError);
    }

    /**
     * For GET the param is appended after "?", and for POST it is written as a UTF-8 body.
     */
    public void executeString(final String url,
                              final Map<String, String> headers,
                              final String param,
                              final Method method,
                              final NetworkListener listener) {
        execute(url, headers, null, param, null, ParamType.STRING, method, listener);
    }


    /**
     * The map is turned into one JSON object string, which becomes the POST body or the GET query.
     */
    public void executeJson(final String url,
                            final Map<String, String> headers,
                            final Map<String, Object> params,
                            final Method method,
                            final NetworkListener listener) {
        execute(url, headers, params, null, null, ParamType.JSON, method, listener);
    }

    /**
     * Produces "key=value" pairs joined by "&", in the map's key order, using each value's string
     * form.
     */
    public void executeKeyValue(final String url,
                                final Map<String, String> headers,
                                final Map<String, Object> params,
                                final Method method,
                                final NetworkListener listener) {
        execute(url, headers, params, null, null, ParamType.KEY_VALUE, method, listener);
    }

    /**
     * Both params and stringParams are null, so paramString stays "" and getConnection writes the
     * bytes instead; the bytes are only sent with POST.
     */
    public void executeByteArray(final String url,
                                 final Map<String, String> headers,
                                 final byte[] byteArrayParams,
                                 final Method method,
                                 final NetworkListener listener) {
        execute(url, headers, null, null, byteArrayParams, ParamType.STRING, method, listener);
    }

    private void execute(final String url,
                         final Map<String, String> headers,
                         final Map<String, Object> params,
                         final String stringParams,
                         final byte[] byteArrayParams,
                         final ParamType paramType,
                         final Method method,
                         final NetworkListener listener) {

        if (url.isEmpty() || (!url.contains("http://") && !url.contains("https://"))) {
            DLog.d("Request URL : " + url);
            listener.onError("", NetworkError.URL_IS_WRONG);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when no connection exists or an exception is thrown before the status
                // is read.
                int responseCode = -1;

                String requestUrl = url;
                HttpURLConnection connection = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader responseBufferReader = null;

                NetworkError networkError = NetworkError.NO_ERROR;

                ResponseType responseType = ResponseType.JSON_OBJECT;
                Object responseObject = "";
                String errorString = "";

                String paramString = "";

                try {
                    // A string body comes without params.
                    if (params != null || stringParams != null) {
                        // If both inputs are null, paramString keeps its "" start value, and the
                        // byte-array path relies on that.
                        switch (paramType) {
                            case STRING:
                                paramString = stringParams;
                                break;
                            case KEY_VALUE:
                                paramString = getUrlParamKeyValue(params);
                                break;
                            case JSON:
                                paramString = getUrlParamJsonObject(params);
                                break;
                        }
                    }

                    StringBuilder logText = new StringBuilder().append("NETWORK EXECUTE ----------");
                    logText.append("\nrequestURL : ").append(requestUrl);
                    logText.append("\nparams : ").append(paramString);
                    if (byteArrayParams != null) {
                        logText.append("\nbyteArrayParamLength : ").append(byteArrayParams.length);
                    }
                    if (headers != null) {
                        logText.append("\nheaders : ").append(headers);
                    }
                    logText.append("\nmethod : ").append(method.name());
                    logText.append("\n----------");
                    DLog.d(logText.toString());

                    if (method == Method.GET && !paramString.isEmpty()) {
                        requestUrl = (requestUrl + "?" + paramString);
                    }

                    connection = getConnection(requestUrl, headers, paramString, byteArrayParams, method);
                    if (connection != null) {
                        // For a status of 400 or more, getInputStream throws an IOException, so
                        // such replies end in the generic catch as UNSUPPORTED_EXCEPTION, with
                        // getErrorString reading the error body.
                        responseCode = connection.getResponseCode();
                        inputStreamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                        responseBufferReader = new BufferedReader(inputStreamReader);

                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Lines are joined with "\n" and no trailing newline, so a two-line reply
                        // "a", "b" becomes "a\nb".
                        while ((line = responseBufferReader.readLine()) != null) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(line);
                        }
                        responseObject = sb.toString();

                        try {
                            // A reply such as "ok" or "[1,2]" fails this parse, so it stays a
                            // String and responseType switches to STRING.
                            responseObject = new JSONObject((String) responseObject);
                        } catch (JSONException e) {
                            responseType = ResponseType.STRING;
                        }
                    } else {
                        // A null connection means getConnection caught an exception while opening
                        // the connection or writing the body.
                        networkError = NetworkError.UNSUPPORTED_EXCEPTION;
                        errorString = "Connection is NUll";
                    }
                } catch (SocketTimeoutException e) {
                    // The timeout and connect catches must come before the generic Exception
                    // catch, because Java rejects a subclass catch placed after its superclass.
                    errorString = getErrorString(connection, e);
                    networkError = NetworkError.SOCKET_TIMEOUT;
                } catch (ConnectException e) {
                    errorString = getErrorString(connection, e);
                    networkError = NetworkError.NETWORK_CONNECTION_EXCEPTION;
                } catch (Exception e) {
                    errorString = getErrorString(connection, e);
                    networkError =  NetworkError.UNSUPPORTED_EXCEPTION;
                } finally {
                    try {
                        if (responseBufferReader != null) {
                            responseBufferReader.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                DLog.d("responseCode : " + responseCode + " | response : " + responseObject);

                // The listener runs only after the readers are closed and the connection is
                // disconnected, so the callback never touches a live stream.
                if (networkError == NetworkError.NO_ERROR) {
                    listener.onSuccess(responseObject, responseType);
                } else {
                    DLog.e(networkError.name() + " | " + networkError.errorMessage());
                    listener.onError(errorString, networkError);
                }
            }
        }).start();
    }

    /**
     * Reads only the first line of the error stream. It returns "" when there is no connection or
     * when reading fails, for example when getErrorStream returns null and the reader constructor
     * throws.
     */
    private String getErrorString(HttpURLConnection connection, Exception e) {
        String errorString = "";

        if (connection != null) {
            int responseCode = -1;
            String url = "";
            try {
                url = connection.getURL().toString();
                responseCode = connection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
                try {
                    errorString = br.readLine();
                } finally {
                    br.close();
                }
            } catch (Exception ie) {
                ie.printStackTrace();
            }
            DLog.e(url + " | responseCode : " + responseCode + " | " + errorString);
        }

        e.printStackTrace();
        return errorString;
    }

    /**
     * Opens the connection and, for POST, writes the body, so the request is already sent before
     * execute asks for the response code. On any exception it disconnects and returns null, and
     * execute maps that null to UNSUPPORTED_EXCEPTION.
     */
    private HttpURLConnection getConnection(final String url, final Map<String, String> headers, final String textBody, final byte[] byteBody, final Method method) {
        HttpURLConnection connection = null;

        try {
            URL urlObject = new URL(url);
            if (url.contains("https://")) {
                // An https URL gets an HttpsURLConnection, and everything else is set up the same
                // way for both kinds.
                connection = (HttpsURLConnection) urlObject.openConnection();
            } else {
                connection = (HttpURLConnection) urlObject.openConnection();
            }

            if (connection != null) {
                if (method == Method.POST) {
                    // setDoOutput(true) is needed before getOutputStream below, which would
                    // otherwise throw.
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                }
                connection.setRequestMethod(method.name());
                connection.setConnectTimeout(10000);
                connection.setAllowUserInteraction(true);

                if (headers != null) {
                    for (String key : headers.keySet()) {
                        connection.setRequestProperty(key, headers.get(key));
                    }
                }

                if (method == Method.POST) {
                    OutputStream outputStream = connection.getOutputStream();
                    // textBody is never null here, because execute passes paramString, which
                    // starts as "". A non-empty text body wins over byteBody, and byteBody is only
                    // written when the text is empty, as on the executeByteArray path.
                    if (!textBody.isEmpty()) {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                        writer.write(textBody);
                        writer.close();
                    } else if (byteBody != null) {
                        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                        dataOutputStream.write(byteBody);
                        dataOutputStream.close();
                    }
                    outputStream.flush();
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
        return connection;
    }

    /**
     * For example, {a=1, b=x} gives "a=1&b=x", and null params give "".
     */
    private String getUrlParamKeyValue(Map<String, Object> params) {
        StringBuilder outBuf = new StringBuilder();

        if (params != null) {
            for (String key : params.keySet()) {
                if (outBuf.length() > 0) {
                    outBuf.append('&');
                }
                outBuf.append(key);
                outBuf.append('=');
                outBuf.append(params.get(key));
            }
        }

        return outBuf.toString();
    }

    /**
     * A key whose value JSONObject rejects is logged and left out while the others are kept, and
     * null params give "".
     */
    private String getUrlParamJsonObject(Map<String, Object> params) {
        String jsonString = "";

        if (params != null) {
            JSONObject requestParams = new JSONObject();

            for (String key : params.keySet()) {
                try {
                    requestParams.put(key, params.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            jsonString = requestParams.toString();
        }

        return jsonString;
    }

}
