/*
 * One row of the station list, showing an arrow that marks the active stream, a title, and a line
 * with the current artist and track. Text and arrow state are cached in fields, so values set
 * before the child views are bound are applied once they are. onFinishInflate and onSizeChanged
 * both re-bind the children and re-apply that cache. On attach the row finds its parent
 * LinearLayout and that layout's ScrollView, and onSizeChanged scales the arrow and text from the
 * scroll view's measured size.
 */
package fm.fallout.falloutfm.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fm.fallout.falloutfm.R;
import fm.fallout.falloutfm.core.Stream;

public class StreamView extends LinearLayout {

    private ImageView selectingArrow;
    private TextView titleTextView;
    private TextView descrTextView;
    /**
     * An empty string means not set: onFinishInflate and onSizeChanged skip empty text and keep
     * whatever the layout defines.
     */
    private String titleText = "";
    private String descrText = "";
    /**
     * Cached arrow state, re-applied whenever the children are re-bound.
     */
    private boolean selectingArrowVisibility;
    private String streamURL;
    private int streamIndex;
    private LinearLayout layout;
    private ScrollView parentScrollView;
    private Stream stream;

    public StreamView(Context context) {
        super(context);
        initializeViews(context);
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }


    public StreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stream_view, this);
        // Rows are built in code, where no inflation of this view calls onFinishInflate, so the
        // child views are bound here, before the first measure.
        onFinishInflate();


    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectingArrow = findViewById(R.id.stream_selecting_arrow);
        titleTextView = findViewById(R.id.stream_title_text);
        descrTextView = findViewById(R.id.stream_description_text);

        selectingArrow.setVisibility(selectingArrowVisibility ? VISIBLE : INVISIBLE);


        if(!titleText.isEmpty())
            titleTextView.setText(titleText);

        if(!descrText.isEmpty())
            descrTextView.setText(descrText);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The row must sit in a LinearLayout placed directly inside a ScrollView; any other parent
        // chain fails the casts here.
        layout = (LinearLayout)getParent();

        parentScrollView = (ScrollView)layout.getParent();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Children are re-bound and the cached state re-applied before sizing, so the row is
        // complete even if the earlier binding missed.
        selectingArrow = findViewById(R.id.stream_selecting_arrow);
        titleTextView = findViewById(R.id.stream_title_text);
        descrTextView = findViewById(R.id.stream_description_text);

        selectingArrow.setVisibility(selectingArrowVisibility ? VISIBLE : INVISIBLE);

        if(!titleText.isEmpty())
            titleTextView.setText(titleText);

        if(!descrText.isEmpty())
            descrTextView.setText(descrText);

        super.onSizeChanged(w, h, oldw, oldh);

        // Sizes are derived from the enclosing scroll view
        int width = parentScrollView.getMeasuredWidth();
        int height = parentScrollView.getMeasuredHeight();

        if(selectingArrow != null){
            ViewGroup.LayoutParams params = selectingArrow.getLayoutParams();
            // Example: a 1000x1500 px scroll view gives a 50x120 px arrow and both texts 67 px
            // (1500 × 0.0449 = 67.35, truncated). Each text's minimum height is set to that same
            // 67 px.
            params.width = (int)(width * 0.05);
            params.height = (int)(height * 0.08);
            selectingArrow.setLayoutParams(params);
        }

        if(titleTextView != null){
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.0449));
            // The minimum height is read back from the size just set, so the text view is always
            // at least one text size tall.
            titleTextView.setMinHeight((int)titleTextView.getTextSize());
        }

        if(descrTextView != null){
            descrTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.0449));
            descrTextView.setMinHeight((int)descrTextView.getTextSize());
        }
    }



    /**
     * Updates the view when it is bound and always caches the value, so a later re-bind shows it.
     */
    public void setTitleText(final String titleText) {

        if(titleTextView != null)
            titleTextView.setText(titleText);
        this.titleText = titleText;
    }


    public void setDescriptionText(final String descrText) {
        if(descrTextView != null)
            descrTextView.setText(descrText);
        this.descrText = descrText;
    }

    /**
     * setStream must come first, because the selection is also written to the Stream.
     */
    public void setActive(boolean active){


        if(selectingArrow != null)
            selectingArrow.setVisibility(active ? VISIBLE : INVISIBLE);
        selectingArrowVisibility = active;
        stream.setActive(active);

    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public void setStreamIndex(int streamIndex) {
        this.streamIndex = streamIndex;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStream(Stream stream){
        this.stream = stream;
        streamURL = stream.getStreamURL();
        setTitleText(stream.getStreamName());
        // The description joins artist and title with a spaced dash, as in "Artist - Song".
        setDescriptionText(stream.getCurrentArtist() + " - " + stream.getCurrentTitle());
    }

    public Stream getStream(){
        return stream;
    }

}
