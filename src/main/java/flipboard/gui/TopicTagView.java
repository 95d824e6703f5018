/*
 * A TextView whose setTopicText prefixes a hash, so "news" shows as "#news". A null topic shows as
 * "#null" through Java string concatenation.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TopicTagView extends TextView {
    public TopicTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopicText(String topic) {
        setText("#" + topic);
    }
}
