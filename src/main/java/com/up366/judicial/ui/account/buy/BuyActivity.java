/*
 * Confirms and pays for one product order. onCreate reads the "product" extra, shows a progress
 * dialog and asks the buy manager to create an order. Reply code 1 fills in the product name,
 * price, coupons and balance. Reply code 0 goes straight to success. The amount to pay is the
 * total minus the chosen coupon, never below 0. If it is more than the balance, a recharge entry
 * replaces the pay button. A recharge that returns result code 1 creates the order again from its
 * batch id. Paying sends the batch id and coupon id. On success the book lists and vouchers are
 * refreshed, and a dialog that sets result 1 closes the screen.
 */
package com.up366.judicial.ui.account.buy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.utils.DPUtils;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.db.model.mine.Coupon;
import com.up366.judicial.db.model.mine.Product;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.account.buy.IBuyMgr;
import com.up366.judicial.logic.account.buy.UrlMobileCreateOrder;
import com.up366.judicial.logic.account.buy.UrlMobilePayOrder;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.account.recharge.RechargeActivity;
import com.up366.judicial.ui.account.recharge.RechargeInfo;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.widget.CustomDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description : 确认订单界面
 * 
 */
@ContentView(R.layout.confirm_buy_activity)
public class BuyActivity extends BaseActivity {
	@ViewInject(R.id.confirm_buy_book_name)
	private TextView productName;
	@ViewInject(R.id.confirm_goods_price)
	private TextView productPrice;
	@ViewInject(R.id.confirm_buy_account_money)
	private TextView balanceMoney;
	@ViewInject(R.id.confirm_buy_should_pay)
	private TextView shouldPay;
	@ViewInject(R.id.pay_btn)
	private View payBtn;
	@ViewInject(R.id.use_pay_money)
	private CheckBox isUseCoupon;
	@ViewInject(R.id.money_radiogroup)
	private RadioGroup couponsGroup;
	@ViewInject(R.id.money_layout)
	private View couponsLayout;
	@ViewInject(R.id.recharge_layout)
	private View rechargeBtn;
	@ViewInject(R.id.no_vouchers_layout)
	private View noCoupons;
	/**
	 * The coupon applied to the amount; null means none, which pay sends as an empty coupon id.
	 */
	private Coupon selCoupon;
	private Product product;
	/**
	 * Set in recountPay and reused by the recharge button to work out the shortfall.
	 */
	private double shouldPayMoney;
	/**
	 * The latest order reply. The recharge, pay and coupon handlers and onActivityResult all read
	 * it.
	 */
	private UrlMobileCreateOrder.CreateOrder createOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Stays up until createOrderResult dismisses it.
		showMyDialog();
		product = (Product) getIntent().getSerializableExtra("product");
		ContextMgr.getService(IBuyMgr.class).addProductToOrder(product, createOrderResult);
		// Clears the name and price until order data arrives.
		productName.setText("");
		productPrice.setText("");
	}

	/**
	 * Handles the create-order reply. A null reply only closes the progress dialog. Code 1 renders
	 * the order and 0 means success without product info. -100 and -101 show toasts, and any other
	 * code opens a fail dialog that finishes the screen.
	 */
	private final IBuyMgr.OrderResult createOrderResult = new IBuyMgr.OrderResult() {
		@Override
		public void onResult(UrlMobileCreateOrder.CreateOrder createOrder) {
			dismissProgressDilog();
			// Stored whatever the code, so later handlers read the newest reply.
			BuyActivity.this.createOrder = createOrder;
			if (createOrder != null) {
				switch (createOrder.getCode()) {
				case 0:
					gotoBuySuccess(null);
					break;
				case 1:
					initOrderData();
					break;
				case -100:
					showToastMessage(R.string.no_connect_server);
					break;
				case -101:
					showToastMessage(R.string.no_get_service_name);
					break;
				default:
					if (StringUtils.isEmptyOrNull(createOrder.getInfo()))
						showFailDialog("出错了..." + createOrder.getInfo());
					else
						showFailDialog(createOrder.getInfo());
					break;
				}

			}
		}
	};

	private void initOrderData() {
		// Only the first product in the order is shown.
		productName.setText(createOrder.getProducts().get(0).getProductName());
		productPrice.setText(getHtmlStringById(R.string.good_price, createOrder.getTotalprice()));
		initCouponsGroupView(createOrder.getCoupons());
		// Runs after the coupon views are built, so the payable amount is computed from the coupon
		// picked by default.
		recountPay();
	}

	private void recountPay() {
		if (selCoupon != null) {
			// Example: coupon 20, total 50 gives -30, so 30 is due; coupon 60, total 50 gives 10,
			// so 0 is due.
			double result = selCoupon.getMoney() - createOrder.getTotalprice();
			shouldPayMoney = result >= 0 ? 0 : -result;
		} else {
			shouldPayMoney = createOrder.getTotalprice();
		}
		balanceMoney.setText(getHtmlStringById(R.string.account_money, createOrder.getBalance()));
		shouldPay.setText(getHtmlStringById(R.string.should_pay, shouldPayMoney));
		// Example: 30 due with balance 10 leaves 20 short, so recharge is shown; with a balance of
		// 30 or more the pay button is shown.
		showRechargeViewOrPayBtn(shouldPayMoney - createOrder.getBalance() > 0);
	}

	private void showRechargeViewOrPayBtn(boolean showRecharge) {
		payBtn.setVisibility(showRecharge ? View.GONE : View.VISIBLE);
		rechargeBtn.setVisibility(showRecharge ? View.VISIBLE : View.GONE);
	}

	private void initCouponsGroupView(List<Coupon> coupons) {
		// Clearing the check first sends checkedId -1 to onCheckedChanged, which drops selCoupon
		// before the buttons go away.
		couponsGroup.clearCheck();
		couponsGroup.removeAllViews();
		// The no_vouchers_layout view is hidden for a null or empty list and shown otherwise.
		if (coupons == null || coupons.size() == 0) {
			noCoupons.setVisibility(View.GONE);
		} else {
			noCoupons.setVisibility(View.VISIBLE);

			// Button ids equal list positions, so onCheckedChanged can map a checked id straight
			// back to a coupon.
			for (int i = 0; i < coupons.size(); i++) {
				couponsGroup.addView(createRadioButtonByVoucher(coupons.get(i), i));
			}
			// If the box is already checked, the first coupon is picked directly. Otherwise,
			// checking the box runs its listener, which picks the first coupon.
			if (isUseCoupon.isChecked())
				couponsGroup.check(0);
			else
				isUseCoupon.setChecked(true);
		}
	}

	private RadioButton createRadioButtonByVoucher(Coupon coupon, int index) {
		RadioButton button = new RadioButton(this);
		button.setId(index);
		button.setText("  ￥ " + String.format("%.2f", coupon.getMoney()) + "元   失效时间 : "
				+ TimeUtils.getDateStringYMD(Long.valueOf(coupon.getInvalidtime())));
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DPUtils.dp2px(45));
		button.setLayoutParams(p);
		button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		button.setPadding(0, 0, DPUtils.dp2px(25), 0);
		button.setTextColor(getResources().getColor(R.color.confirm_buy_text_color));
		button.setButtonDrawable(R.drawable.radio_btn);
		return button;
	}

	@OnClick({ R.id.confirm_title_back, R.id.pay_btn, R.id.recharge_btn })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_title_back:
			finish();
			break;
		case R.id.recharge_btn:
			// The shortfall to recharge, for example 30 due minus a balance of 10 gives 20.
			double reMoney = shouldPayMoney - createOrder.getBalance();
			RechargeInfo chInfo = new RechargeInfo(reMoney, createOrder.getBatchId());
			Intent intent = new Intent(this, RechargeActivity.class);
			intent.putExtra("rechargeInfo", chInfo);
			intent.putExtra("comefrom", 1);
			startActivityForResult(intent, 0);
			break;
		case R.id.pay_btn:
			String couponId = selCoupon == null ? "" : selCoupon.getCouponid();
			showPayProgressDialog();
			ContextMgr.getService(IBuyMgr.class).payProduct(createOrder.getBatchId(), couponId, payOrderResult);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 is handled. It requests the order again by batch id and shows the
		// balance from local preferences until the new reply arrives.
		switch (resultCode) {
		case 1:
			ContextMgr.getService(IBuyMgr.class).addProductToOrder(createOrder.getBatchId(), createOrderResult);
			balanceMoney.setText(getHtmlStringById(R.string.account_money,
					ContextMgr.getService(IAccountMgr.class).getMyAccountFromPre()));
			break;
		}
	}

	/**
	 * Handles the pay reply with the same code scheme as order creation. Code 0 reports success
	 * with the first product, and code 1 renders the stored order again.
	 */
	private final IBuyMgr.PayResult payOrderResult = new IBuyMgr.PayResult() {
		@Override
		public void onResult(UrlMobilePayOrder.PayOrder payOrder) {
			dismissProgressDilog();
			if (payOrder != null) {
				switch (payOrder.getCode()) {
				case 0:
					showToastMessage("购买成功...");
					gotoBuySuccess(createOrder.getProducts().get(0));
					break;
				case 1:
					initOrderData();
					break;
				case -100:
					showToastMessage(R.string.no_connect_server);
					break;
				case -101:
					showToastMessage(R.string.no_get_service_name);
					break;
				default:
					if (StringUtils.isEmptyOrNull(payOrder.getInfo()))
						showFailDialog("出错了..." + payOrder.getInfo());
					else
						showFailDialog(payOrder.getInfo());
					break;
				}
			}
		}
	};

	private void showPayProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在进行支付，请稍后...");
		progressDialog.setCancelable(false);// 支付过程不能取消，等支付返回结果
		progressDialog.setCanceledOnTouchOutside(false);
		showProgressDialog();
	}

	@OnRadioGroupCheckedChange(R.id.money_radiogroup)
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id outside the coupon list, such as -1 from clearCheck, clears the coupon before the
		// amount is recomputed.
		if (checkedId >= 0 && checkedId < createOrder.getCoupons().size())
			selCoupon = createOrder.getCoupons().get(checkedId);
		else
			selCoupon = null;
		recountPay();
	}

	@OnCompoundButtonCheckedChange(R.id.use_pay_money)
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking the box re-selects the first coupon through the radio listener. Unchecking it
		// clears the group and hides the coupon area.
		if (isChecked) {
			selCoupon = null;
			if (createOrder.getCoupons().size() > 0) {
				couponsGroup.check(0);
			}
			couponsLayout.setVisibility(View.VISIBLE);
		} else {
			selCoupon = null;
			couponsGroup.clearCheck();
			couponsLayout.setVisibility(View.GONE);
		}
	}

	private Spanned getHtmlStringById(int resId, double price) {
		// Replaces every "?" in the string resource with the price to two decimals, for example
		// 12.5 becomes "12.50", then parses the result as HTML.
		return Html.fromHtml(getString(resId).replace("?", String.format("%.2f", price)));
	}

	protected void gotoBuySuccess(Product product) {
		// 刷新教材列表和代金券，然后显示购买成功对话框
		ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(1, null);
		ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(2, null);
		ContextMgr.getService(IAccountMgr.class).getMyVoucherFromWeb(null);
		if (product == null) {
			showBuySuccessDialogNoInfo();
		} else {
			Map<String, String> map = new HashMap<>();
			map.put("name", product.getProduct_name());
			map.put("price", "" + product.getProduct_price());
			map.put("spid", product.getSpid());
			// Only spid "9" (book) and "10" (course) are logged. The event value truncates the
			// price, so 19.9 is logged as 19.
			if("9".equals(product.getSpid())){
				UMeng.newEventValue("buy_book_success", map, (int) product.getProduct_price());
			}else if("10".equals(product.getSpid())){
				UMeng.newEventValue("buy_course_success", map, (int) product.getProduct_price());
			}
			// The success dialog waits for the fresh account balance, which it shows in the
			// message.
			ContextMgr.getService(IAccountMgr.class).getMyAccountFromWeb(new IAccountMgr.IAccountResult() {
				@Override
				public void onResult(double account) {
					showBuySuccessDialog(account);
				}
			});
		}
	}

	private void showBuySuccessDialogNoInfo() {
		String mes = getString(R.string.buy_success_net_msg);
		CustomDialog dialog = new CustomDialog(this).setTitleText(R.string.buy_success).setMsgText(mes)
				.setHideLeftButton().setRightButtonText(R.string.queding);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				BuyActivity.this.setResult(1);
				finish();
			}
		});
		dialog.show();
	}

	private void showBuySuccessDialog(double account) {
		String mes = getString(R.string.buy_success_msg);
		// An account value of -201 gets the message without a balance; any other value replaces
		// "MM" with the amount.
		if (account == -201) {
			mes = getString(R.string.buy_success_net_msg);
		} else {
			mes = mes.replace("MM", account + "");
		}
		CustomDialog dialog = new CustomDialog(this).setTitleText(R.string.buy_success).setMsgText(mes)
				.setHideLeftButton().setRightButtonText(R.string.queding);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Result 1 tells the caller the purchase went through, once the dialog is
				// dismissed.
				BuyActivity.this.setResult(1);
				finish();
			}
		});
		dialog.show();
	}

	private void showFailDialog(String info) {
		String mes = getString(R.string.buy_fail_msg);
		// A null or empty info is replaced with a fixed fallback word before filling "MM".
		mes = mes.replace("MM", StringUtils.isEmptyOrNull(info) ? "未知" : info);
		CustomDialog dialog = new CustomDialog(this).setTitleText(R.string.buy_fail).setMsgText(mes).setHideLeftButton()
				.setRightButtonText(R.string.queding);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The screen closes after a failure without setting a result.
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing for analytics is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}
}
