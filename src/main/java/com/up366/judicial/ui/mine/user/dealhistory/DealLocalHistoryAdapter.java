/*
 * Turns the flat Product list built by DealLocalHistoryActivity into list rows. Every row inflates
 * the same layout, which holds both a date header part and a transaction part. getView shows one
 * part or the other according to the product's time label flag and fills the text through a holder
 * cached in the view's tag. setOrderDetails swaps in the given list reference and asks the list to
 * redraw.
 */
package com.up366.judicial.ui.mine.user.dealhistory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.up366.common.log.Logger;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.db.model.mine.Product;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DealLocalHistoryAdapter extends BaseAdapter {


    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Starts empty, so getCount returns 0 before setOrderDetails. It is replaced by assignment, so
     * later changes the caller makes to the list show here after a redraw.
     */
    private List<Product> products = new ArrayList<Product>();

    public DealLocalHistoryAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids are not tied to any particular Product across
        // reloads.
        return i;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Product product = products.get(i);
        final DealItemHolder itemHolder;
        // A recycled view already has its holder in the tag, which avoids a second inflate and
        // injection.
        if (view == null) {
            // With a null parent, the root's layout_ attributes are not applied by this call.
            view = inflater.inflate(R.layout.deal_listview_item_layout, null);
            itemHolder = new DealItemHolder(view);
            view.setTag(itemHolder);
        } else {
            itemHolder = (DealItemHolder) view.getTag();
        }
        // An unparsable create time is logged and shown as it came.
        try {
            itemHolder.timeTitle.setText(TimeUtils.formatOrderHistorySecondsAccount(product.getCreate_on()));
        } catch (ParseException e) {
            Logger.debug(e.getMessage());
            itemHolder.timeTitle.setText(product.getCreate_on());
        }

        // Type 10 rows show the order's whole money amount as a top-up. Other rows show only that
        // product's price.
        if (product.getTypes() == 10) {
            itemHolder.dealType.setText("入");
            itemHolder.dealType.setBackgroundResource(R.drawable.real_bg_of_in);
            itemHolder.accout.setText("充值"
                    + String.format("%.2f", product.getMoney_amount()) + "元");
        } else {
            itemHolder.dealType.setText("出");
            itemHolder.dealType.setBackgroundResource(R.drawable.real_bg_of_out);
            itemHolder.accout.setText("花费"
                    + String.format("%.2f", product.getProduct_price()) + "元");
        }

        // The balance is the value the activity computed for this row.
        itemHolder.userAccount.setText("余额:"
                + String.format("%.2f", product.getBalance()) + "元");
        itemHolder.productName.setText(product.getProduct_name());

        // Both parts are set every time, because a recycled view may still show the other row
        // kind.
        if (product.getTime_label()) {
            itemHolder.titleContent.setVisibility(View.VISIBLE);
            itemHolder.normalContent.setVisibility(View.GONE);
        } else {
            itemHolder.titleContent.setVisibility(View.GONE);
            itemHolder.normalContent.setVisibility(View.VISIBLE);
        }


        return view;
    }

    public List<Product> getOrderDetails() {
        return products;
    }

    public void setOrderDetails(List<Product> products) {
        // A null argument keeps the current list, but the list is still told to redraw.
        if (products != null) {
            this.products = products;
        }
        notifyDataSetChanged();
    }

    /**
     * The fields are bound by ViewUtils.inject against the inflated item view in the constructor.
     */
    private static class DealItemHolder {

        @ViewInject(R.id.deal_listview_text_item_layout_text)
        TextView timeTitle;

        @ViewInject(R.id.deal_listview_item_title)
        TextView accout;

        @ViewInject(R.id.deal_listview_item_type)
        TextView dealType;

        @ViewInject(R.id.deal_listview_item_subtitle)
        TextView productName;

        @ViewInject(R.id.deal_listview_item_account)
        TextView userAccount;

        @ViewInject(R.id.deal_listview_normal_item)
        View normalContent;

        @ViewInject(R.id.deal_listview_title_item)
        View titleContent;

        public DealItemHolder(View itemView) {
            ViewUtils.inject(this, itemView);
        }
    }
}
