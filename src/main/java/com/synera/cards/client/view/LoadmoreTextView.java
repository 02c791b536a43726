/*
 * Cuts long text to a set number of lines and ends it with a gray, tappable read-more label from
 * resources. Every setText sets the limit to 4 and registers a one-shot global layout listener.
 * Once the layout knows the line count, onGlobalLayout cuts the text, appends the label and sets
 * the result again, styled through styleReadMore. That setText registers the listener again, so
 * another pass follows each rewrite.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.synera.cards.yaowarat.R;

@SuppressWarnings("deprecation")
public class LoadmoreTextView extends AppCompatTextView implements
		ViewTreeObserver.OnGlobalLayoutListener {

	private int collapsedLines = 0;

	public LoadmoreTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadmoreTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The click span has an empty handler and hides the underline. The size span keeps the label
	 * at 1x, and the color span makes it light gray.
	 */
	private SpannableStringBuilder styleReadMore(final String mCompleteText,
			final String readMore) {
		final SpannableStringBuilder mBuildr = new SpannableStringBuilder(
				mCompleteText);
		// Spans are added only when the label occurs. lastIndexOf finds the last occurrence, so
		// the appended label is the part styled.
		if (mCompleteText.contains(readMore)) {
			final int labelStart = mCompleteText.lastIndexOf(readMore);
			final ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(final View widget) {
				}

				@Override
				public void updateDrawState(final TextPaint ds) {
					ds.setUnderlineText(false);
				}
			};

			mBuildr.setSpan(clickableSpan, labelStart,
					labelStart + readMore.length(), 0);

			final RelativeSizeSpan labelSizeSpan = new RelativeSizeSpan(1f);
			mBuildr.setSpan(labelSizeSpan, labelStart,
					labelStart + readMore.length(), 0);

			final ForegroundColorSpan fcs = new ForegroundColorSpan(
					Color.LTGRAY);
			mBuildr.setSpan(fcs, labelStart,
					labelStart + readMore.length(), 0);
		}
		return mBuildr;
	}

	public void setCollapsedLines(final int lines) {
		collapsedLines = lines;
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {

		final String readMore = getContext().getString(R.string.readmore);
		// Removed first so each registration gives one pass; the setText calls below add the
		// listener back.
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
		final int lineCount = getLineCount();
		// Applies only when the text runs past the limit; a limit of 0 turns this branch off.
		if (collapsedLines > 0 && getLineCount() > collapsedLines) {

			final int lineEndIndex = getLayout().getLineEnd(collapsedLines - 1);
			if (!getText().toString().isEmpty()) {
				final String text = getText()
						.subSequence(0, Math.max(0, lineEndIndex - readMore.length() + 1))
						+ " " + readMore;
				setText(text);
				// LinkMovementMethod lets the ClickableSpan receive taps. The second setText
				// replaces the plain text with the styled spannable.
				setMovementMethod(LinkMovementMethod.getInstance());
				setText(styleReadMore(getText().toString(), readMore),
						TextView.BufferType.SPANNABLE);
			}

		} else if (collapsedLines == lineCount && getLayout() != null) {
			if (getLayout().getEllipsisCount(lineCount - 1) > 0) {
				final int lineEndIndex = getLayout().getLineEnd(
						collapsedLines - 1);
				final String text = getText()
						.subSequence(0, Math.max(0, lineEndIndex - readMore.length() + 1))
						+ " " + readMore;
				setText(text);
				setMovementMethod(LinkMovementMethod.getInstance());
				setText(styleReadMore(getText().toString(), readMore),
						TextView.BufferType.SPANNABLE);
			}
		}
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
		super.setText(text, type);
		// Any setText resets collapsedLines to 4 and schedules another pass, so setCollapsedLines
		// must be called after the text is set. The listener is removed first, so repeated calls
		// keep it registered once instead of piling up.
		collapsedLines = 4;
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
}
