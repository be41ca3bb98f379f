/*
 * Renders one article as a scrolling vertical stack of blocks and acts as the ViewFactory that
 * HtmlParser calls back into while parsing. setText(Content) resets the stack and then builds it
 * in order: a header text block, a separator image, the shared mainFrame, the body text, a dotted
 * divider and the related-content block. During parsing, createView supplies widgets for media, ad
 * and continue-reading elements, getDrawable supplies images, and getSetting supplies settings.
 * Extra views go into mainFrame through addContent and are removed by clear. One MediaPlayer is
 * shared by audio checkboxes until releasePlayer drops it.
 */
package cynerel.text.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cynerel.model.Content;
import com.cynerel.settings.IntSettings;
import com.cynerel.settings.StringSettings;
import com.cynerel.util.LoadingIndicator;
import com.cynerel.util.NetworkUtil;

import cynerel.text.ElementType;
import cynerel.text.HtmlParser;
import cynerel.text.TextView;
import cynerel.text.method.LinkMovement;

import net.pririlor.infzmreader.CynerelReader;
import net.pririlor.infzmreader.R;

public class VerticalView extends ScrollView implements ViewFactory {
    private LinearLayout contentLayout;
    private FrameLayout mainFrame;
    Context context; 
    private CharSequence text;
    private Typeface typeface = null;
    MediaPlayer mediaPlayer = null;
    
	public VerticalView(Context context) {
		super(context);
		initViews(context);
	}
	
	public VerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
	    this.context = context;
	    // The typeface is looked up once here, and every text block built later by setText(String)
	    // uses it.
	    typeface = (Typeface) FontManager.getInstance(context).getTypefaces().get("方正兰亭黑");
	    contentLayout = new LinearLayout(context);
	    contentLayout.setOrientation(LinearLayout.VERTICAL);
	    // mainFrame is not attached here; setText(Content) inserts it between the header and the
	    // body on each render.
	    mainFrame = new FrameLayout(context);
	    addView(contentLayout);
	    this.setBackgroundColor(Color.rgb(255, 255, 255));
	}

    @Override
    public Drawable getDrawableById(int id) {
        return context.getResources().getDrawable(id);
    }

    @Override
    public View createView(ElementType type, String source) {
        View view = null;
        switch (type) {
        case Video:
            Button button = new Button(context);
            view = button;
            button.setOnClickListener(new ButtonClickListener(this, button, source));
            break;
        case Audio:
            CheckBox checkBox = new CheckBox(context);
            view = checkBox;
            Uri uri = Uri.parse(source);
            // Only the first audio source seen while no player exists gets a player; later audio
            // elements reuse it until releasePlayer sets it back to null.
            if (mediaPlayer == null)
                mediaPlayer = MediaPlayer.create(context, uri);
            checkBox.setOnCheckedChangeListener(new CheckedChangeListener(this));
            break;
        case PageInsideAd:
            view = new ImageView(context);
            break;
        case ContinueReading:
            TextView textView = new TextView(context);
            view = textView;
            textView.setText(source);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(40);
            textView.setBackgroundColor(Color.GRAY);
            textView.setOnClickListener(new TextClickListener(this, textView));
            break;
        }
        return view;
    }

    @Override
    public String getSetting(String name) {
        return StringSettings.getString(context, name);
    }

    
    /**
     * Each LoadingIndicator's timer is cancelled before removeAllViews, while the indicators can
     * still be reached as children of mainFrame.
     */
    public void clear() {
        for (int i = 0; i < mainFrame.getChildCount(); ++i) {
            if (mainFrame.getChildAt(i) instanceof LoadingIndicator) {
                ((LoadingIndicator)mainFrame.getChildAt(i)).timer.cancel();
            }
        }
        mainFrame.removeAllViews();
    }
    
    public void addContent(View view) {
        mainFrame.addView(view);
    }
    
    public void releasePlayer() {       
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);

    }

    @Override
    public Drawable getDrawable(String source) {
        // The placeholder drawable is returned at once and the download callback receives it for
        // later filling; no download starts when the file is already cached or no network is
        // available.
        UrlDrawable drawable = new UrlDrawable(context);
        drawable.source = source;
        // Download the image unless it is already cached
        if (!FileCache.getFile(source).exists() 
                && NetworkUtil.isAvailable(getContext()))
            FileCache.download(source, new DrawableLoadCallback(this, drawable));
        return drawable;
    }
    
    public void setText(Content c) {
        // Clearing first also detaches mainFrame, so adding it again below does not fail for
        // already having a parent.
        contentLayout.removeAllViews();
        String titlePrefix;
        // Subjects over 36 characters get the longTitle class; for example, a 40-character subject
        // gets class longTitle and a 36-character one gets a plain h1.
        if (c.subject.length() > 36) {
            titlePrefix = "<h1 class=\"longTitle\">" + c.subject + "</h1>";            
        } else {
            titlePrefix = "<h1>" + c.subject + "</h1>";
        }
        
        String author = "<p class=\"author\">作者：" + c.author + "</p>";
        String time = "<p class=\"update_time\">" + c.publish_time +"</p>";
        String webContent = titlePrefix+time+author;
        
        setText(webContent);
        ImageView topLine = new ImageView(context);
        topLine.setBackgroundResource(R.drawable.nldd);
        contentLayout.addView(topLine);
        contentLayout.addView(mainFrame);
        
        // The lazy [\s\S]*? match lets a style block span newlines and stops at the first closing
        // tag, so the text between two separate style blocks is kept.
        String mainText = c.fulltext.replaceAll("<style[^>]*?>[\\s\\S]*?<\\/style>", "");
        setText(mainText);
        
        RelativeLayout iVDotsLayout = new RelativeLayout(context);
        ImageView iVDots = new ImageView(context);
        iVDots.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        iVDots.setBackgroundResource(R.drawable.hrbt);
        iVDotsLayout.setGravity(Gravity.CENTER);
        iVDotsLayout.addView(iVDots);
        contentLayout.addView(iVDotsLayout);
        
        String contentRelations = "<p></p>";
        // A null or empty relations string leaves just an empty paragraph, which still adds a text
        // block.
        if (c.content_relations != null && !c.content_relations.equals("")) {
            contentRelations += "<li>继续阅读</li>" + "<division></division>";
            contentRelations += c.content_relations;
        }
        setText(contentRelations);
    }
    
    public void setText(String text) {
        // Each call overwrites this field, so after setText(Content) it holds only the last parsed
        // block.
        this.text = HtmlParser.parse(text, null, VerticalView.this);
        int p = CynerelReader.padding;
        FrameLayout layout = new FrameLayout(context);
        layout.setPadding(p, p, p, p);
        
        TextView textView = new TextView(context);
        // A value of 0 counts as unset, so the size falls back from NfontSize to MfontSize and
        // then to the app default. The value is applied through the Paint, so it is in pixels.
        int fontSize = IntSettings.getInt(context, "NfontSize");
        if (fontSize == 0)
            fontSize = IntSettings.getInt(context, "MfontSize");
        if (fontSize == 0)
            fontSize = (int) CynerelReader.defaultFontSize;
        textView.getPaint().setTextSize(fontSize);
        textView.getPaint().setTypeface(typeface);
        textView.setSpacing(CynerelReader.spacingAdd, CynerelReader.spacingMult);
        textView.setTextColor(Color.BLACK);
        textView.getPaint().setAntiAlias(true);
        textView.setText(this.text);
        textView.setMovementMethod(LinkMovement.getInstance());
        
        layout.addView(textView);
        // Each call appends a new padded block rather than replacing earlier ones.
        contentLayout.addView(layout);
    }
}
