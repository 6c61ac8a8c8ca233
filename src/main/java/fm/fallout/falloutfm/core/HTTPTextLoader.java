package fm.fallout.falloutfm.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Вспомогательный класс, для загрузки строки из сети
 */
public class HTTPTextLoader {

    private class LoadTask extends AsyncTask<String, Void, String> {
        private final String IO_ERROR = "ioError";
        @Override
        protected String doInBackground(String... urls) {

            // Returned when loadUrl throws, which can only happen when closing the stream.
            String result = IO_ERROR;

            try {
                result = loadUrl(urls[0]);
            } catch (IOException e) {
                // Исключение только для информации
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            loading = false;

            // loadUrl failed and kept its message for the listener
            if(result == null){
                if(listener != null) listener.OnLoadError(HTTPTextLoaderMessages.LOADING_ERROR, HTTPTextLoader.this, errorMessage);
                return;
            }

            if(result.equals(IO_ERROR)){
                if(listener != null) listener.OnLoadError(HTTPTextLoaderMessages.LOADING_ERROR, HTTPTextLoader.this, IO_ERROR);
            }else{
                responseText = result;
                if(listener != null) listener.OnLoadSuccess(HTTPTextLoader.this);
            }

        }
    }

    public String getUrl() {
        return url;
    }

    public String getResponseText() {
        return responseText;
    }

    public boolean isLoading() {
        return loading;
    }

    public enum HTTPTextLoaderMessages {
        DISCONECTED_FROM_THE_NETWORK,
        LOADING_ERROR
    }

    public interface LoaderListener {
        void OnLoadSuccess(HTTPTextLoader sender);
        void OnLoadError(HTTPTextLoaderMessages error, HTTPTextLoader sender, String message);
    }

    private Context mainContext;
    private String url;
    private LoaderListener listener;
    private String responseText;
    private boolean loading;
    private String errorMessage;

    public HTTPTextLoader(Context context, LoaderListener listener){
        this.listener = listener;
        mainContext = context;
    }

    /**
     * With no active connected network, OnLoadError fires synchronously with a null message,
     * before load returns.
     */
    public void load(String url){

        this.url = url;

        ConnectivityManager connMgr = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            new LoadTask().execute(url);
        } else {
            // display error
            if(listener != null) listener.OnLoadError(HTTPTextLoaderMessages.DISCONECTED_FROM_THE_NETWORK, this, null);
        }

    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private String loadUrl(String urlLink) throws IOException {
        InputStream is = null;
        // The response is read up to 1000 chars at a time, to its end.
        int len = 1000;
        String responseText = null;

        try {
            loading = true;

            URL url = new URL(urlLink);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // Forces the request. For an error status, getInputStream throws, which lands in the
            // catch below as LOADING_ERROR.
            conn.getResponseCode();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            responseText = readResponse(is, len);

        }catch(Exception exc) {
            // This runs on the worker thread, so the message is kept and null is returned to
            // onPostExecute, which tells the listener on the main thread.
            loading = false;
            errorMessage = exc.getMessage();
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return responseText;

    }

    // Reads an InputStream and converts it to a String.
    private String readResponse(InputStream stream, int len)
            throws IOException, UnsupportedEncodingException {
        Reader reader;
        // Decoded as UTF-8 whatever the response headers say.
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        StringBuilder text = new StringBuilder();
        for (int count; (count = reader.read(buffer)) != -1; )
            text.append(buffer, 0, count);
        return text.toString();
    }
}
