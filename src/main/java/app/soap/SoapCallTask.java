package app.soap;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public final class SoapCallTask extends AsyncTask<Object, Void, String> {

    public final SoapRequest config;
    public final String methodName;
    public final SoapResponseCallback callback;

    public SoapCallTask(SoapRequest config, String methodName, SoapResponseCallback callback) {
        this.config = config;
        this.methodName = methodName;
        this.callback = callback;
    }

    @Override
    public final String doInBackground(Object[] params) {
        String result = null;

        SoapObject rpc = new SoapObject(config.namespace, methodName);
        if (params != null) {
            int n = params.length / 2;
            // An odd count returns this text as the result, so the callback receives it like a
            // normal response.
            if (n * 2 != params.length) {
                return "error: params.length not even number";
            }
            // Parameters come as name/value pairs
            for (int i = 0; i < n; ++i) {
                // Names must be Strings. Any other type throws ClassCastException, which this
                // method does not catch.
                String k = (String) params[i * 2];
                Object o = params[i * 2 + 1];
                rpc.addProperty(k, o);
            }
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.bodyOut = rpc;
        envelope.dotNet = true;

        //创建httpTransportSE对象，传递WebService服务器地址
        HttpTransportSE httpTransportSE = new HttpTransportSE(config.url);
        // A transport failure gives null, the callback's "no answer".
        try {
            //调用webService
            httpTransportSE.call(null, envelope);
        } catch (HttpResponseException ex) {
            ex.printStackTrace();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            return null;
        }

        //使用getResponse方法获取WebService方法的返回结果
        try {
            // A response that is not a SoapPrimitive throws ClassCastException. The catch below
            // handles it and returns null.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            if (response != null) {
                //判断返回内容非空
                Log.d("SoapClient", response.toString());
                result = response.toString();
            }
        } catch (SoapFault fault) {
            Log.e("----发生错误---", fault.getMessage());
            fault.printStackTrace();

            // A fault is no result: the caller gets null, as for no answer.
            result = null;
        } catch (Exception e) {
            e.printStackTrace();

            result = null;
        }

        // Null when the call gave no response or failed.
        return result;
    }

    @Override
    public final void onPostExecute(String result) {
        if (callback != null) {
            // result is null when the call failed.
            callback.onResponse(result);
        }
    }

}
