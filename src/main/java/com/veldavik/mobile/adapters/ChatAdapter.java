/*
 * Binds a list of chat messages to chat_message rows, caching each row's two TextViews in a
 * ViewHolder stored as the view tag. Each bind first picks the bubble drawable, text color and
 * left or right alignment from whether the message is the user's own, then fills in the text and
 * date. The list is held by reference, so add and clearAll change the caller's list directly.
 */
package com.veldavik.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.ChatActivity.ChatMessage;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	/**
	 * May be null, in which case getCount reports 0 and getItem returns null.
	 */
	private final List<ChatMessage> chatMessages;
	private final Activity context;

	public ChatAdapter(Activity context, List<ChatMessage> chatMessages) {
		this.context = context;
		this.chatMessages = chatMessages;
	}

	@Override
	public int getCount() {
		if (chatMessages != null) {
			return chatMessages.size();
		} else {
			return 0;
		}
	}

	@Override
	public ChatMessage getItem(int position) {
		if (chatMessages != null) {
			return chatMessages.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, not stable per message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = vi.inflate(R.layout.chat_message, parent, false);
			holder = createViewHolder(convertView);
			// The holder is stored in the tag once, at inflation, so recycled views reuse it
			// without another findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setupHolder(holder, position);

		return convertView;
	}

	private void setupHolder(ViewHolder holder, int position) {
		ChatMessage chatMessage = getItem(position);

		setAlignment(holder, chatMessage.getIsMe());
		holder.message.setText(chatMessage.getMessage());
		holder.messageInfo.setText(chatMessage.getDate());
	}

	/**
	 * Only appends to the list; rows update after the next notifyDataSetChanged, which this method
	 * does not call.
	 */
	public void add(ChatMessage message) {
		chatMessages.add(message);
	}

	public void clearAll() {
		this.chatMessages.clear();
		notifyDataSetChanged();
	}

	/**
	 * Recycled rows keep the layout params of their last message. Each branch therefore clears the
	 * opposite ALIGN_PARENT rule (addRule with 0) before adding its own; leaving both rules set
	 * would pin the view to both sides.
	 */
	private void setAlignment(ViewHolder holder, boolean isMe) {
		float scale = context.getResources().getDisplayMetrics().density;

		if ( isMe ) {
            holder.message.setBackgroundResource(R.drawable.chat_bubble_outbound);
            holder.message.setTextColor(context.getResources().getColor(R.color.chat_bubble_outbound_text_color));

            // make the bubble align right
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.message
                    .getLayoutParams();

			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Leaves a gap of 50 * density * 0.5 px on the far side, which is 25 dp. At density
			// 2.0 that is 50 px; at 1.5 it is 37 after the int cast.
			relativeParams.leftMargin = (int) (50 * scale * 0.5f);
			// Reset, since a recycled inbound row may have set a right margin.
			relativeParams.rightMargin = 0;
			holder.message.setLayoutParams(relativeParams);

			// make the timestamp align right
			relativeParams = (RelativeLayout.LayoutParams) holder.messageInfo
					.getLayoutParams();
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.messageInfo.setLayoutParams(relativeParams);
		} else {
			holder.message.setBackgroundResource(R.drawable.chat_bubble_inbound);
            holder.message.setTextColor(context.getResources().getColor(R.color.chat_bubble_inbound_text_color));

            // make the bubble align left
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.message
					.getLayoutParams();
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relativeParams.rightMargin = (int) (50 * scale * 0.5f);
			// Reset, since a recycled outbound row may have set a left margin.
			relativeParams.leftMargin = 0;
			holder.message.setLayoutParams(relativeParams);

			// make the timestamp align left
			relativeParams = (RelativeLayout.LayoutParams) holder.messageInfo
					.getLayoutParams();
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.messageInfo.setLayoutParams(relativeParams);
		}
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.message = v.findViewById(R.id.message);
		holder.messageInfo = v.findViewById(R.id.messageInfo);
		return holder;
	}

	private static class ViewHolder {
		public TextView message;
		public TextView messageInfo;
	}
}
