/*
 * Starts an asynchronous SOAP call on a background task.
 */
package app.soap;

public final class SoapRequest {

    public String url;
    public String namespace;

    public static void invoke(String url, String methodName, SoapResponseCallback callback, Object... params) {
        SoapRequest config = new SoapRequest();
        config.url = url;
        // A URL ending /svc/Op.asmx gives a namespace ending /svc/; a URL with no slash gives an
        // empty namespace.
        config.namespace = url.substring(0, url.lastIndexOf("/") + 1);
        SoapCallTask task = new SoapCallTask(config, methodName, callback);
        task.execute(params);
    }

}
