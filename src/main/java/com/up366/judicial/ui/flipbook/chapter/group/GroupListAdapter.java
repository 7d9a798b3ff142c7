/*
 * Supplies group rows to the list from the list last given to setData, starting empty so getCount
 * is zero until data arrives. getView reuses a recycled row and its GroupItemHolder from the tag,
 * or inflates a row and attaches a new holder. Each row is then styled by isText: text rows are
 * shorter heading rows with their own colours and a hidden state icon, while the others get the
 * normal height, the selector background and a visible icon.
 */
package com.up366.judicial.ui.flipbook.chapter.group;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.up366.judicial.R;
import com.up366.judicial.db.model.flipbook.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<GroupInfo> groupList = new ArrayList<GroupInfo>();
    Context context;
    public GroupListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 设置数据
     */
    public void setData(List<GroupInfo> groupList) {
        // The caller's list is kept by reference, not copied, so later changes to it show up at
        // the next redraw.
        this.groupList = groupList;
        notifyDataSetChanged();
    }

    /**
     * 获取所有总数
     */
    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupItemHolder groupHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_list_item, null);
            groupHolder = new GroupItemHolder(convertView);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupItemHolder) convertView.getTag();
        }
        GroupInfo groupInfo = groupList.get(position);
        groupHolder.group_name.setText(groupInfo.getGroupName());
        
        ViewGroup.LayoutParams lp = groupHolder.group_list_layout.getLayoutParams();
        // Both branches set height, text size, text colour, background and icon visibility,
        // because a recycled row may come from the other kind; a property set in one branch only
        // would keep the old row's look.
        if(groupInfo.isText()){
        	// Text rows are 11/12 of the normal height in integer pixels; for example, 120 px
        	// gives 120*11/12 = 110 px. Multiplying before dividing keeps the result exact when
        	// the height is a multiple of 12.
        	lp.height = context.getResources().getDimensionPixelSize(R.dimen.group_list_item_height)*11/12;
        	groupHolder.group_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.group_text_height_text));
        	groupHolder.group_name.setTextColor(context.getResources().getColor(R.color.group_text_text_color));
        	convertView.setBackgroundColor(context.getResources().getColor(R.color.group_text_background_color));
        	groupHolder.group_list_item_state.setVisibility(View.INVISIBLE);
        }else{
        	lp.height = context.getResources().getDimensionPixelSize(R.dimen.group_list_item_height);
        	groupHolder.group_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.group_text_height));
        	groupHolder.group_name.setTextColor(context.getResources().getColor(R.color.group_text_color));
        	convertView.setBackgroundResource(R.drawable.group_item_selector_bg);
        	groupHolder.group_list_item_state.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

}
