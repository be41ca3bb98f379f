/*
 * Stand-in for the billing service (see README): no payment can be made here, so every purchase
 * answers unpaid, after executePurchase has returned.
 */
package com.cynerel.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PurchaseUtil {

	public interface PaymentListener {
		void paymentSuccess();

		void paymentFail();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Product mProduct;
	private PaymentListener mListener;

	public PurchaseUtil(Activity activity, Product product) {
		mProduct = product;
	}

	public void executePurchase() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				android.util.Log.i("PurchaseUtil", "order " + mProduct.orderId + " not paid");
				if (mListener != null) {
					mListener.paymentFail();
				}
			}
		});
	}

	public void setPaymentListener(PaymentListener listener) {
		mListener = listener;
	}

	public void destroyThings() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
