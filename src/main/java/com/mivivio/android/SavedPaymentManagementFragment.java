/*
 * Shows the payment card that RuntimeData marks as current and lets the user delete it.
 * onCreateView fills the fields from that token and wires the delete button to a confirmation
 * dialog. Confirming runs DeletePaymentTokenService, which reports back through
 * deletePaymentTokenHandler to DeletePaymentTokenListener. The handler gets its listener in
 * onCreateView and the activity in onResume; it is paused in onPause and loses the activity in
 * onDestroy. On success the listener drops the token from RuntimeData's token list, clears the
 * current token and removes this fragment; on failure it shows an error dialog.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.PaymentToken;
import com.mivivio.services.DeletePaymentTokenService;
import com.mivivio.services.ThreadHandler;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class SavedPaymentManagementFragment extends TaggedFragment {
	public static final String TAG = SavedPaymentManagementFragment.class.getSimpleName();
	/**
	 * Taken from RuntimeData in onCreateView, and every field and the delete request read from it,
	 * so a current token must be set before the view is created.
	 */
	private PaymentToken paymentToken;
	
	/**
	 * Carries the delete service's results back to DeletePaymentTokenListener; its activity and
	 * pause state follow this fragment's lifecycle.
	 */
	private ThreadHandler deletePaymentTokenHandler = new ThreadHandler();
	
	 public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
	 }
	
	 @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  View root = inflater.inflate(R.layout.fragment_saved_payment_management, container, false);
		  
		  ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_account_settings);
		  // Set before the delete button is wired, so the listener is in place before any delete
		  // can start.
		  deletePaymentTokenHandler.listener = new DeletePaymentTokenListener();
		  
			paymentToken = RuntimeData.getInstance().getCurrentPaymentToken();
			
			Button b_deletePayment = (Button) root.findViewById(R.id.delete_payment_button);
			b_deletePayment.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					  new AlertDialog.Builder(getActivity())
					    .setTitle(R.string.confirm_delete)
					    .setMessage(getResources().getString(R.string.confirm_message))
					    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					         // Sends the account ID and transit token of the token loaded at view
					         // creation. The progress dialog opened below is closed by either
					         // listener callback.
					         DeletePaymentTokenService deletePaymentTokenService = new DeletePaymentTokenService(getActivity(), deletePaymentTokenHandler, paymentToken.getAccountID(), paymentToken.getTransitToken());
					         deletePaymentTokenService.execute();
					         
					         dialog.dismiss();
					         ((BaseActivity)getActivity()).showProgressDialog();
					        }
					     })
					     .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	dialog.dismiss();
					        }
					     })
					     .show();
				  }
			  	  });

			// set up the fields
			TextView t_valid = (TextView) root.findViewById(R.id.valid_text);
			TextView t_cardType = (TextView) root.findViewById(R.id.card_type);
			TextView t_creditCardNumber = (TextView) root.findViewById(R.id.credit_card_text);
			TextView t_firstUsed = (TextView) root.findViewById(R.id.first_used_text);
			TextView t_lastUsed = (TextView) root.findViewById(R.id.last_used_text);
			TextView t_usageCount = (TextView) root.findViewById(R.id.usage_count_text);

			ImageView i_cCard = (ImageView) root.findViewById(R.id.credit_card_image_view);
			ImageView i_valid = (ImageView) root.findViewById(R.id.valid_image_view);

					
			// The card type is matched case-insensitively against four names. "VISA" shows the
			// visa logo with empty type text, while any unmatched type shows the generic logo and
			// the type text as given.
			if (paymentToken.getCcType().toLowerCase().equals("visa")) {
				i_cCard.setImageResource(R.drawable.visa_logo);
				t_cardType.setText("");
			} else if (paymentToken.getCcType().toLowerCase().equals("american express")) {
				i_cCard.setImageResource(R.drawable.amex_logo);
				t_cardType.setText("");
			} else if (paymentToken.getCcType().toLowerCase().equals("mastercard")) {
				i_cCard.setImageResource(R.drawable.mastercard_logo);
				t_cardType.setText("");
			} else if (paymentToken.getCcType().toLowerCase().equals("discover")) {
				i_cCard.setImageResource(R.drawable.discover_logo);
				t_cardType.setText("");
			} else {
				i_cCard.setImageResource(R.drawable.generic_logo);
				t_cardType.setText(paymentToken.getCcType());	
			}
			 
			// Active state selects both the icon and the fixed Valid or Invalid text.
			if (paymentToken.getActive()) {
				i_valid.setImageResource(R.drawable.valid);
				t_valid.setText("Valid");
			} else {
				i_valid.setImageResource(R.drawable.invalid);
				t_valid.setText("Invalid");
			}

			t_creditCardNumber.setText(paymentToken.getCcLast4());
		
			Calendar firstUsed = Calendar.getInstance();
			// Dates are stored in seconds, and multiplying by 1000L gives the milliseconds
			// Calendar expects, e.g. 1,600,000,000 becomes 1,600,000,000,000.
			firstUsed.setTimeInMillis(paymentToken.getCreatedDate() * 1000L);
			t_firstUsed.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(firstUsed.getTime()));
			
			Calendar lastUsed = Calendar.getInstance();
			lastUsed.setTimeInMillis(paymentToken.getLastUpdatedDate() * 1000L);
			t_lastUsed.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(lastUsed.getTime()));
			
			// The usage count is shown as a plain decimal number.
			t_usageCount.setText(Integer.toString(paymentToken.getUsedCount()));
		 
		  return root;
		  
	 }
	 
	 @Override
		public void onResume() {
			super.onResume();
			
			// set the activity for the handler
			deletePaymentTokenHandler.setActivity(getActivity());
			// Runs after setActivity, so the handler is resumed only once it holds the current
			// activity.
			deletePaymentTokenHandler.resume();
		}
		
		public void onPause() {
			super.onPause();
			
			// Pauses the handler while the fragment is not in the foreground; onResume resumes it.
			deletePaymentTokenHandler.pause();
		}
		
		public void onDestroy() {
			super.onDestroy();
			
			// Drops the handler's reference to the activity once the fragment is destroyed.
			deletePaymentTokenHandler.setActivity(null);
		}
	 
	 private class DeletePaymentTokenListener implements ThreadHandler.ThreadListener {
			public void threadSuccess() {
				((BaseActivity)getActivity()).dismissProgressDialog();
				
				// get existing payment token
				PaymentToken ptRemove = RuntimeData.getInstance().getCurrentPaymentToken();
				
				//get existing array list
		        List<PaymentToken> paymentTokens = RuntimeData.getInstance().getPaymentTokens();
		        
		        // find and remove matching token
		        Iterator<PaymentToken> iter = paymentTokens.listIterator();

		        // Removes every token whose transit token equals the current one's, so duplicates
		        // are all dropped; removing through the iterator avoids a concurrent modification
		        // error during the loop.
		        while(iter.hasNext()){
		            PaymentToken pt = iter.next();

		            if(pt.getTransitToken().equals(ptRemove.getTransitToken())){
		                iter.remove();
		            }
		        }
		        // Stores the trimmed list back, then clears the current token because it is no
		        // longer in the list.
		        RuntimeData.getInstance().setPaymentTokens(paymentTokens);
		        RuntimeData.getInstance().setCurrentPaymentToken(null);
		        
		        //detach current fragment.
		        FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
		        // Removes this fragment, then pops the last back-stack entry.
		        ft.remove(SavedPaymentManagementFragment.this);
		        ft.commit();
		        getActivity().getSupportFragmentManager().popBackStack();

			}
			public void threadError(Message message) {
				((BaseActivity)getActivity()).dismissProgressDialog();
				
				String errorMessage = "";
				// Uses the errorMessage string from the message's data when present. A missing
				// bundle, or a text that Utilities.isNullOrEmpty accepts, falls back to the
				// failed_delete_payment text.
				if (message.getData() != null) {
					errorMessage = message.getData().getString("errorMessage");
				}
				if (Utilities.isNullOrEmpty(errorMessage)) {
					errorMessage = getResources().getString(R.string.failed_delete_payment);
				}

				// Shows the error in a dialog whose only button closes it.
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_message)
				.setMessage(errorMessage)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}})
					.show();
			}
		}
	
}
