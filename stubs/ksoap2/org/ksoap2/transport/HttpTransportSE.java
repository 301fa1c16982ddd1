/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): posts the envelope to the service URL
 * and reads its answer.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    public final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Posts envelope.bodyOut (a SoapObject) as SOAP 1.2 and puts the answer in envelope.bodyIn: a
     * SoapPrimitive with the first value of the response element, or the SoapFault.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        // Always writes a SOAP 1.2 envelope, ignoring envelope.version and the dotNet flag, and
        // turns each property into text with String.valueOf. ksoap2 writes by version and
        // serializes nested objects.
        byte[] request = write((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"
                + (soapAction != null ? ";action=\"" + soapAction + "\"" : ""));
        connection.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        }
        try (InputStream body = in) {
            envelope.bodyIn = read(body);
        }
        if (status >= 400 && !(envelope.bodyIn instanceof SoapFault)) {
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        }
    }

    static String write(SoapObject call) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap12:Envelope xmlns:soap12=\"").append(SoapEnvelope.ENV12).append("\"><soap12:Body>")
                .append('<').append(call.name).append(" xmlns=\"").append(escape(call.namespace)).append("\">");
        for (int i = 0; i < call.propertyNames.size(); i++) {
            String name = call.propertyNames.get(i);
            xml.append('<').append(name).append('>').append(escape(String.valueOf(call.propertyValues.get(i))))
                    .append("</").append(name).append('>');
        }
        return xml.append("</").append(call.name).append("></soap12:Body></soap12:Envelope>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Object read(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        int bodyDepth = -1;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (bodyDepth < 0) {
                if ("Body".equals(parser.getName())) {
                    bodyDepth = parser.getDepth();
                }
            } else if (parser.getDepth() == bodyDepth + 1 && "Fault".equals(parser.getName())) {
                return new SoapFault(readFaultReason(parser));
            } else if (parser.getDepth() == bodyDepth + 2) {
                // Keeps only the first element inside the response, as a SoapPrimitive of its
                // text. ksoap2 parses the whole answer into a SoapObject, and getResponse returns
                // its first property.
                return new SoapPrimitive(parser.getNamespace(), parser.getName(), parser.nextText());
            }
        }
        return null;
    }

    /**
     * The reason text of a SOAP 1.2 fault (Reason/Text), or the faultstring of a SOAP 1.1 one.
     */
    static String readFaultReason(XmlPullParser parser) throws XmlPullParserException, IOException {
        int faultDepth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT && parser.getDepth() > faultDepth) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && ("Text".equals(parser.getName()) || "faultstring".equals(parser.getName()))) {
                return parser.nextText();
            }
        }
        return "SOAP fault";
    }
}
