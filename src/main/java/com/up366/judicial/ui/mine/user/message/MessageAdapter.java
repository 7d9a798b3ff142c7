/*
 * Backs the message ListView: holds the list, the edit flag and an unread icon, and binds each row
 * to a plain-text preview of the body, the subject, the date and a checkbox. Unread rows get the
 * icon and bold text. The activity replaces or prunes the list and flips the flag; setEditMode
 * does not notify, so callers call notifyDataSetChanged themselves.
 */
package com.up366.judicial.ui.mine.user.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.db.model.mine.Messages;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<Messages> messagesList = new ArrayList<Messages>();
	private boolean editMode = false;
	/**
	 * setCompoundDrawables draws with the drawable's own bounds, so the constructor sets them to
	 * the minimum size once.
	 */
	private final Drawable state;

	public MessageAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		state = context.getResources().getDrawable(R.drawable.new_message);
		state.setBounds(0, 0, state.getMinimumWidth(), state.getMinimumHeight());
	}

	public void appendList(ArrayList<Messages> messagesList){
		this.messagesList.addAll(messagesList);
		notifyDataSetChanged();
	}

    public void setMessagesList(List<Messages> messagesList) {
        // Stores the caller's reference, so removeAll in deleteMessagesFromList also changes the
        // caller's list.
        this.messagesList = messagesList;
        notifyDataSetChanged();
    }

	public ArrayList<Messages> getMessagesList() {
		// The cast holds only while the stored list is an ArrayList; the initial one is, and any
		// list passed to setMessagesList must be one too, or this throws ClassCastException.
		return (ArrayList<Messages>) messagesList;
	}
	public void deleteMessagesFromList(ArrayList<Messages> messageList){
		messagesList.removeAll(messageList);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return messagesList.size();
	}

	@Override
	public Object getItem(int i) {
		return messagesList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The row position doubles as the item id.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		MessageItemHolder holder;
		// Inflates a row and its holder only when no view is recycled; otherwise it reuses the
		// holder kept in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.message_list_view_row, null);
			holder = new MessageItemHolder(view);
			view.setTag(holder);
		} else {
			holder = (MessageItemHolder) view.getTag();
		}

		Messages messages = messagesList.get(i);
		if (messages != null) {
			String content = messages.getBody();
			// A null body becomes empty so the strip below always has a string; it replaces
			// script, link and style elements, then any other tag, then collapses runs of spaces,
			// e.g. "<p>Hi</p><b>x</b>" becomes " Hi x ".
			content = (content == null) ? "" : content;
			// strip tags to get a plain-text preview
			content = (((content.replaceAll("<script .*?(/>|/script>)", " "))
					.replaceAll("<link .*?(/>|/link>)", " "))
					.replaceAll("<style .*?(/>|/style>)", " "))
					.replaceAll("<.*?>", " ")
					.replaceAll(" +", " ");

			// Only text over 80 characters is cut; e.g. 100 characters become the first 80 plus
			// six dots, 86 in all.
			if (content.length() > 80) {
				content = content.substring(0, 80) + "......";
			}
			// fromHtml turns entities left after the strip, such as &amp;, into plain characters.
			holder.content.setText(Html.fromHtml(content));
			holder.title.setText(messages.getSubject());
			if (messages.getReadflag() == Messages.NO_READ) {
				holder.title.setCompoundDrawables(null, null, state, null);
			} else {
				holder.title.setCompoundDrawables(null, null, null, null);
			}


			String sendtime = messages.getSendtime();
			// A non-empty send time must be at least 10 characters long; only its first 10 are
			// shown.
			holder.date.setText(StringUtils.isEmptyOrNull(sendtime) ? "" : sendtime.substring(0, 10));
			// Both checkbox properties are set on every bind, because recycled rows keep the
			// previous row's state.
			holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
			holder.checkBox.setImageResource(messages.isChecked() ? R.drawable.cz_xz_sel : R.drawable.cz_xz_nor);
			if (messages.getReadflag() == Messages.NO_READ) {
				// Bold is set and reset on every bind for the same reason.
				holder.title.getPaint().setFakeBoldText(true);
				holder.date.getPaint().setFakeBoldText(true);
			} else {
				holder.title.getPaint().setFakeBoldText(false);
				holder.date.getPaint().setFakeBoldText(false);
			}
		}
		return view;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	private static class MessageItemHolder {
		@ViewInject(R.id.message_check_button)
		ImageView checkBox;
		@ViewInject(R.id.message_title)
		TextView title;
		@ViewInject(R.id.message_sendtime)
		TextView date;
		@ViewInject(R.id.message_content)
		TextView content;

		public MessageItemHolder(View view) {
			ViewUtils.inject(this, view);
		}
	}
}
