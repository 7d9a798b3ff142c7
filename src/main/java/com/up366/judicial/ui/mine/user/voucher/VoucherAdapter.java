/*
 * Turns a list of Coupon records into rows of voucher_listview_item_layout. Each row keeps its
 * views in a VoucherItemHolder that xUtils injection fills once and that is stored in the view's
 * tag for reuse. VoucherActivity swaps the list through setCoupons, which never leaves it null, so
 * getCount and getView can use it directly.
 */
package com.up366.judicial.ui.mine.user.voucher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.db.model.mine.Coupon;

import java.util.ArrayList;
import java.util.List;

public class VoucherAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Starts empty, so the list can be shown before any coupons are set.
     */
    private List<Coupon> coupons = new ArrayList<Coupon>();

    public VoucherAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object getItem(int i) {
        // Delegates to List.get, so an out-of-range position throws.
        return coupons.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id; rows have no stable ids.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled views keep earlier contents, so every field is set on each call.
        Coupon coupon = coupons.get(i);
        final VoucherItemHolder itemHolder;
        // A new row is inflated and its holder injected once; a recycled row gets its holder back
        // from the tag.
        if (view == null) {
            // A null parent means no layout params come from the list; this is why lint is
            // silenced above.
            view = inflater.inflate(R.layout.voucher_listview_item_layout, null);
            itemHolder = new VoucherItemHolder(view);
            view.setTag(itemHolder);
        } else {
            itemHolder = (VoucherItemHolder) view.getTag();
        }

        // Formats with two decimals; for example, money 12.5 shows as "￥12.50".
        itemHolder.account.setText("￥" + String.format("%.2f", coupon.getMoney()));
        // Sets an empty text when there is no usable name, so a recycled row does not keep another
        // coupon's text.
        itemHolder.moneyLimit.setText(StringUtils.isEmptyOrNull(coupon.getUsespname())
                ? "" : "适用 : " + coupon.getUsespname());
        itemHolder.invalidTime.setText("失效时间 : "
                + TimeUtils.getDateStringYMD(coupon.getInvalidtime()));

        // The header line and title show the state; a used coupon also names what it paid for.
        if (coupon.getUsestatus() == Coupon.HAS_USE) {
            itemHolder.titleLine.setBackgroundResource(R.drawable.voucher_list_item_line_g);
            itemHolder.title.setText("已使用");
        } else if (coupon.getUsestatus() == Coupon.HAS_PERIOD) {
            itemHolder.titleLine.setBackgroundResource(R.drawable.voucher_list_item_line_s);
            itemHolder.title.setText("已过期");
        } else {
            itemHolder.titleLine.setBackgroundResource(R.drawable.voucher_list_item_line_b);
            itemHolder.title.setText("未使用");
        }
        // The "used for" tip appears only when the coupon is used and has a product name.
        if (coupon.getUsestatus() == Coupon.HAS_USE
                && !StringUtils.isEmptyOrNull(coupon.getUseproductname())) {
            itemHolder.tipContent.setVisibility(View.VISIBLE);
            itemHolder.tip.setBackgroundResource(R.drawable.voucher_listview_item_tip_text_bg);
            itemHolder.tip.setText("用于");
            itemHolder.tipText.setText(coupon.getUseproductname());
        } else {
            // Hidden explicitly, so a recycled row that once showed a tip does not keep it.
            itemHolder.tipContent.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * A null list shows as empty. The list is kept by reference, not copied.
     */
    public void setCoupons(List<Coupon> coupons) {
        // Changes made afterwards to the caller's list show only after another
        // notifyDataSetChanged.
        this.coupons = coupons != null ? coupons : new ArrayList<Coupon>();
        notifyDataSetChanged();
    }

    /**
     * Static, so it holds no reference to the adapter; one instance lives in each row's tag.
     */
    private static class VoucherItemHolder {

        @ViewInject(R.id.voucher_listview_item_account)
        TextView account;

        @ViewInject(R.id.voucher_listview_item_money_limit)
        TextView moneyLimit;

        @ViewInject(R.id.voucher_listview_item_invailedime)
        TextView invalidTime;

        @ViewInject(R.id.voucher_listview_item_title_layout_line)
        View titleLine;

        @ViewInject(R.id.voucher_listview_item_title)
        TextView title;

        @ViewInject(R.id.vcoucher_tip_content)
        View tipContent;

        @ViewInject(R.id.voucher_listview_item_tip)
        TextView tip;

        @ViewInject(R.id.vcoucher_tip_content_text)
        TextView tipText;

        public VoucherItemHolder(View itemView) {
            // Fills the annotated fields from views found inside itemView.
            ViewUtils.inject(this, itemView);
        }
    }
}
