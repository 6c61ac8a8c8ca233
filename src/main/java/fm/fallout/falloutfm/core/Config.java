/*
 * Fetches an XML config over HTTP and parses the stream list out of it, as a singleton. initialize
 * raises lock so the constructor may run; the constructor marks the class initialized and starts
 * HTTPTextLoader, whose success callback hands the response text to ConfigParseTask. That task
 * parses on a background thread, filling streams, and its onPostExecute reports OnConfigLoaded or
 * OnConfigError to the listener. A load error clears initialized so a later initialize call
 * retries; a parse failure leaves it set.
 */
package fm.fallout.falloutfm.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Описывает опции приложения (загружает список радиопотоков, возможно что-то еще)
 */
public class Config implements HTTPTextLoader.LoaderListener {

    public interface ConfigListener {
        void OnConfigLoaded();
        void OnConfigError();
    }

    /**
     * Runs parse off the main thread and turns any exception there into false, so onParseComplete
     * always receives a result and the listener hears either loaded or error.
     */
    private class ConfigParseTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... result) {
            boolean res = false;
            try{
                res = Config.this.parse(result[0]);
            }catch(Exception e){
                res = false;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Config.this.onParseComplete(result);
        }
    }

    private static Config instance;
    /**
     * True only while initialize runs the constructor, which throws when it is false, so
     * constructing Config directly fails.
     */
    private static boolean lock = false;
    /**
     * Статус инициализации
     */
    private static boolean initialized = false;

    private static String configURL = "https://radio-app.example/app/config.xml";

    private ConfigListener listener;
    private HTTPTextLoader loader;
    private ArrayList<Stream> streams;

    public Config(Context context, ConfigListener listener) throws Exception {
        if(!Config.lock)
            throw new Exception("This is singleton, use Config.initialize(context)");

        this.listener = listener;
        // Set before load(), whose error callback, even one fired at once, clears it again.
        Config.initialized = true;
        loader = new HTTPTextLoader(context, this);
        loader.load(Config.configURL);
        // Parsed entries are appended to this list, and getStreams returns this same list.
        streams = new ArrayList<Stream>();
    }

    public static void initialize(Context context, ConfigListener listener) {
        // Only the first call builds the instance, or the first after a failed load. Other calls,
        // even with a different listener, do nothing.
        if(!Config.initialized){
            lock = true;
            try {
                instance = new Config(context, listener);
            }catch (Exception e){}
            lock = false;
        }
    }

    public void OnLoadSuccess(HTTPTextLoader sender) {
        new ConfigParseTask().execute(sender.getResponseText());
    }

    public void OnLoadError(HTTPTextLoader.HTTPTextLoaderMessages error, HTTPTextLoader sender, String message) {
        Config.initialized = false;
        if(listener != null)listener.OnConfigError();
    }

    /**
     * Here we parse xml, it's possible to get exception,
     * in that case we return false;
     *
     * @param xmlString The xml string
     * @return true - if parse successful, false otherwise
     * @throws IOException
     */
    private boolean parse(final String xmlString) throws IOException {

        // The whole document is read from memory, and the reader is closed in finally whether
        // parsing succeeds or not. Any exception, including a root other than config, makes parse
        // return false; streams added before the failure stay in the list.
        Reader reader = new StringReader(xmlString);

        try {

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(reader);
            // nextTag moves to the root start tag, which readConfig then requires to be config.
            parser.nextTag();

            readConfig(parser);

            return true;

        }catch(Exception e){

            return false;

        }finally{

            reader.close();

        }

    }

    private void readConfig(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "config");

        // Walks the direct children of config until its end tag; only streams is read and every
        // other child is skipped whole. Example: <config><streams><stream
        // name="A">url</stream></streams></config> yields one Stream named A with URL "url".
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if(name.equals("streams"))
                readStreams(parser);
            else
                skip(parser);
        }

    }

    private void readStreams(XmlPullParser parser) throws IOException, XmlPullParserException {

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if(name.equals("stream")){

                String streamName = readStreamName(parser);
                // The name is read first because attributes are only available while the parser
                // sits on the stream start tag; readText then moves past it.
                String streamURL = readText(parser);
                streams.add(new Stream(streamName, streamURL));

            }else{
                skip(parser);
            }

        }

    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // With text present, nextTag leaves the parser on the stream end tag, which the loop in
        // readStreams then passes; for an empty element next() already returns that end tag and
        // the URL is "".
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private String readStreamName(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if(parser.getAttributeCount() > 0){
            // With attributes present but no name attribute, getAttributeValue returns null, so
            // the Stream name can be null; with no attributes at all it is "".
            result = parser.getAttributeValue(null, "name");
        }
        return result;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Depth counts open tags. For <a><b/></a> starting on a: b's start makes 2, b's end 1, a's
        // end 0, leaving the parser on a's end tag so the caller's loop carries on.
        int depth = 1;

        while (depth != 0) {

            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }

        }

    }

    /**
     * Runs on the main thread once the parse task is done.
     */
    private void onParseComplete(Boolean result){
        if(listener != null){
            if(result)
                listener.OnConfigLoaded();
            else
                listener.OnConfigError();
        }
    }

    public static Config getInstance(){
        // Null until initialize has built the instance.
        return instance;
    }

    public static boolean isInitialized(){
        return initialized;
    }

    public ArrayList<Stream> getStreams(){
        return streams;
    }
}
