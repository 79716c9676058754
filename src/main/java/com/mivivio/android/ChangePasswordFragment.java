/*
 * Lets the signed-in user set a new password, and links to a screen for a forgotten one. Tapping
 * the button reads both fields: if either is empty nothing happens, and if they differ an alert is
 * shown. Otherwise a progress dialog opens and a ChangePasswordService starts with the stored user
 * data and the new password. The service reports through a shared ThreadHandler whose
 * ChangePasswordListener closes the dialog, then either leaves this screen with a success toast or
 * shows the error. The handler gets its listener in onCreate and its activity in onResume, is
 * paused in onPause, and loses its activity in onDestroy.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.ChangePasswordService;
import com.mivivio.services.ThreadHandler;

public class ChangePasswordFragment extends TaggedFragment {
  public static final String PARAM_EMAIL = "?emailaddress=";
  public static final String PARAM_TRANSIT_ID = "&transitid=";
  
  /**
   * Created with the fragment and reused for every request, so each service started from the
   * button reports to the same listener.
   */
  private ThreadHandler changePasswordHandler = new ThreadHandler();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Set here, before onCreateView builds the button, so no request can start without a listener
    // in place.
    changePasswordHandler.listener = new ChangePasswordListener();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) 
  {
    View root = inflater.inflate(R.layout.fragment_change_password,
        container, false);
    
    ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_change_password);
    
    final EditText e_newPassword = (EditText)root.findViewById(R.id.new_password_edit);
    final EditText e_confirmPassword = (EditText)root.findViewById(R.id.confirm_password_edit);
    
    Button b_changePassword = (Button)root.findViewById(R.id.change_password);
    b_changePassword.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String newPassword = e_newPassword.getText().toString();
        String confirmPassword = e_confirmPassword.getText().toString();
        if (Utilities.isNullOrEmpty(newPassword) ||
            Utilities.isNullOrEmpty(confirmPassword)) 
        {
          // Nothing happens while a field is empty
        } else if (!newPassword.equals(confirmPassword)) {
          // A mismatch only raises this alert; no request is sent and both fields keep their text.
          new AlertDialog.Builder(getActivity())
            .setTitle(R.string.password_error_title)
            .setMessage(R.string.password_error_msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .show();
        } else {
          ((BaseActivity)getActivity()).showProgressDialog();

          // The token, account id and email all come from stored user data; the form supplies only
          // the new password.
          UserData userData = StoredData.getInstance(getActivity()).getUserData();
          ChangePasswordService changeService = new ChangePasswordService(getActivity(),
              changePasswordHandler, userData.getAuthToken(), userData.getAccountId(), 
              userData.getEmail(), newPassword);
          changeService.execute();          
        }
      };
    });
    
    LinearLayout l_forgotPasswordLayout = (LinearLayout)root.findViewById(R.id.forgot_password_layout);
    l_forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String email = StoredData.getInstance(getActivity()).getUserData().getEmail();
        if (Utilities.isNullOrEmpty(email)) {
          // The stored email is not used further
        }
        
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_content, new ForgotPasswordFragment(), ForgotPasswordFragment.TAG);
        // Adding the replacement to the back stack lets Back return to this screen.
        ft.addToBackStack(null);
        ft.commit();
      }
    });
    
    return root;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The activity is attached again on every resume, since it can be a different instance after
    // recreation; onDestroy clears it.
    changePasswordHandler.setActivity(getActivity());
    changePasswordHandler.resume();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Paired with resume() in onResume, so the handler is only active while the fragment is in the
    // foreground.
    changePasswordHandler.pause();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    changePasswordHandler.setActivity(null);
  }
  
  private class ChangePasswordListener implements ThreadHandler.ThreadListener {
    @Override
    public void threadSuccess() {
      ((BaseActivity)getActivity()).dismissProgressDialog();
      
      // This fragment is removed explicitly and then the back stack is popped, returning to the
      // previous screen before the toast is shown.
      FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
      ft.remove(ChangePasswordFragment.this);
      ft.commit();
      getActivity().getSupportFragmentManager().popBackStack();
      
      Toast toast = Toast.makeText(getActivity(), 
          getResources().getString(R.string.change_password_success), Toast.LENGTH_SHORT);
      toast.show();
    }

    @Override
    public void threadError(Message message) {
      // With no data bundle the message stays empty, and a bundle without "errorMessage" yields
      // null; both cases fall through to the fixed text below.
      String errorMessage = "";
      if (message.getData() != null) {
        errorMessage = message.getData().getString("errorMessage");
      }
      if (Utilities.isNullOrEmpty(errorMessage))  {
        errorMessage = "Password change failed.";
      }
      
      ((BaseActivity)getActivity()).dismissProgressDialog();
      new AlertDialog.Builder(getActivity())
        .setTitle(R.string.change_password_error)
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
