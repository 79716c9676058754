/*
 * Shows the signed-in account's saved payment tokens in a list and opens a management screen for
 * the one tapped. onCreateView starts GetPaymentTokenService for the stored account id, and the
 * result comes back through getPaymentTokenHandler to PaymentTokenListener, which refills the
 * adapter from the tokens held in RuntimeData. The handler is resumed and paused with the fragment
 * and has its activity cleared on destroy. RuntimeData also carries the chosen token to
 * SavedPaymentManagementFragment.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.PaymentToken;
import com.mivivio.services.GetPaymentTokenService;
import com.mivivio.services.ThreadHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This is the class which manages a user's saved payments.
 * 
 * It manages displaying the list of saved payments.
 * 
 *
 */
public class SavedPaymentsFragment extends TaggedFragment {
	public static final String TAG = SavedPaymentsFragment.class.getSimpleName();
	private ListView lv_paymentList;
	private PaymentTokenArrayAdapter adapter;
	/**
	 * Used to look up the tapped token; it starts empty and is replaced by RuntimeData's list on
	 * each reload.
	 */
	private List<PaymentToken> paymentTokenList = new ArrayList<PaymentToken>();
	private TextView t_no_payments;
	/**
	 * True from view creation until the first onResume, so that resume does not reload a list the
	 * freshly started service is about to fill.
	 */
	private Boolean firstRun;
	
	//thread handlers
	private ThreadHandler getPaymentTokenHandler = new ThreadHandler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.fragment_saved_payments, container, false);
		((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_account_settings);
		
		firstRun = true;
		
		// Attached before execute() below so the handler has a listener for the service's success
		// or error.
		getPaymentTokenHandler.listener = new PaymentTokenListener();
		
		// The list passed in is kept in the adapter's payments field but not given to
		// ArrayAdapter, so the adapter starts empty and gains rows only through addAll.
		adapter = new PaymentTokenArrayAdapter(getActivity(), R.layout.row_payment_token, paymentTokenList);
		
		GetPaymentTokenService getPaymentTokensService = 
				new GetPaymentTokenService(getActivity(), getPaymentTokenHandler, StoredData.getInstance(getActivity()).getUserData().getAccountId());
		// Until rows are added, the list shows the no_payments empty view set below.
		getPaymentTokensService.execute();
		
		lv_paymentList = (ListView) root.findViewById(R.id.saved_payments_list);
		lv_paymentList.setAdapter(adapter);
		lv_paymentList.setEmptyView((root.findViewById(R.id.no_payments)));
		
		lv_paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle args = new Bundle();
				args.putBoolean("arriving", false);
				TaggedFragment savedPaymentManagementFragment = new SavedPaymentManagementFragment();
				savedPaymentManagementFragment.setArguments(args);
				
				// Hands the tapped token to the next fragment through RuntimeData rather than its
				// arguments; position indexes paymentTokenList, so that list must be in the
				// adapter's order.
				RuntimeData.getInstance().setCurrentPaymentToken(paymentTokenList.get(position));
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_content, savedPaymentManagementFragment);
				// Back-stacked so Back returns to this list.
				ft.addToBackStack(null);
				ft.commit();
			}
			
		});
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Skipped on the first resume after view creation, because the service started in
		// onCreateView supplies the tokens then.
		if (!firstRun) {
			//reload the payment tokens, they may have changed while away
			adapter.clear();
			paymentTokenList = RuntimeData.getInstance().getPaymentTokens();
			if (paymentTokenList.size() > 0) {
				adapter.addAll(paymentTokenList);
			}
		}
		firstRun = false;
		// The handler gets the current activity on every resume, is paused in onPause and detached
		// in onDestroy.
		getPaymentTokenHandler.setActivity(getActivity());
		getPaymentTokenHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		getPaymentTokenHandler.pause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getPaymentTokenHandler.setActivity(null);
	}
	
	private class PaymentTokenListener implements ThreadHandler.ThreadListener {

		@Override
		public void threadSuccess() {
			((BaseActivity)getActivity()).dismissProgressDialog();
			
			// Clearing first keeps a repeated success from duplicating rows; the tokens are read
			// from RuntimeData, not from the message.
			adapter.clear();
			paymentTokenList = RuntimeData.getInstance().getPaymentTokens();
			adapter.addAll(paymentTokenList);
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity)getActivity()).dismissProgressDialog();
			// An error without a non-empty errorMessage only dismisses the progress dialog and
			// shows nothing.
			if (message.getData() != null) {
				String errorMessage = message.getData().getString("errorMessage");
				if (!Utilities.isNullOrEmpty(errorMessage)) {
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.generic_error_title)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
				}
			}
		}
		
	}
	
	/**
	 * Item count comes from the ArrayAdapter's own list, but each row's content is read from
	 * RuntimeData's token list by position, so the two must hold the same tokens in the same
	 * order.
	 */
	private class PaymentTokenArrayAdapter extends ArrayAdapter<PaymentToken> {

		private final int resource;
		private final List<PaymentToken> payments;
		
		public PaymentTokenArrayAdapter(Context context, int textViewResourceId, List<PaymentToken> payments) {
			super(context, textViewResourceId);
			this.resource = textViewResourceId;
			this.payments = payments;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		    // Reuses the recycled row when the ListView offers one; inflating with a null parent
		    // means the row root gets no layout params from the list.
		    if (convertView == null) 
		        convertView = LayoutInflater.from(getActivity()).inflate(resource, null);

		    TextView t_last_used = (TextView) convertView.findViewById(R.id.last_used_text);
		    TextView t_card_number = (TextView) convertView.findViewById(R.id.card_number_text);
		    ImageView i_valid = (ImageView) convertView.findViewById(R.id.valid_image);
		    ImageView i_credit_card = (ImageView) convertView.findViewById(R.id.credit_card_image);

	        PaymentToken paymentToken = RuntimeData.getInstance().getPaymentTokens().get(position);
	        
	        String creditCard = paymentToken.getCcLast4();
	        
	        Calendar lastUsed = Calendar.getInstance();
			// The stored date is taken as seconds; the long literal keeps the product in long
			// arithmetic, e.g. 1,500,000,000 s becomes 1,500,000,000,000 ms, which would overflow
			// an int.
			lastUsed.setTimeInMillis(paymentToken.getLastUpdatedDate() * 1000L);
			
			int cc_resource;
			// The literal is on the left, so a null card type falls through to the generic logo
			// instead of throwing; matching ignores case, so "VISA" picks visa_logo.
			if ("visa".equalsIgnoreCase(paymentToken.getCcType())) {
				cc_resource = R.drawable.visa_logo;
			} else if ("american express".equalsIgnoreCase(paymentToken.getCcType())) {
				cc_resource = R.drawable.amex_logo;
			} else if ("mastercard".equalsIgnoreCase(paymentToken.getCcType())) {
				cc_resource = R.drawable.mastercard_logo;
			} else if ("discover".equalsIgnoreCase(paymentToken.getCcType())) {
				cc_resource = R.drawable.discover_logo;
			}  else {
				cc_resource = R.drawable.generic_logo;
			}
			
			i_credit_card.setImageResource(cc_resource);
	        
	        t_card_number.setText(creditCard);
	        
	        // Active tokens show the valid icon, inactive ones the invalid icon.
	        i_valid.setImageResource(paymentToken.getActive()?R.drawable.valid:R.drawable.invalid);
	        
	        t_last_used.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(lastUsed.getTime()));
	        
		    return convertView;
		}
    }
}
