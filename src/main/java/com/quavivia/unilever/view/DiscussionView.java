/*
 * Shows discussion comments in a white card that holds a caps heading, a container for comment
 * bubbles and a divider. The constructor builds the fixed frame once. setDiscussions then clears
 * and refills only commentsLayout on each call. Each comment becomes a bubble with the author name
 * and the formatted creation time on one row and the italic text below.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.Discussion;
import com.quavivia.unilever.util.DateTime;

import java.util.Collection;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class DiscussionView extends FrameLayout {

    /**
     * Holds only the comment bubbles; the heading and divider sit in contentLayout, so refilling
     * this layout never removes them.
     */
    LinearLayout commentsLayout;

    public DiscussionView(Context context) {
        super(context);

        FrameLayout discussionLayout = new FrameLayout(context);
        discussionLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        // The 16 bottom margin leaves a gap below the card when it is stacked with other views.
        addView(discussionLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.START, 0, 0, 0, 16f));

        LinearLayout contentLayout = new LinearLayout(context);
        int padding = AndroidUtilities.dp(16);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        TypedValue outValue = new TypedValue();
        // resolveAttribute fills outValue.resourceId with the theme's selectableItemBackground, so
        // the card gets the platform's pressed-state feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        contentLayout.setBackgroundResource(outValue.resourceId);
        discussionLayout.addView(contentLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.START, 0, 0, 0, 0));

        TextView discussionLabel = createTitleView(R.string.AutomaticaDiscussion);
        // Replaces the padding set in createTitleView. dp(16)/2 keeps an 8dp top and adds 16dp at
        // start and end, so the heading lines up with the comments.
        discussionLabel.setPaddingRelative(padding, padding / 2, padding, 0);
        contentLayout.addView(discussionLabel, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        commentsLayout = new LinearLayout(context);
        commentsLayout.setOrientation(LinearLayout.VERTICAL);
        commentsLayout.setPadding(padding, padding / 2, padding, 0);
        contentLayout.addView(commentsLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.START, 0, 0, 0, 0));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        contentLayout.addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1, Gravity.START, 0, 12, 0, 0));
    }

    private TextView createTitleView(int title) {
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(12f);
        titleView.setAllCaps(true);
        titleView.setPaddingRelative(0, AndroidUtilities.dp(8), 0, 0);
        return titleView;
    }

    /**
     * Clears every earlier bubble first, so repeated calls never duplicate rows. An empty
     * collection leaves just the heading and divider, and a null one throws in the for-each loop.
     */
    public void setDiscussions(Collection<Discussion> discussions) {
        commentsLayout.removeAllViews();
        // The name and time views share these params. Weight 1 on both splits the row equally; on
        // a 300px row each gets 150px, with the time right-aligned in its half.
        TableLayout.LayoutParams headerParams = new TableLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);

        // Shared by every bubble, so each one gets an 8dp bottom margin and consecutive comments
        // don't touch.
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.bottomMargin = AndroidUtilities.dp(8);

        for (Discussion discussion : discussions) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setBackgroundResource(R.drawable.ticket_message);

            commentsLayout.addView(item, messageParams);

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            item.addView(row);

            TextView nameView = new TextView(getContext());
            nameView.setTextSize(12f);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            nameView.setText(discussion.name);
            row.addView(nameView, headerParams);

            TextView createdAtView = new TextView(getContext());
            createdAtView.setGravity(Gravity.END);
            createdAtView.setTextSize(12f);
            createdAtView.setText(DateTime.formattedDateTimeSeconds(discussion.createdAt));
            row.addView(createdAtView, headerParams);

            TextView textView = new TextView(getContext());
            // Lets long comment text wrap over several lines instead of being cut to one.
            textView.setSingleLine(false);
            textView.setTypeface(null, Typeface.ITALIC);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_900));
            textView.setText(discussion.text);
            item.addView(textView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.START, 0, 0, 16, 0));
        }
    }
}
